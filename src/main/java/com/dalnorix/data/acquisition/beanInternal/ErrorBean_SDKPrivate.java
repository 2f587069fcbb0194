/*
 * Internal error log record built on BaseBean_SDKPrivate. The constructor passes the shared
 * STCDataShareCenter up and tags the record with log type "error"; callers then fill the page and
 * error fields through setters.
 */
package com.dalnorix.data.acquisition.beanInternal;

import com.dalnorix.data.acquisition.data2.STCDataShareCenter;

/**
 * 内部错误日志对象
 */
public class ErrorBean_SDKPrivate extends BaseBean_SDKPrivate {
    /**
     * Every field starts as an empty string, so an unset field reads as empty rather than null. A
     * setter given null still stores null.
     */
    private String page_sid = "";// 页面会话ID
    private String page_id = "";// 页面ID
    private String error_type = "";// 错误类型
    private String error_code = "";// 错误码
    private String error_desc = "";// 错误描述
    private String error_info = "";// 错误详情

    public ErrorBean_SDKPrivate(STCDataShareCenter dataShareCenter) {
        super(dataShareCenter);
        // log_type is inherited from BaseBean_SDKPrivate. Assigning it after super() means this
        // value replaces anything the base constructor put there.
        log_type = "error";
    }

    public String getPage_sid() {
        return page_sid;
    }

    public void setPage_sid(String page_sid) {
        this.page_sid = page_sid;
    }

    public String getPage_id() {
        return page_id;
    }

    public void setPage_id(String page_id) {
        this.page_id = page_id;
    }

    public String getError_type() {
        return error_type;
    }

    public void setError_type(String error_type) {
        this.error_type = error_type;
    }

    public String getError_code() {
        return error_code;
    }

    public void setError_code(String error_code) {
        this.error_code = error_code;
    }

    public String getError_desc() {
        return error_desc;
    }

    public void setError_desc(String error_desc) {
        this.error_desc = error_desc;
    }

    public String getError_info() {
        return error_info;
    }

    public void setError_info(String error_info) {
        this.error_info = error_info;
    }
}
