package com.dalnorix.data.acquisition.manager2.performance;

/**
 * Intervals given here are seconds. The implementation converts them to milliseconds before
 * passing them to a collector.
 */
public interface IPerformance {
    /**
     * 开始采集指定性能数据
     * 重复调用不生效
     *
     * @param intervalNew 时间间隔，单位秒
     */
    void startCollect(String name, int intervalNew);

    /**
     * 结束采集指定性能数据
     */
    void stopCollect(String name);

    /**
     * 开始指定采集器采集
     * 重复调用会更新间隔参数
     *
     * @param intervalNew 时间间隔，单位秒
     */
    void startCollect(ICollector collector, int intervalNew);

    /**
     * 结束指定采集器采集
     */
    void stopCollect(ICollector collector);

    /**
     * 开始所有采集
     *
     * @param intervalNew 时间间隔，单位秒
     */
    void startAll(int intervalNew);

    /**
     * 结束所有采集
     */
    void stopAll();
}
