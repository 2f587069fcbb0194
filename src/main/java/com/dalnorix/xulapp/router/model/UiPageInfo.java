/*
 * Holder for a UI page's description: its id, its layout file, its behavior name, the activity
 * that hosts it and extra intent flags.
 */
package com.dalnorix.xulapp.router.model;

/**
 * 页面信息（与 UiManager.UiPageInfo 相同）：页面id、布局文件、behavior名、承载的Activity及额外的intent标志
 */
public class UiPageInfo {
    /**
     * Every field is public and can be changed after construction, and the constructor accepts
     * nulls without checking.
     */
    public String pageId;
    public String xulFile;
    public String behavior;
    public Class<?> pageClass;
    public int extIntentFlag;

    public UiPageInfo(String pageId, String xulFile, String behavior, Class<?> pageClass, int extIntentFlag) {
        this.pageId = pageId;
        this.xulFile = xulFile;
        this.behavior = behavior;
        this.pageClass = pageClass;
        this.extIntentFlag = extIntentFlag;
    }
}
