/*
 * Holds one speed-test record: a test id plus a list of per-URL measurements, each with a log
 * holding ping and traceroute text. Callers build it through either appendActionItem overload,
 * which creates the list on first use and returns the new action so its fields can be filled in
 * place. clone copies the record and each action's text fields into new objects but keeps the Ping
 * and Trace objects of the source, so the copy's log details follow any later change to the
 * original's.
 */
package com.dalnorix.data.acquisition.beanExternal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 测速JSON对象（创建action的方式分为创建空action和按参数创建action两种）
 */
public class SpeedJsonBean implements Serializable {
    public String t_sid = "";// 测速ID
    /**
     * Stays null until the first appendActionItem call, so readers must handle a null list on a
     * record that never received an action.
     */
    public List<ActionList> action_list;

    // 创建一个空的Action对象加入List
    public ActionList appendActionItem() {
        // Both overloads share this lazy creation; each call appends, so two calls with identical
        // arguments yield two entries.
        if (action_list == null) {
            action_list = new ArrayList<ActionList>();
        }
        ActionList action = new ActionList();
        action_list.add(action);
        return action;
    }

    // 按参数创建Action对象加入List
    public ActionList appendActionItem(String url, String content_type, String download_speed,
                                       String delay_time, String packet_loss_rate,
                                       String ping_detail, String trace_detail) {
        if (action_list == null) {
            action_list = new ArrayList<ActionList>();
        }
        ActionList action = new ActionList(url, content_type, download_speed, delay_time, packet_loss_rate, ping_detail, trace_detail);
        action_list.add(action);
        return action;
    }

    /**
     * Each instance starts with a non-null log holding its own Ping and Trace, because the log
     * field initializer runs before either constructor body fills them in.
     */
    public class ActionList implements Serializable {
        public String url = "";// URL
        public String content_type = "";// 内容类型
        public String download_speed = "";// 下载速度
        public String delay_time = "";// 延迟时间
        public String packet_loss_rate = "";// 丢包率
        public Log log = new Log();// 日志

        public ActionList() {
            log.ping = new Ping();
            // The no-argument form leaves every text field, including both details, as an empty
            // string rather than null.
            log.ping.detail = "";
            log.trace = new Trace();
            log.trace.detail = "";
        }

        public ActionList(String url, String content_type, String download_speed,
                          String delay_time, String packet_loss_rate,
                          String ping_detail, String trace_detail) {
            // Arguments are stored as given, so a null passed here replaces the empty-string
            // default with null.
            this.url = url;
            this.content_type = content_type;
            this.download_speed = download_speed;
            this.delay_time = delay_time;
            this.packet_loss_rate = packet_loss_rate;
            log.ping = new Ping();
            log.ping.detail = ping_detail;
            log.trace = new Trace();
            log.trace.detail = trace_detail;
        }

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

    public class Log implements Serializable {
        public Ping ping;
        public Trace trace;
    }

    public class Ping implements Serializable {
        public String detail; //"ping结果"
    }

    public class Trace implements Serializable {
        public String detail; //"traceroute结果"
    }

    @Override
    public String toString() {
        return "SpeedJsonBean{" +
                "t_sid='" + t_sid + '\'' +
                ", action_list=" + action_list +
                '}';
    }

    @Override
    public SpeedJsonBean clone() {
        SpeedJsonBean dst = new SpeedJsonBean();
        dst.t_sid = this.t_sid;
        // A source with a null list yields a copy whose list is also null; an empty list yields a
        // new empty list.
        if (this.action_list != null) {
            ArrayList<ActionList> dstActionList = new ArrayList<ActionList>();
            for (ActionList srcAction : action_list) {
                // The Ping and Trace this constructor creates are replaced below, so only the text
                // fields and the Log wrapper end up separate from the source.
                ActionList dstAction = new ActionList();
                dstAction.url = srcAction.url;
                dstAction.content_type = srcAction.content_type;
                dstAction.download_speed = srcAction.download_speed;
                dstAction.delay_time = srcAction.delay_time;
                dstAction.packet_loss_rate = srcAction.packet_loss_rate;
                // ping/trace对象按引用共享
                Log dstLog = new Log();
                dstLog.ping = srcAction.log.ping;
                dstLog.trace = srcAction.log.trace;
                dstAction.log = dstLog;
                dstActionList.add(dstAction);
            }
            dst.action_list = dstActionList;
        }
        return dst;
    }
}
