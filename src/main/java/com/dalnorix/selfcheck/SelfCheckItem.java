/*
 * Immutable record of one check result: a tag, its content text and a CheckState, all set once in
 * the constructor.
 */
package com.dalnorix.selfcheck;

/**
 * 一条检测记录
 */
public class SelfCheckItem {
    private String tag;
    private String content;
    private CheckState state;

    public SelfCheckItem(String tag, String content, CheckState state) {
        this.tag = tag;
        this.content = content;
        this.state = state;
    }

    public String getTag() {
        return tag;
    }

    public String getContent() {
        return content;
    }

    public CheckState getState() {
        return state;
    }
}
