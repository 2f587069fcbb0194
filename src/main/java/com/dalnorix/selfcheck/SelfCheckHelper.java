/*
 * Collects self-check entries from pages and from the network check into a least-recently-used
 * cache of per-page logs keyed by a string, and turns them into a list data node for the
 * self-check page. log() creates a page on first use, and clear() drops one page or all of them.
 * getCheckList() reruns the network test, lists its entries first and then those of the other
 * cached pages. The single instance is created when the class loads, and its constructor registers
 * a key sequence that opens the self-check page.
 */
package com.dalnorix.selfcheck;

import android.text.TextUtils;
import android.util.LruCache;

import com.dalnorix.aaa.app.UiManager;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.utils.XulLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 自检工具，收集网络检测及各页面的检测日志
 */
public class SelfCheckHelper {

    private static final String TAG = SelfCheckHelper.class.getSimpleName();

    /**
     * At most 20 pages are kept unless setCacheSize changes the limit.
     */
    private static final int DEFAULT_CACHE_SIZE = 20;

    private static SelfCheckHelper ourInstance = new SelfCheckHelper();

    private SelfCheckHelper() {
        // 监听隐藏热键
        SelfCheckHotKeyListener.register(new char[]{'F','F','F','F','F','F','4'}, new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
    }

    public static SelfCheckHelper getInstance() {
        return ourInstance;
    }

    private LruCache<String, PageSelfCheckItem> itemCache = new LruCache<String, PageSelfCheckItem>(DEFAULT_CACHE_SIZE) {
        @Override
        protected void entryRemoved(boolean evicted, String key, PageSelfCheckItem oldValue, PageSelfCheckItem newValue) {
            // Called for evictions, removals and replaced values, so a dropped page's list is
            // emptied even if a caller still holds it.
            if (oldValue != null) {
                oldValue.clear();
            }
        }
    };

    public void setCacheSize(int groupSize, int itemSize) {
        XulLog.d(TAG, "setCacheSize groupSize :" + groupSize + " itemSize:" + itemSize);

        try {
            int cachSize = DEFAULT_CACHE_SIZE;
            if (groupSize < 0) {
                cachSize = DEFAULT_CACHE_SIZE;
            } else {
                cachSize = groupSize;
            }

            // The capacity is changed by invoking LruCache.resize(int) reflectively. If that
            // fails, the old capacity stays, while the per-page limit below is applied either way.
            // A negative groupSize falls back to 20.
            String className = LruCache.class.getName();
            Class<?> lruClass = Class.forName(className);

            Method resizeMethod = lruClass.getDeclaredMethod("resize", int.class);
            resizeMethod.setAccessible(true);
            resizeMethod.invoke(itemCache, cachSize);

        } catch (Exception e) {
            e.printStackTrace();
        }

        PageSelfCheckItem.setMaxSize(itemSize);
    }

    public void log(String hashCode, String tag, String content, CheckState state) {
        XulLog.d(TAG, "hashCode:" + hashCode + " tag:" + tag+ " content:" + content + " state:" + state);
        // get marks the page as recently used. Putting a new page can evict the least recently
        // used one, whose entries are then cleared.
        PageSelfCheckItem pageItemCache = itemCache.get(hashCode);
        if (pageItemCache == null) {
            PageSelfCheckItem pageItem = new PageSelfCheckItem(hashCode);
            pageItem.addItem(tag, content, state);
            itemCache.put(hashCode, pageItem);
        } else {
            pageItemCache.addItem(tag, content, state);
        }
    }


    public void clear(String hashCode) {
        XulLog.d(TAG, "clear hashCode:" + hashCode);
        // A null or empty key clears every page.
        if (TextUtils.isEmpty(hashCode)) {
            itemCache.evictAll();
        } else {
            PageSelfCheckItem pageItemCache = itemCache.get(hashCode);
            if (pageItemCache != null) {
                itemCache.remove(hashCode);
            }
        }
    }

    public void show() {
        UiManager.openUiPage("page_self_check");
    }

    public XulDataNode getCheckList() {
        final XulDataNode listNode = XulDataNode.obtainDataNode("list");
        XulDataNode node = listNode;
        try {
            Callable<XulDataNode> callable = new Callable<XulDataNode>() {
                @Override
                public XulDataNode call() throws Exception {
                    NetCheckHelper.getInstance().test();
                    // snapshot is a copy, so removing the network page from it leaves the cache
                    // intact. The other pages come out in access order, least recently used first.
                    Map<String, PageSelfCheckItem> pageMap = itemCache.snapshot();
                    PageSelfCheckItem netPageItem = pageMap.get(NetCheckHelper.ID);
                    pageMap.remove(NetCheckHelper.ID);
                    ArrayList<SelfCheckItem> netItemList = netPageItem.getItemList();
                    for (SelfCheckItem item : netItemList) {
                        XulDataNode itemNode = listNode.appendChild("item");
                        itemNode.setAttribute("state", item.getState().toString());
                        itemNode.setValue(item.getTag() + ":" + item.getContent());
                    }
                    ArrayList<PageSelfCheckItem> pageList = new ArrayList<>(pageMap.values());
                    for (PageSelfCheckItem pageItem : pageList) {
                        ArrayList<SelfCheckItem> itemList = pageItem.getItemList();
                        for (SelfCheckItem item : itemList) {
                            XulDataNode itemNode = listNode.appendChild("item");
                            itemNode.setAttribute("state", item.getState().toString());
                            itemNode.setValue(item.getTag() + ":" + item.getContent());
                        }
                    }
                    return listNode;
                }
            };
            // The work runs on a pool thread, but get() blocks the caller until it finishes,
            // including ping retries and HTTP timeouts.
            ExecutorService exec = Executors.newCachedThreadPool();
            Future<XulDataNode> fs = exec.submit(callable);
            node = fs.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        // On failure the same list node is returned, holding whatever items were appended before
        // the error.
        return node;
    }

    public void setEpgUrl(String url) {
        XulLog.d(TAG, "setEpgUrl:" + url);
        NetCheckHelper.getInstance().setEpgUrl(url);
    }


}
