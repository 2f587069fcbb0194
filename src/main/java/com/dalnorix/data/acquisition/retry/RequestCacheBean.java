/*
 * Serializable record of a failed upload kept for retry. It holds either a url plus text content,
 * or a bean class plus a list of data beans, along with a report counter. getKey builds an
 * identity string once and stores it in key, so later changes to the list do not change the key.
 */
package com.dalnorix.data.acquisition.retry;

import android.text.TextUtils;

import com.dalnorix.data.acquisition.beanInternal.AppSessionBean_SDKPrivate;
import com.dalnorix.data.acquisition.beanInternal.BaseBean_SDKPrivate;

import java.io.Serializable;
import java.util.List;

public class RequestCacheBean implements Serializable {

    /**
     * A fixed id lets serialized copies held in the cache be read back as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -3471545174506716087L;
    private String url = "";
    private String content = "";
    /**
     * This is only a default: the class-taking constructors replace it, while the url constructor
     * keeps it.
     */
    private Class cls = RequestCacheBean.class;
    /**
     * This stays null for objects made from text content, which sends getKey to the "null-"
     * branch.
     */
    private List listContent ;
    /**
     * 已上报次数
     */
    public int reportCount = 0;

    /**
     * Built lazily by getKey and serialized with the object.
     */
    private String key;


    public RequestCacheBean(Class cls, String content) {
        super();
        this.cls = cls;
        this.content = content;
    }

    public RequestCacheBean(Class cls, List listContent) {
        super();
        this.cls = cls;
        this.listContent = listContent;
    }

    public RequestCacheBean(String url, String content) {
        super();
        this.url = url;
        this.content = content;
    }

    public List getListContent() {
        return listContent;
    }

    public void setListContent(List listContent) {
        this.listContent = listContent;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Class getCls() {
        return cls;
    }

    public void setCls(Class cls) {
        this.cls = cls;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getKey() {
        if (TextUtils.isEmpty(key)) {
            if (getListContent() == null) {
                // With no list, the key uses the identity hash, for example "null-12345678", so
                // two otherwise equal objects get different keys.
                key = "null-" + String.valueOf(hashCode());
            } else if (getListContent().size() == 1) {
                // A single-element list must hold a BaseBean_SDKPrivate, or this cast throws
                // ClassCastException.
                BaseBean_SDKPrivate bean = (BaseBean_SDKPrivate) getListContent().get(0);
                if (bean instanceof AppSessionBean_SDKPrivate && "session".equalsIgnoreCase(bean.getLog_type())) {//多加一个session_id
                    // Session records add the lower-cased session id, so log type "session", id
                    // "AB" and time 5 give "data-session-ab-5"; other records give
                    // "data-<log_type>-<create_time>", the same form as RequestData.getKey.
                    key = "data-" + bean.getLog_type() + "-" + ((AppSessionBean_SDKPrivate) bean).getSession_id().toLowerCase() + "-" + bean.getCreate_time();
                } else {
                    key = "data-" + bean.getLog_type() + "-" + bean.getCreate_time();
                }

            } else {
                // An empty list, or a list of two or more, falls back to the identity hash.
                key = "data-list-" + hashCode();
            }
        }
        return key;

    }
}
