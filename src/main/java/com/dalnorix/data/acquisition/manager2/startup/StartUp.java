package com.dalnorix.data.acquisition.manager2.startup;

public interface StartUp {
    /**
     * 启动结束
     *
     * @param total_duration 总时长
     * @param ad_duration    广告时长
     */
    void stc_endStartUpWithDuration(long total_duration, long ad_duration);

    /**
     * Derives the total duration from the recorded startup begin time.
     */
    void stc_endStartUpWithDuration(long ad_duration);

}
