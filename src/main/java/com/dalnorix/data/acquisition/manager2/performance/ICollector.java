/*
 * Contract for a named collector that can be started with a listener and an interval, stopped, and
 * queried.
 */
package com.dalnorix.data.acquisition.manager2.performance;

import com.dalnorix.data.acquisition.data2.STCDataShareCenter;

public interface ICollector {
    String getName();

    void start(STCDataShareCenter dataShareCenter, IAudience audience, int intervalNew);

    void quit();

    boolean isCollecting();
}
