package com.dalnorix.data.acquisition.cache.report;

import com.dalnorix.data.acquisition.retry.RequestData;

import java.util.List;

/**
 * Cache of RequestData; callers read a batch with get(int) and then delete each handled entry with
 * remove.
 */
public interface IReportCache {

    /**
     * 保存缓存数据
     * @param _key: 数据的唯一key，可以为空
     * @param _data 唯一值
     * @return
     */
    boolean put(String _key, RequestData _data);

    /**
     *  通过唯一key拿数据
     * @param _key
     * @return
     */
    RequestData get(String _key);

    /**
     * 通过唯一key删除数据
     * @param _key
     * @return
     */
    boolean remove(String _key);

    /**
     * 按顺序拿n个数据，但不删除,
     * 拿数据后，使用remove删除数据
     * @param _length
     * @return
     */
    List<RequestData> get(int _length);
}
