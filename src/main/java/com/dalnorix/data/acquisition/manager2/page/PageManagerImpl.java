/*
 * Tracks the pages that have reported readiness, holding them by weak references so the tracker
 * never keeps a page alive, and treats the most recently added one as the current page. Pages are
 * created through pageCreate, call addPage on pageReady and call removePage on pageLeave.
 * getCurrentPageId and getCurrentPageSid read the current page and, once it is gone, return the
 * last value they saw. The single instance registers with NoticeManager when it is built, and
 * notice code 1 wipes all of this state.
 */
package com.dalnorix.data.acquisition.manager2.page;

import com.dalnorix.data.acquisition.ISTCPage;
import com.dalnorix.data.acquisition.beanExternal.IPageData;
import com.dalnorix.data.acquisition.data2.STCDataShareCenter;
import com.dalnorix.data.acquisition.data2.manager.IDataManager;
import com.dalnorix.data.acquisition.manager2.notice.INoticeListener;
import com.dalnorix.data.acquisition.manager2.notice.NoticeManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class PageManagerImpl implements IPageManager, INoticeListener {
    private STCDataShareCenter dataCenter;
    private IDataManager dataManager;
    /**
     * Each pageReady appends an entry, so one page may appear more than once.
     */
    private ArrayList<WeakReference<ISTCPageInternal>> pages;
    private WeakReference<ISTCPageInternal> currentPage;

    //单例模式
    private static volatile PageManagerImpl instance = null;
    // 当前页面被回收后返回最后一次记录的值
    private String lastPageSid = "";
    private String lastPageId = "";

    private PageManagerImpl(STCDataShareCenter dataCenter, IDataManager dataManager) {
        this.dataCenter = dataCenter;
        this.dataManager = dataManager;
        pages = new ArrayList<>();

        NoticeManager.getInstance().regist(this);
    }

    /**
     * Only the first call's arguments are used; later calls return the existing instance whatever
     * they pass.
     */
    public static PageManagerImpl getInstance(STCDataShareCenter dataCenter, IDataManager dataManager) {
        if (instance == null) {
            synchronized (PageManagerImpl.class) {
                if (instance == null) {
                    instance = new PageManagerImpl(dataCenter, dataManager);
                }
            }
        }
        return instance;
    }


    @Override
    public ISTCPage pageCreate(IPageData pageData) {
        return new STCPageImplInternal(this, dataCenter, dataManager, pageData);
    }

    @Override
    public ISTCPageInternal getCurrentPage() {
        return currentPage == null ? null : currentPage.get();
    }

    @Override
    public String getCurrentPageId() {
        // Every link in the chain is checked so that a collected page or missing params returns
        // the cached id instead of throwing.
        if (null != currentPage && currentPage.get() != null && currentPage.get().getData() != null && currentPage.get().getData().getPageParams() != null) {
            lastPageId = currentPage.get().getData().getPageParams().getPageId();
            return lastPageId;
        }
        return lastPageId;
    }

    @Override
    public String getCurrentPageSid() {
        if (null != currentPage && null != currentPage.get()) {
            lastPageSid = currentPage.get().getPageSid();
            return currentPage.get().getPageSid();
        }
        return lastPageSid;
    }

    @Override
    public boolean hasPage() {
        // Counts list entries, so pages that were collected but not yet pruned by removePage still
        // count.
        return pages.size() > 0;
    }

    public void addPage(ISTCPageInternal iPage) {
        pages.add(new WeakReference<>(iPage));
        currentPage = new WeakReference<>(iPage);
    }

    public boolean hasPage(ISTCPageInternal iPage) {
        for (WeakReference<ISTCPageInternal> weakReference : pages) {
            if (weakReference.get() == iPage) {
                return true;
            }
        }
        return false;
    }

    public void removePage(ISTCPageInternal iPage) {
        Iterator<WeakReference<ISTCPageInternal>> iterator = pages.iterator();
        while (iterator.hasNext()) {
            WeakReference<ISTCPageInternal> weakReference = iterator.next();
            // Also drops entries whose page has been collected, and removes every duplicate entry
            // for the same page.
            if (weakReference.get() == null || weakReference.get() == iPage) {
                iterator.remove();
            }
        }
    }

    @Override
    public void update(int what, Object obj) {
        switch (what) {
            // Resets everything, including the fallback ids, so later lookups return empty strings
            // until a page becomes ready again.
            case 1:
                currentPage = null;
                lastPageSid = "";
                lastPageId = "";
                pages.clear();
                break;
        }
    }
}
