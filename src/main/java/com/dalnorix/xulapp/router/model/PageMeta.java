/*
 * Immutable description of one route: its key, its jump type string and its destination class, as
 * JumpService reads them.
 */
package com.dalnorix.xulapp.router.model;

/**
 * 一条路由：路由key、类型及目标类
 */
public class PageMeta {
    /**
     * The path is only shown in toString; lookups by path happen elsewhere.
     */
    private final String path;
    /**
     * Stored exactly as given, with no check against JumpType's values.
     */
    private final String type;
    private final Class<?> destination;

    public PageMeta(String path, String type, Class<?> destination) {
        this.path = path;
        this.type = type;
        this.destination = destination;
    }

    public String getType() {
        return type;
    }

    public Class<?> getDestination() {
        return destination;
    }

    @Override
    public String toString() {
        return "PageMeta{path='" + path + "', type='" + type + "', destination=" + destination + '}';
    }
}
