/*
 * Holds one page's self-check entries in insertion order as a bounded queue: when the list reaches
 * the size limit shared by all pages, the oldest entry is dropped before the new one is added.
 */
package com.dalnorix.selfcheck;

import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;

/**
 * 每一页监测项目
 */
public class PageSelfCheckItem {

    private static final String TAG = PageSelfCheckItem.class.getSimpleName();
    private static final int DEFAULT_MAX_SIZE = 200;
    private static int maxSize = DEFAULT_MAX_SIZE;

    private String hashCode;
    private ArrayList<SelfCheckItem> itemList = new ArrayList<SelfCheckItem>();

    public PageSelfCheckItem(String hashCode) {
        this.hashCode = hashCode;
    }

    public void addItem(String tag, String content, CheckState state) {
        // With maxSize 0 the list still keeps one entry, because each add first removes the
        // previous item.
        if (itemList.size() >= maxSize) {
            XulLog.d(TAG, "hashCode:" + hashCode + " group out maxSize:" + maxSize + " tag:" + tag + " content:" + content + " state:" + state);
            if (!itemList.isEmpty()) {
                itemList.remove(0);
            }
        }
        itemList.add(new SelfCheckItem(tag, content, state));
    }

    public ArrayList<SelfCheckItem> getItemList() {
        return itemList;
    }

    public void clear() {
        itemList.clear();
    }

    /**
     * 设置每页最大的缓存数
     * @param _maxSize
     */
    public static void setMaxSize(int _maxSize) {
        // A negative value restores the default of 200; zero is accepted.
        if (_maxSize < 0) {
            maxSize = DEFAULT_MAX_SIZE;
        } else {
            maxSize = _maxSize;
        }
    }
}
