/*
 * Carries one error event's type, code, description and detail, fixed at construction and read
 * through getters. Unlike ErrorBean_SDKPrivate, it has no empty-string defaults, so a missing
 * argument stays null.
 */
package com.dalnorix.data.acquisition.beanExternal;

/**
 * 错误事件数据
 */
public class ErrorBean {
    private String error_type;
    private String error_code;
    private String error_desc;
    private String error_info;

    public ErrorBean(String error_type, String error_code, String error_desc, String error_info) {
        this.error_type = error_type;
        this.error_code = error_code;
        this.error_desc = error_desc;
        this.error_info = error_info;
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
        // Quotes each field, so a null argument appears as 'null' in the text.
        return "ErrorBean{" +
                "error_type='" + error_type + '\'' +
                ", error_code='" + error_code + '\'' +
                ", error_desc='" + error_desc + '\'' +
                ", error_info='" + error_info + '\'' +
                '}';
    }
}
