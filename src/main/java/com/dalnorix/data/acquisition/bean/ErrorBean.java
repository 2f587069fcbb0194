/*
 * Error event record. Besides the common BaseBean fields, it reads the current page sid and page
 * id from the share center at construction, and stores the four error values exactly as passed,
 * nulls included.
 */
package com.dalnorix.data.acquisition.bean;

import com.dalnorix.data.acquisition.dispather.Dispatcher;

/**
 * 错误事件对象
 */
public class ErrorBean extends BaseBean {


    private String page_sid;
    private String page_id;
    private String error_type;
    private String error_code;
    private String error_desc;
    private String error_info;

    public ErrorBean(String error_type, String error_code, String error_desc, String error_info) {
        super();
        page_sid = Dispatcher.getInstance().getDataShareCenter().getPage_sid();
        page_id = Dispatcher.getInstance().getDataShareCenter().getPage_id();
        this.error_type = error_type;
        this.error_code = error_code;
        this.error_desc = error_desc;
        this.error_info = error_info;
    }

    public String getPage_sid() {
        return page_sid;
    }

    public String getPage_id() {
        return page_id;
    }

    public String getError_type() {
        return error_type;
    }

    public String getError_code() {
        return error_code;
    }

    public String getError_desc() {
        return error_desc;
    }

    public String getError_info() {
        return error_info;
    }

    @Override
    public String toString() {
        // Lists only the four error fields. The page fields and the inherited common fields are
        // not printed, unlike AppConversationBean, which prefixes super.toString().
        return "ErrorBean{" +
                "error_type='" + error_type + '\'' +
                ", error_code='" + error_code + '\'' +
                ", error_desc='" + error_desc + '\'' +
                ", error_info='" + error_info + '\'' +
                '}';
    }
}
