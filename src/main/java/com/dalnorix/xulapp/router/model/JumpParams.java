/*
 * Jump parameters parsed from a URI: the URI's path is the routing key, and each query parameter
 * becomes a string entry in a bundle that is filled once, in the constructor.
 */
package com.dalnorix.xulapp.router.model;

import android.net.Uri;
import android.os.Bundle;

/**
 * 跳转参数：路由key为uri的path，uri的查询参数放入bundle（如 "type"、"jumpType"）
 */
public class JumpParams {
    private final Uri uri;
    private final Bundle bundle = new Bundle();

    public JumpParams(Uri uri) {
        this.uri = uri;
        // Opaque URIs such as "mailto:x" throw on getQueryParameterNames, so only hierarchical
        // ones are read; a null or opaque URI leaves the bundle empty.
        if (uri != null && uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                bundle.putString(name, uri.getQueryParameter(name));
            }
        }
    }

    public Uri getUri() {
        return uri;
    }

    public String getPath() {
        return uri == null ? null : uri.getPath();
    }

    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public String toString() {
        return "JumpParams{uri=" + uri + ", bundle=" + bundle + '}';
    }
}
