/*
 * Plain holder for one upload item, whose type, key, content and class name are set at
 * construction; url and content can be changed later. The static getKey builds, from a single
 * bean, keys of the same "data-..." form that RequestCacheBean.getKey produces.
 */
package com.dalnorix.data.acquisition.retry;

import com.dalnorix.data.acquisition.beanInternal.AppSessionBean_SDKPrivate;
import com.dalnorix.data.acquisition.beanInternal.BaseBean_SDKPrivate;

/**
 * describe : 上报数据bean
 */

public class RequestData {
    // 上报地址
    private String url = "";
    //数据类型
    private String type = "";
    // 上报的数据
    private String content = "";
    /**
     * This field is public, so any caller can replace the key directly without going through the
     * constructor.
     */
    public String key;
    private String clsName;

    public RequestData(String type, String key, String content, String clsName) {
        this.key = key;
        this.content = content;
        this.type = type;
        this.clsName = clsName;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    /**
     * url starts as "" and changes only through this setter, because the constructor does not take
     * a url.
     */
    public void setUrl(String requestURL) {
        this.url = requestURL;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String requestContent) {
        this.content = requestContent;
    }

    public String getKey() {
        return key;
    }

    public String getClsName() {
        return clsName;
    }

    public void setClsName(String clsName) {
        this.clsName = clsName;
    }


    public static String getKey(BaseBean_SDKPrivate bean) {
        if (bean == null) {
            // bean is null here, so this always returns "null-null".
            return "null-" + bean;
        } else if (bean instanceof AppSessionBean_SDKPrivate && "session".equalsIgnoreCase(bean.getLog_type())) {
            // getSession_id must not be null, or toLowerCase throws; for example, type "session",
            // id "AB" and time 5 give "data-session-ab-5".
            return "data-" + bean.getLog_type() + "-" + ((AppSessionBean_SDKPrivate) bean).getSession_id().toLowerCase() + "-" + bean.getCreate_time();
        } else {
            return "data-" + bean.getLog_type() + "-" + bean.getCreate_time();
        }
    }
}
