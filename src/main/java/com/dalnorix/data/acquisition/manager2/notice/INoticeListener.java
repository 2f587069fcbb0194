/*
 * Receiver for numbered notices, each with an optional parameter object.
 */
package com.dalnorix.data.acquisition.manager2.notice;

public interface INoticeListener {
    void update(int type, Object params);
}
