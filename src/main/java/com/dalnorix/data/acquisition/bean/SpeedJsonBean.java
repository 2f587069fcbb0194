/*
 * Holds the detail of one measurement: a t_sid and a list of actions. Each action has a URL,
 * content type, speed, delay, loss rate and a Log holding trace and ping details. The nested types
 * are inner (non-static) classes, so creating one needs an enclosing SpeedJsonBean instance. clone
 * copies the list and each action, but the copy and the original share the same Trace and Ping
 * objects.
 */
package com.dalnorix.data.acquisition.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 测速事件中轨迹和PING的详细内容
 * <p>
 * 测速事件中轨迹和PING的详细内容
 */
public class SpeedJsonBean implements Serializable {
    public String t_sid;
    public List<ActionList> action_list;

    @Override
    public String toString() {
        return "SpeedJsonBean{" +
                "t_sid='" + t_sid + '\'' +
                ", action_list=" + action_list.toString() +
                '}';
    }

    public class ActionList {
        public String url;
        public String content_type;
        public String download_speed;
        public String delay_time;
        public String packet_loss_rate;
        public Log log;

        @Override
        public String toString() {
            return "ActionList{" +
                    "url='" + url + '\'' +
                    ", content_type='" + content_type + '\'' +
                    ", download_speed='" + download_speed + '\'' +
                    ", delay_time='" + delay_time + '\'' +
                    ", packet_loss_rate='" + packet_loss_rate + '\'' +
                    ", log=" + log +
                    '}';
        }
    }

    public class Log {
        public Trace trace;
        public Ping ping;
    }

    public class Trace {
        public String detail;
    }

    public class Ping {
        public String detail;
    }

    /**
     * deep clone一个实例
     *
     * @return 返回一个实例
     */
    @Override
    public SpeedJsonBean clone() {
        // Strings are immutable, so copying their references is enough. A null action_list stays
        // null in the copy.
        SpeedJsonBean cloneBean = new SpeedJsonBean();
        cloneBean.t_sid = this.t_sid;
        if (this.action_list != null) {
            List<ActionList> actionLists = new ArrayList<>();
            for (ActionList item : this.action_list) {
                // Created inside this instance method, so the new ActionList's enclosing instance
                // is the original bean, not cloneBean.
                ActionList actionListItem = new ActionList();
                actionListItem.url = item.url;
                actionListItem.content_type = item.content_type;
                actionListItem.download_speed = item.download_speed;
                actionListItem.delay_time = item.delay_time;
                actionListItem.packet_loss_rate = item.packet_loss_rate;
                // Each action gets a new Log, but its ping and trace point at the same objects as
                // the original's. Every item must have a non-null log at this point.
                Log log = new Log();
                log.ping = item.log.ping;
                log.trace = item.log.trace;
                actionListItem.log = log;
                actionLists.add(actionListItem);
            }
            cloneBean.action_list = actionLists;
        }
        return cloneBean;
    }
}
