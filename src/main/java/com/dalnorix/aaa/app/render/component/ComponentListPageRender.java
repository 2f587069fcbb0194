/*
 * Renders a page area that shows media items in a massive list, loads its data once when started,
 * and reacts to item focus and clicks. startComponent reads the action from the view's binding
 * data, asks DataHelperFactory for a helper, and fills the "massive" view in a way that depends on
 * that action. The action is then kept in currentType, which onItemClick and the delayed prefetch
 * use to pick the page an item opens. Focus changes refill the poster title, hint and description
 * views found by initView, and schedule a prefetch for the target page 200 ms later.
 * releaseComponent cancels the paged sync started for asset pages.
 */
package com.dalnorix.aaa.app.render.component;

import android.text.TextUtils;

import com.dalnorix.aaa.app.UiActionHandler;
import com.dalnorix.aaa.app.UiManager;
import com.dalnorix.aaa.app.behavior.BaseBehavior;
import com.dalnorix.aaa.app.helper.CpHelper;
import com.dalnorix.aaa.app.helper.TextWithEllipsisHelper;
import com.dalnorix.aaa.app.provider.DataModelUtils;
import com.dalnorix.aaa.app.render.component.helper.DataHelperFactory;
import com.dalnorix.xul.Prop.XulAttr;
import com.dalnorix.xul.Prop.XulStyle;
import com.dalnorix.xul.Render.XulAreaRender;
import com.dalnorix.xul.Utils.XulQuery;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulPullDataCollection;
import com.dalnorix.xulapp.utils.XulLog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Description:视频列表渲染器基类
 */

public abstract class ComponentListPageRender extends XulAreaRender implements ComponentRenderIface, ComponentRenderIface.ComponentListener {
    /**
     * Each format string takes one value through String.format; the markup colours the label white
     * and the value follows it. DEFAULT_SPACE is four non-breaking spaces that separate the parts
     * of the poster hint.
     */
    protected static final String POSTER_DIRECTOR = "<font color='#ffffff'>导演：</font>%s";
    protected static final String POSTER_INFO = "<font color='#ffffff'>简介：</font>%s";
    protected static final String POSTER_ACTOR = "<font color='#ffffff'>主演：</font>%s";
    protected static final String DEFAULT_SPACE = "&nbsp;&nbsp;&nbsp;&nbsp;";
    private static final String TAG = ComponentListPageRender.class.getSimpleName();

    protected XulView posterTitle;
    protected XulView posterHint;
    protected XulView posterInfo;
    protected XulView posterInfoArea;
    /**
     * Found by id "massive" in initView. Every load path fills this view, and onMassiveUpdate
     * reads its first item through massiveAreaWrapper.
     */
    private XulView massive;
    private XulView contentSlider;
    private XulMassiveAreaWrapper massiveAreaWrapper;
    /**
     * Static, so all instances share it. It holds the most recently scheduled prefetch, and older
     * runnables compare themselves with it to find out they are stale.
     */
    private static Runnable delaySyncVideoListOp;

    /**
     * Set on the first startComponent call so data loads once per instance, even if that first
     * call returned early.
     */
    private boolean hasBinding = false;
    /**
     * Set only for m_open_asset_page loads, and cancelled and cleared in releaseComponent.
     */
    private XulUiBehavior.XulCancelable pageDataSyncOp = null;
    /**
     * Stays at this default until a load succeeds, so clicks made before then take the asset-page
     * branch.
     */
    protected String currentType = "m_open_asset_page";

    public ComponentListPageRender(XulRenderContext ctx, XulArea area) {
        super(ctx, area);
    }


    @Override
    public void syncData() {
        if(!_isDataChanged()) {

        }
    }

    @Override
    public void startComponent(final XulUiBehavior behavior) {
        // The flag is set before any early return, so a binding without an action node is never
        // retried.
        if (!hasBinding) {
            hasBinding = true;

            initView();

            // 初始化数据
            XulView view = getView();
            XulDataNode bindingData = view.getBindingData(0);
            if(bindingData != null) {
                // The action value comes from the binding's "action" child, then its "act" child.
                XulDataNode actNode = bindingData.getChildNode("action", "act");
                if (actNode == null) {
                    return;
                }
                final String action = actNode.getValue();
                XulLog.d(TAG, action);
                // create returns null for actions that have no helper, and then nothing is loaded.
                DataHelperFactory.DataHelperIface dealData = DataHelperFactory.create(action);
                if(dealData != null) {
                    dealData.dealLoadData(new DataHelperFactory.DataHelperCallback() {
                        @Override
                        public void onLoadDataSuccess(XulDataNode dataNode, Object... userData) {
                            // currentType changes only here, on success, and from then on drives
                            // onItemClick and getPageId.
                            currentType = action;
                            // Template data arrives in one piece: each child not rejected by
                            // filter is added to the list, then syncContentView makes the list
                            // show the added items.
                            if("m_open_template_data".equals(action)) {
                                XulMassiveAreaWrapper wrapper = XulMassiveAreaWrapper.fromXulView(massive);
                                XulDataNode childNode = dataNode.getFirstChild();
                                while (childNode != null) {
                                    if (!filter(childNode)) {
                                        wrapper.addItem(childNode);
                                    }
                                    childNode = childNode.getNext();
                                }
                                wrapper.syncContentView();
                            } else if("m_open_asset_category_page".equals(action) || "m_open_asset_child_category_page".equals(action)) {
                                XulMassiveAreaWrapper wrapper = XulMassiveAreaWrapper.fromXulView(massive);
                                XulDataNode childNode = dataNode.getFirstChild();
                                while (childNode != null) {
                                    if (!filter(childNode)) {
                                        wrapper.addItem(childNode);
                                    }
                                    childNode = childNode.getNext();
                                }
                                wrapper.syncContentView();
                            } else  if("m_open_asset_page".equals(action)) {
                                // The helper is expected to pass its pull collection as the first
                                // extra argument; without one nothing is loaded and pageDataSyncOp
                                // stays null.
                                if(userData == null || userData.length == 0) {
                                    return;
                                }
                                XulPullDataCollection dataOperation = (XulPullDataCollection) userData[0];
                                // The behavior pulls data through dataOperation and feeds the
                                // massive view; the helper below reshapes each fetched node before
                                // it is shown.
                                pageDataSyncOp = behavior.xulSyncMassiveData(new XulUiBehavior.XulDataNodeHelper() {
                                            @Override
                                            public XulDataNode getData(XulDataNode data) {
                                                // Each fetched node is replaced by a new "sub_items"
                                                // node that holds clones of the unfiltered children.
                                                // A node without a "sub_items" child yields null.
                                                data = data.getChildNode("sub_items");
                                                if (data != null) {
                                                    XulDataNode subItems = XulDataNode.obtainDataNode("sub_items");
                                                    XulDataNode child = data.getFirstChild();
                                                    while (child != null) {
                                                        if (!filter(child)) {
                                                            // Clones are appended, so the fetched tree itself is
                                                            // left as it was.
                                                            subItems.appendChild(child.makeClone());
                                                        }
                                                        child = child.getNext();
                                                    }
                                                    data = subItems;
                                                }
                                                return data;
                                            }
                                        },
                                        massive, dataOperation, dataNode, 50);
                            } else if("m_open_asset_booked_page".equals(action)) {
                                // The "size" attribute decides whether the list is empty. With
                                // size="0", or with the attribute missing or not a number
                                // (Integer.valueOf then throws NumberFormatException), dataSize
                                // stays 0 and the no-data tag is shown. With size="12" the
                                // children are added. A missing "sub_items" node does neither.
                                XulDataNode subItemsNode = dataNode.getChildNode("sub_items");
                                if(subItemsNode != null) {
                                    int dataSize = 0;
                                    try {
                                        dataSize = Integer.valueOf(subItemsNode.getAttributeValue("size"));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                    if(dataSize <= 0) {
                                        dealNoData();
                                    } else {
                                        XulMassiveAreaWrapper wrapper = XulMassiveAreaWrapper.fromXulView(massive);
                                        XulDataNode child = subItemsNode.getFirstChild();
                                        while (child != null) {
                                            if (!filter(child)) {
                                                wrapper.addItem(child);
                                            }
                                            child = child.getNext();
                                        }
                                        wrapper.syncContentView();
                                    }
                                }
                            }
                        }
                    }, bindingData);
                }
            }
        }
    }

    /**
     * 设置无数据标签
     */
    private void dealNoData() {
        // Shows the element with id "id_no_data" by removing its "hide" class; resetRender makes
        // the class change take effect on screen.
        XulView view = getView();
        if(view != null) {
            XulView no_data_tag = view.findItemById("id_no_data");
            if(no_data_tag != null) {
                no_data_tag.removeClass("hide");
                no_data_tag.resetRender();
            }
        }
    }

    @Override
    public void releaseComponent() {
        // Clearing the field after cancel makes a second release call do nothing.
        if (pageDataSyncOp != null) {
            pageDataSyncOp.cancel();
            pageDataSyncOp = null;
        }
    }

    /**
     * Each view is looked up only while its field is null, so this is cheap to call repeatedly;
     * onMassiveUpdate and fillPosterInfo call it as well. The wrapper is created together with
     * massive.
     */
    protected void initView() {
        XulView rootView = getView();
        if (massive == null) {
            massive = rootView.findItemById("massive");
            massiveAreaWrapper = XulMassiveAreaWrapper.fromXulView(massive);
        }
        if(contentSlider == null) {
            contentSlider = rootView.findItemById("content_slider");

        }
        if (posterInfoArea == null) {
            posterInfoArea = rootView.findItemById("poster_content_area");
        }
        if (posterTitle == null) {
            posterTitle = rootView.findItemById("poster_title");
        }
        if (posterHint == null) {
            posterHint = rootView.findItemById("poster_hint");
        }
        if (posterInfo == null) {
            posterInfo = rootView.findItemById("poster_info");
        }
    }

    /**
     * Hook used by every load path: returning true drops that item from the list. By default every
     * item is kept.
     */
    protected boolean filter(XulDataNode item) {
        return false;
    }

    @Override
    public boolean onItemClick(XulView itemView, XulDataNode itemNode, BaseBehavior behavior) {
        boolean handled = false;
        // Ids and names come from the item view's own binding data; bg_image and page_id come from
        // itemNode.
        XulDataNode xulDataNode = itemView.getBindingData().get(0);
        if(xulDataNode == null) {
            return handled;
        }

        String bgImg = itemNode.getChildNodeValue("bg_image");
        String pageId = itemNode.getChildNodeValue("page_id");

        // The branch follows the action of the last successful load, held in currentType.
        if(currentType.equals("m_open_asset_category_page")) {
            XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
            extInfo.appendChild("background_image", bgImg);

            String id = xulDataNode.getChildNodeValue("id");
            // The id is parsed into category and asset parts. The poster loop takes the first
            // poster whose type attribute is "main" and skips the rest.
            DataModelUtils.CategoryId categoryId = DataModelUtils.parseCategoryId(id);
            extInfo.appendChild("category_id", categoryId.categoryId);
            extInfo.appendChild("asset_id", categoryId.assetId);
            extInfo.appendChild("title", xulDataNode.getChildNodeValue("name"));
            XulDataNode posters = xulDataNode.getChildNode("posters");
            if (posters != null) {
                XulDataNode poster = posters.getFirstChild();
                while (poster != null) {
                    String type = poster.getAttributeValue("type");
                    if ("main".equals(type)) {
                        extInfo.appendChild("poster_image", poster.getValue());
                        break;
                    }
                    poster = poster.getNext();
                }
            }

            UiManager.openUiPage("page_category_list", extInfo);
            handled = true;
        } else if(currentType.equals("m_open_asset_page") || currentType.equals("m_open_asset_booked_page")) {
            // 打开详情页
            String cpId = itemView.getDataString("cp_id");
            itemView.getDataString("video_id");
            String cpOriginId = xulDataNode.getChildNodeValue("original_id");
            String mediaId = xulDataNode.getChildNodeValue("id");

            XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");

            DataModelUtils.MediaId mediaIdInfo = DataModelUtils.parseMediaId(mediaId);
            extInfo.appendChild("video_type", mediaIdInfo.videoType);
            extInfo.appendChild("third_video_id", mediaIdInfo.videoId);
            extInfo.appendChild("video_index", mediaIdInfo.subIndex);
            extInfo.appendChild("cp_original_id", cpOriginId);
            extInfo.appendChild("data", "");
            extInfo.appendChild("mediaId", mediaId);
            extInfo.appendChild("sourcePath", pageId);
            CpHelper.CpInfo cpInfo = CpHelper.getCpInfo(cpId);
            // For a provider that is not inSide, the package name and download address are added
            // and the third-party detail page is opened; otherwise the video name is added and the
            // in-app detail page opens.
            if (!cpInfo.inSide) {
                extInfo.appendChild("third_app_package_name", cpInfo.packageName);
                extInfo.appendChild("third_app_download_addr", cpInfo.downloadUrl);
                UiManager.openThirdApp("m_open_third_app_detail_page", extInfo);
            } else {
                extInfo.appendChild("video_name", xulDataNode.getChildNodeValue("name"));
                UiManager.openUiPage("page_media_detail",extInfo);
            }
            handled = true;
        } else if(currentType.equals("m_open_asset_child_category_page")) {
            // The child category page gets both the raw id (categoryId) and the parsed
            // category_id, plus the current action.
            XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
            String id = xulDataNode.getChildNodeValue("id");
            DataModelUtils.CategoryId categoryId = DataModelUtils.parseCategoryId(id);
            extInfo.appendChild("categoryId", id);
            extInfo.appendChild("category_id", categoryId.categoryId);
            extInfo.appendChild("name", xulDataNode.getChildNodeValue("name"));
            extInfo.appendChild("action", currentType);
            // 跳转到子分类列表页
            UiManager.openUiPage("page_video_list", extInfo);
            handled = true;
        } else {
            // Any other action runs the item's own action node. Every branch reports the click as
            // handled once binding data exists.
            UiActionHandler.invokeUiAction(behavior, xulDataNode.getChildNode("action"));
            handled = true;
        }

        return handled;
    }

    @Override
    public boolean onItemFocus(XulView newFocusedItem, XulDataNode dataNode, BaseBehavior behavior) {
        // Poster views are updated at once, while the prefetch waits 200 ms so quick focus moves
        // do not each start one.
        fillPosterInfo(newFocusedItem);
        delayPrefetchDataByUiAction(newFocusedItem, currentType);
        return true;
    }

    @Override
    public boolean onMassiveUpdate(XulView newFocusedItem, XulDataNode dataNode, BaseBehavior behavior) {
        initView();
        // After the list updates, if nothing in the root layout has focus, the first list item
        // takes it; true is returned only in that case.
        XulView focus = newFocusedItem.getRootLayout().getFocus();
        boolean handled = false;
        if(focus == null) {
            newFocusedItem.getRootLayout().requestFocus(massiveAreaWrapper.getItemView(0));
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onBindingFinished(XulView view, XulDataNode bindingdata, BaseBehavior behavior) {
        return false;
    }

    /**
     * 填充海报信息
     */
    public void fillPosterInfo(XulView newFocusedItem) {
        // Items whose action opens an asset page, including the forced variant, clear the poster
        // views instead of filling them.
        initView();
        XulDataNode xulDataNode = newFocusedItem.getBindingData(0);
        if(xulDataNode == null) {
            hideInfoView();
            return;
        }

        XulDataNode act = xulDataNode.getChildNode("action", "act");
        if (act != null) {
            String action = act.getValue();
            if ("m_open_asset_page".equals(action) || "m_open_asset_page_force".equals(action)) {
                hideInfoView();
                return;
            }
        }

        // These calls go to the XulDataNode overloads, each of which returns early when its target
        // view was not found.
        fillPosterTitle(xulDataNode);
        fillPosterHint(xulDataNode);
        fillPosterInfo(xulDataNode);
    }

    /*
     * 清空海报信息
     */
    protected void hideInfoView() {
        // Only the text views are cleared; posterInfoArea is left as it is.
        if(posterTitle != null) {
            posterTitle.setAttr("text", "");
            posterTitle.resetRender();
        }
        if(posterInfo != null) {
            posterInfo.setAttr("text", "");
            posterInfo.resetRender();
        }
        if(posterHint != null) {
            posterHint.setAttr("text", "");
            posterHint.resetRender();
        }
    }

    /**
     * 填充海报标题，默认从name获取
     */
    protected void fillPosterTitle( XulDataNode xulDataNode ) {
        if (xulDataNode == null || posterTitle == null) {
            return;
        }
        posterTitle.setAttr("text", xulDataNode.getChildNodeValue("name"));
        posterTitle.resetRender();
    }

    /**
     * 填充海报分类、导演、主演
     */
    protected void fillPosterHint(XulDataNode xulDataNode) {
        if (xulDataNode == null || posterHint == null) {
            return;
        }
        // Each query selects a "tag" under "tags" whose type attribute is sort, actor or director.
        XulQuery.XulQueryContext query = XulQuery.compile("tags", "tag", "[type=sort]");
        XulDataNode sortNode = query.select(xulDataNode);

        query = XulQuery.compile("tags", "tag", "[type=actor]");
        XulDataNode actorNode = query.select(xulDataNode);

        query = XulQuery.compile("tags", "tag", "[type=director]");
        XulDataNode directorNode = query.select(xulDataNode);

        String sort = sortNode == null ? null : sortNode.getValue();
        String director = directorNode == null ? null : directorNode.getValue();
        String actor = actorNode == null ? null : actorNode.getValue();
        // Empty values become null and are skipped below. For example, sort "A", director "B" and
        // no actor give DEFAULT_SPACE + "A" + DEFAULT_SPACE + the director format filled with "B".
        if (TextUtils.isEmpty(director)) {
            director = null;
        } else {
            director = String.format(POSTER_DIRECTOR, director);
        }
        if (TextUtils.isEmpty(actor)) {
            actor = null;
        } else {
            actor = String.format(POSTER_ACTOR, actor);
        }
        StringBuffer sb_posterHint = new StringBuffer("");
        if (!TextUtils.isEmpty(sort)) sb_posterHint.append(DEFAULT_SPACE).append(sort);
        if (!TextUtils.isEmpty(director)) sb_posterHint.append(DEFAULT_SPACE).append(director);
        if (!TextUtils.isEmpty(actor)) sb_posterHint.append(DEFAULT_SPACE).append(actor);
        posterHint.setAttr("text", sb_posterHint.toString());
        posterHint.resetRender();
    }

    /**
     * 填充视频简介
     */
    protected void fillPosterInfo( XulDataNode dataNode ) {
        if (dataNode == null || posterInfoArea == null || posterInfo == null) {
            return;
        }
        // The description is cut to fit the width from getWidgetWidth at the style's font size and
        // page scale. An empty result leaves the text empty, without the label.
        String quite_desc = dataNode.getChildNodeValue("desc");
        float XScalar = posterInfo.getOwnerPage().getXScalar();
        String fontSize = posterInfo.getStyle("font-size").getStringValue();
        int iFontSize = XulUtils.tryParseInt(fontSize);
        String modifyDesc = TextWithEllipsisHelper.operateTextWithEllipsis(quite_desc, getWidgetWidth(), iFontSize, XScalar);
        posterInfo.setAttr("text", TextUtils.isEmpty(modifyDesc) ? "" : String.format(POSTER_INFO, modifyDesc));
        posterInfo.resetRender();
    }

    /**
     * 获取widget最大宽度
     */
    protected int getWidgetWidth() {
        // Width is the parent width minus the poster container's x and right padding, scaled by
        // the page's X scalar.
        float XScalar = posterInfo.getOwnerPage().getXScalar();
        XulArea parent = this.getView().getParent();
        int rootWidth = parent.getWidth();
        XulAttr x = posterInfo.getParent().getAttr("x");
        String strX = x == null ? "0" : x.getStringValue();
        XulStyle padding = posterInfo.getParent().getStyle("padding");
        // Padding is read as a comma-separated list, and its third entry (or its last, when the
        // list is shorter) is taken as the right padding. With no padding style, 0 is used.
        String[] paddings = padding == null ? null : padding.getStringValue().split(",");
        String paddingRight = paddings == null ? "0" : paddings[paddings.length > 2 ? 2 : paddings.length - 1];
        // Example: parent width 1280, x "60" and padding "10,20,30,40" give (1280 - 60 - 30) * 1.5
        // = 1785. Padding "8,16" would use 16 instead.
        float v = (rootWidth - XulUtils.tryParseInt(strX) - XulUtils.tryParseInt(paddingRight)) * XScalar;
        return (int) v;
    }

    /**
     * 预取数据
     */
    public static void doPrefetch(XulDataService dataService, XulView srcView, XulDataNode data) {
        if(data != null) {
            XulDataNode actNode = data.getChildNode("action", "act");
            if(actNode != null) {
                String action = actNode.getValue();
                DataHelperFactory.DataHelperIface dealData = DataHelperFactory.create(action);
                if(dealData != null) {
                    dealData.doPrefetch(dataService, srcView, data);
                }
            }
        }
    }

    /**
     * Each call replaces the shared field, so only the newest runnable does any work. Example:
     * focus A at 0 ms and B at 100 ms; A's runnable fires at 200 ms, sees B's in the field and
     * returns, and B's prefetches at 300 ms.
     */
    private static void delayPrefetchDataByUiAction(final XulView focusedView, final String currentType) {
        XulLog.d(TAG, "delayPrefetchDataByUiAction");
        if (focusedView == null) return;

        delaySyncVideoListOp = new Runnable() {
            @Override
            public void run() {
                if (delaySyncVideoListOp != this) {
                    return;
                }
                prefetchDataByUiAction(focusedView, currentType);
            }
        };
        XulApplication.getAppInstance().postDelayToMainLooper(delaySyncVideoListOp, 200);
    }

    /**
     * Goes from the focused item to its target page id, that page's behavior name and the behavior
     * class, then calls the class's doPrefetch with the item's action node. Any missing step ends
     * it quietly.
     */
    private static void prefetchDataByUiAction(XulView focusedView, String currentType) {
        XulLog.d(TAG, "prefetchDataByUiAction");
        if(focusedView == null) {
            return;
        }
        XulDataNode bindingData = focusedView.getBindingData(0);
        if (bindingData == null) {
            return;
        }
        XulDataNode uiAction = bindingData.getChildNode("action");
        if (uiAction == null) {
            return;
        }
        String pageId = getPageId(focusedView, currentType);
        if(TextUtils.isEmpty(pageId)) {
            return;
        }
        UiManager.UiPageInfo pageInfo = UiManager.getPageInfo(pageId);
        if(pageInfo == null || TextUtils.isEmpty(pageInfo.behavior)) {
            return;
        }
        Class<?> behaviorClass = XulBehaviorManager.obtainBehaviorClass(pageInfo.behavior);
        if (behaviorClass == null) {
            return;
        }
        Method doPrefetch = null;
        try {
            // getMethod finds only public methods, inherited ones included; the modifier check
            // then keeps only static ones, and any lookup failure is ignored.
            doPrefetch = behaviorClass.getMethod("doPrefetch", XulDataService.class, XulView.class, XulDataNode.class);
            // 只调用公有静态的doPrefetch
            if (!Modifier.isStatic(doPrefetch.getModifiers()) || !Modifier.isPublic(doPrefetch.getModifiers())) {
                doPrefetch = null;
            }
        } catch (Exception ignore) {
        }
        if (doPrefetch != null) {
            try {
                // The null receiver works because only static methods get this far.
                doPrefetch.invoke(null, XulDataService.obtainDataService(), focusedView, uiAction);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
    }

    /**
     * Chooses the same target page that onItemClick opens for currentType. Types that match no
     * branch yield "", which stops the prefetch.
     */
    private static String getPageId(XulView focusView, String currentType) {
        String pageId;
        if(currentType.equals("m_open_asset_category_page")) {
            pageId = "page_category_list";
        } else if(currentType.equals("m_open_asset_page") || currentType.equals("m_open_asset_booked_page")) {
            if(focusView == null) {
                pageId = "";
            } else {
                String cpId = focusView.getDataString("cp_id");
                CpHelper.CpInfo cpInfo = CpHelper.getCpInfo(cpId);
                pageId = cpInfo.inSide ? "page_media_detail" : "m_open_third_app_detail_page";
            }
        } else if(currentType.equals("m_open_asset_child_category_page")) {
            pageId = "page_video_list";
        } else {
            pageId = "";
        }
        return pageId;
    }

}
