/*
 * Renders a list component whose items come from a data helper picked by the bound item's action.
 * On first start it asks that helper to load data, filters and numbers the returned items, and
 * binds them into the content slider. When an item gains focus, its data fills a poster title,
 * hint and info area, and a delayed prefetch is scheduled for the page that item would open. A
 * click builds an ext-info node and opens a page or third-party app chosen by the action recorded
 * at load time, or falls back to the item's own UI action. Static state holds only the latest
 * scheduled prefetch runnable, shared by every instance.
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
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

public abstract class ComponentListRender extends XulAreaRender implements ComponentRenderIface, ComponentRenderIface.ComponentListener {
    private static final String TAG = ComponentListRender.class.getSimpleName();
    public ComponentListRender(XulRenderContext ctx, XulArea area) {
        super(ctx, area);
    }

    /**
     * Guards startComponent so loading is requested once. It is set only when a helper was found,
     * so an action without a helper is looked up again on every start.
     */
    protected boolean hasBind = false;
    /**
     * Default action type, replaced by the bound action only when DataHelperFactory returns a
     * helper; onItemClick and getPageId branch on it.
     */
    protected String currentType = "m_open_asset_page";
    /**
     * These views are looked up lazily by id in initView. Any of them stays null if the layout
     * lacks that id, which the fill methods check for.
     */
    protected XulView contentSlider;
    protected XulView posterInfoArea;
    protected XulView posterInfo;
    protected XulView posterTitle;
    protected XulView posterHint;

    @Override
    public void startComponent(XulUiBehavior baseBehavior) {
        if (!this.hasBind) {
            initView();
            XulView view = getView();
            // The binding data and its action node are used without null checks, so the view must
            // be bound with an action node before it starts.
            final XulDataNode data = view.getBindingData(0);
            XulDataNode actionNode = data.getChildNode("action", "act");

            final String action = actionNode.getValue();
            DataHelperFactory.DataHelperIface dataHelper = DataHelperFactory.create(action);
            if (dataHelper != null) {
                this.currentType = action;
                // Picks the source list by action: the template action clones the whole node,
                // while the booked and asset actions clone the sub_items child. Any other action
                // leaves the list null, so nothing is bound.
                DataHelperFactory.DataHelperCallback callback = new DataHelperFactory.DataHelperCallback() {
                    @Override
                    public void onLoadDataSuccess(XulDataNode dataNode, Object... obj) {
                        XulDataNode xulDataNode = null;
                        if ("m_open_template_data".equals(action)) {
                            xulDataNode = dataNode.makeClone();
                        } else if ("m_open_asset_booked_page".equals(action)) {
                            // A failure here is printed and leaves the list null, so binding is
                            // skipped.
                            try {
                                xulDataNode = dataNode.getChildNode("sub_items").makeClone();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if ("m_open_asset_page".equals(action)) {
                            xulDataNode = dataNode.getChildNode("sub_items");
                            if (xulDataNode != null)
                                xulDataNode = xulDataNode.makeClone();
                        }
                        if (xulDataNode != null) {
                            // Filtered items are cloned into a new root, so the source list is
                            // never modified.
                            XulDataNode root = XulDataNode.obtainDataNode("sub_items");
                            XulDataNode node = null;
                            for (node = xulDataNode.getFirstChild(); node != null; node = node.getNext()){
                                if(!filter(node)){
                                    XulDataNode clone = node.makeClone();
                                    root.appendChild(clone);
                                }
                            }
                            // The hook runs after filtering and before indexing, so the indices
                            // follow the final order of the items.
                            dealDataSource(root);
                            node = null;
                            int idx = 0;
                            // Numbers the items from zero: three surviving items get m_item_index
                            // 0, 1 and 2.
                            for (node = root.getFirstChild(); node != null; node = node.getNext()){
                                node.appendChild("m_item_index", String.valueOf(idx++));
                            }
                            ArrayList<XulDataNode> dns = new ArrayList<XulDataNode>();
                            dns.add(root);
                            // The binding context is a one-element list holding the root; the page
                            // then rebinds the slider so its items are rebuilt from it.
                            contentSlider.setBindingCtx("sub_items", dns);
                            //rebind
                            _ctx.getPage().rebindView(contentSlider, null);
                            XulView view = getView();
                            if (view != null) {
                                // Only when nothing holds focus yet does it lay out the page and
                                // move focus to this view, so focus already held elsewhere is not
                                // taken.
                                XulView currentFocus = view.getRootLayout().getFocus();
                                if(currentFocus == null){
                                    view.getOwnerPage().doLayout(0, 0);
                                    view.getRootLayout().requestFocus(view);
                                }
                            }
                        }
                    }
                };
                // Loading may finish later through the callback; hasBind is set right after the
                // request, not on success.
                dataHelper.dealLoadData(callback, data);
                this.hasBind = true;
            }
        }
    }

    @Override
    public void releaseComponent() {
        // Removes every child of the area; the cached view fields and hasBind are not reset here.
        XulArea xulArea = (XulArea)getView();
        xulArea.removeAllChildren();
    }

    /**
     * Each lookup runs only while its field is null, so repeated calls on every focus do no
     * further work once the views are found.
     */
    protected void initView(){
        XulView view = getView();
        if (this.contentSlider == null)
            this.contentSlider = view.findItemById("content_slider");
        if (this.posterInfoArea == null)
            this.posterInfoArea = view.findItemById("poster_content_area");
        if (this.posterTitle == null)
            this.posterTitle = view.findItemById("poster_title");
        if (this.posterHint == null)
            this.posterHint = view.findItemById("poster_hint");
        if (this.posterInfo == null)
            this.posterInfo = view.findItemById("poster_info");
    }

    /**
     * Clears the text and resets the render of each present info view, so data from a previous
     * item disappears.
     */
    protected void hideInfoView(){
        if(this.posterTitle != null){
            this.posterTitle.setAttr("text", "");
            this.posterTitle.resetRender();
        }
        if(this.posterInfo != null){
            this.posterInfo.setAttr("text", "");
            this.posterInfo.resetRender();
        }
        if(this.posterHint != null){
            this.posterHint.setAttr("text", "");
            this.posterHint.resetRender();
        }
    }

    /**
     * The default keeps every item; returning true drops the item before it is bound.
     */
    protected boolean filter(XulDataNode item) {
        return false;
    }

    /**
     * The default does nothing; an override may reorder, add or remove children of the root before
     * indices are assigned.
     */
    protected void dealDataSource(XulDataNode bindingData) {
    }

    /**
     * HTML-formatted labels, each taking the tag value through %s; DEFAULT_SPACE separates the
     * parts of the hint.
     */
    protected static final String POSTER_DIRECTOR = "<font color='#ffffff'>导演：</font>%s";
    protected static final String POSTER_ACTOR = "<font color='#ffffff'>主演：</font>%s";
    protected static final String POSTER_INFO = "<font color='#ffffff'>简介：</font>%s";
    protected static final String DEFAULT_SPACE = "&nbsp;&nbsp;&nbsp;&nbsp;";
    /**
     * An unbound view, or an asset-page item (plain or force), clears the poster info; any other
     * item fills title, hint and info from its bound node.
     */
    public void fillPosterInfo(XulView focusView) {
        initView();
        XulDataNode dataNode = focusView.getBindingData(0);
        if (dataNode == null) {
            hideInfoView();
            return;
        }
        XulDataNode actionNode = dataNode.getChildNode("action", "act");
        if(actionNode != null){
            String act = actionNode.getValue();
            if("m_open_asset_page".equals(act) || "m_open_asset_page_force".equals(act)){
                hideInfoView();
                return;
            }
        }
        fillPosterTitle(dataNode);
        fillPosterHint(dataNode);
        fillPosterInfo(dataNode);
    }

    protected void fillPosterTitle(XulDataNode dataNode) {
        if(dataNode == null || this.posterTitle == null){
            return;
        }
        String title = dataNode.getChildNodeValue("name");
        this.posterTitle.setAttr("text", title);
        this.posterTitle.resetRender();
    }

    protected void fillPosterHint(XulDataNode dataNode) {
        if(dataNode == null || this.posterHint == null){
            return;
        }
        // Each query selects a tag under tags whose type attribute matches. A missing tag yields
        // null, and that part is left out of the hint.
        XulQuery.XulQueryContext sortQuery = XulQuery.compile("tags", "tag", "[type=sort]");
        XulDataNode sortNode = sortQuery.select(dataNode);

        XulQuery.XulQueryContext actorQuery = XulQuery.compile("tags", "tag", "[type=actor]");
        XulDataNode actorNode = actorQuery.select(dataNode);

        XulQuery.XulQueryContext directorQuery = XulQuery.compile("tags", "tag", "[type=director]");
        XulDataNode directorNode = directorQuery.select(dataNode);
        String sort = sortNode == null ? null : sortNode.getValue();
        String director = directorNode == null ? null : directorNode.getValue();
        String actor = actorNode == null ? null : actorNode.getValue();

        // Empty values become null so the append checks below skip them; non-empty ones are
        // wrapped in their label.
        if (TextUtils.isEmpty(director))
            director = null;
        else
            director = String.format(POSTER_DIRECTOR, director);
        if (TextUtils.isEmpty(actor))
            actor = null;
        else
            actor = String.format(POSTER_ACTOR, actor);
        // Each present part is prefixed with four non-breaking spaces. Example: sort "Drama" and
        // director "A" give "&nbsp;x4Drama&nbsp;x4" followed by the director label and "A".
        StringBuffer sb_posterHint = new StringBuffer("");
        if (!TextUtils.isEmpty(sort))
            sb_posterHint.append(DEFAULT_SPACE).append(sort);
        if (!TextUtils.isEmpty(director))
            sb_posterHint.append(DEFAULT_SPACE).append(director);
        if (!TextUtils.isEmpty(actor))
            sb_posterHint.append(DEFAULT_SPACE).append(actor);
        this.posterHint.setAttr("text", sb_posterHint.toString());
        this.posterHint.resetRender();
    }

    protected void fillPosterInfo(XulDataNode dataNode) {
        if(dataNode == null || this.posterInfo == null){
            return;
        }
        String desc = dataNode.getChildNodeValue("desc");
        // The page's x scalar, the font size and the available width go to the ellipsis helper,
        // which shortens the description to fit.
        float xScalar = this.posterInfo.getOwnerPage().getXScalar();

        String size = this.posterInfo.getStyle("font-size").getStringValue();
        int fontSize = XulUtils.tryParseInt(size);

        String result = TextWithEllipsisHelper.operateTextWithEllipsis(desc, getWidgetWidth(), fontSize, xScalar);
        // When the shortened text is empty, the view is cleared instead of showing the label
        // alone.
        this.posterInfo.setAttr("text", TextUtils.isEmpty(result) ? "" :
                String.format(POSTER_INFO, result));
        this.posterInfo.resetRender();
    }

    /**
     * The available width is the parent area's width minus the info parent's x and right padding,
     * scaled by the page's x scalar. A missing x counts as zero. Example: width 1000, x 100, right
     * padding 30 and scalar 1.5 give (1000 - 100 - 30) * 1.5 = 1305.
     */
    protected int getWidgetWidth() {
        float xScalar = this.posterInfo.getOwnerPage().getXScalar();
        XulArea parent = this.getView().getParent();
        int width = parent.getWidth();
        XulAttr x = this.posterInfo.getParent().getAttr("x");
        String selfX = x == null ? "0" : x.getStringValue();
        XulStyle padding = this.posterInfo.getParent().getStyle("padding");
        // Takes the third comma-separated padding value (or the last, when there are fewer) as the
        // right padding. Example: padding "10,20,30,40" gives 30.
        String[] paddings = padding == null ? null : padding.getStringValue().split(",");
        String rightPadding = paddings == null ? "0" : paddings[paddings.length > 2 ? 2 : paddings.length - 1];
        float realWidth = (float) (width - XulUtils.tryParseInt(selfX) - XulUtils.tryParseInt(rightPadding));

        float newWidth = realWidth * xScalar;
        return (int) newWidth;
    }


    @Override
    public boolean onItemClick(XulView itemView, XulDataNode paramDataNode, BaseBehavior behavior) {
        // The item's own data comes from the clicked view, while paramDataNode supplies bg_image
        // and page_id.
        final XulDataNode data = itemView.getBindingData().get(0);
        if (data == null)
            return false;
        String bgImage = paramDataNode.getChildNodeValue("bg_image");
        final String pageId = paramDataNode.getChildNodeValue("page_id");
        // Category items open the category list with the background, the parsed category and asset
        // ids, the title and a main poster.
        if (this.currentType.equals("m_open_asset_category_page")) {
            XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
            extInfo.appendChild("background_image", bgImage);
            String id = data.getChildNodeValue("id");
            DataModelUtils.CategoryId categoryId = DataModelUtils.parseCategoryId(id);
            extInfo.appendChild("category_id", categoryId.categoryId);
            extInfo.appendChild("asset_id", categoryId.assetId);
            extInfo.appendChild("title", data.getChildNodeValue("name"));
            XulDataNode postersNode = data.getChildNode("posters");
            if (postersNode != null) {
                XulDataNode next = postersNode.getFirstChild();
                // Stops at the first poster whose type is main; without one, no poster_image is
                // added.
                while (next != null) {
                    String type = next.getAttributeValue("type");
                    if ("main".equals(type)) {
                        extInfo.appendChild("poster_image", next.getValue());
                        break;
                    }
                    next = next.getNext();
                }
            }

            UiManager.openUiPage("page_category_list", extInfo);
            return true;
        }

        // Asset items are routed by CP info. An outside CP opens the third-party detail page with
        // its package name and download address; an inside one opens the media detail page with
        // the video name.
        if (this.currentType.equals("m_open_asset_page") ||
                this.currentType.equals("m_open_asset_booked_page")) {
            String cp_id = itemView.getDataString("cp_id");
            itemView.getDataString("video_id");
            String original_id = data.getChildNodeValue("original_id");
            String id = data.getChildNodeValue("id");
            XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");

            // The id is parsed into video type, third-party video id and sub-index, and the raw id
            // is also passed as mediaId.
            DataModelUtils.MediaId mediaId = DataModelUtils.parseMediaId(id);
            extInfo.appendChild("video_type", mediaId.videoType);
            extInfo.appendChild("third_video_id", mediaId.videoId);
            extInfo.appendChild("video_index", mediaId.subIndex);

            extInfo.appendChild("cp_original_id", original_id);
            extInfo.appendChild("data", "");
            extInfo.appendChild("mediaId", id);
            extInfo.appendChild("sourcePath", pageId);

            CpHelper.CpInfo cpInfo = CpHelper.getCpInfo(cp_id);
            if (!cpInfo.inSide) {
                extInfo.appendChild("third_app_package_name", cpInfo.packageName);
                extInfo.appendChild("third_app_download_addr", cpInfo.downloadUrl);

                UiManager.openThirdApp("m_open_third_app_detail_page", extInfo);
            } else {
                extInfo.appendChild("video_name", data.getChildNodeValue("name"));
                UiManager.openUiPage("page_media_detail", extInfo);
            }
            return true;
        }

        // Child category items open the video list with the raw id, the parsed category id, the
        // name and the current action.
        if (this.currentType.equals("m_open_asset_child_category_page")) {
            XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
            String id = data.getChildNodeValue("id");
            DataModelUtils.CategoryId categoryId = DataModelUtils.parseCategoryId(id);
            extInfo.appendChild("categoryId", id);
            extInfo.appendChild("category_id", categoryId.categoryId);
            extInfo.appendChild("name", data.getChildNodeValue("name"));
            extInfo.appendChild("action", this.currentType);
            UiManager.openUiPage("page_video_list", extInfo);
            return true;
        }

        // Any other type hands the item's action node to the behavior. Every branch after the null
        // check reports the click as handled.
        XulDataNode actionNode = data.getChildNode("action");
        UiActionHandler.invokeUiAction(behavior, actionNode);
        return true;
    }

    @Override
    public boolean onItemFocus(XulView view, XulDataNode paramDataNode, BaseBehavior behavior) {
        fillPosterInfo(view);

        // Focus also schedules a prefetch, which waits and is replaced by any later focus change.
        delayPrefetchDataByUiAction(view, this.currentType);
        return true;
    }

    /**
     * Both of these listeners return false, leaving the events unhandled here.
     */
    @Override
    public boolean onMassiveUpdate(XulView view, XulDataNode paramDataNode,
                                   BaseBehavior behavior) {
        return false;
    }

    @Override
    public boolean onBindingFinished(XulView view, XulDataNode paramDataNode,
                                     BaseBehavior behavior) {
        return false;
    }

    /**
     * Static entry that picks a helper by the data's action and lets it prefetch. Null data, a
     * missing action, or an action with no helper does nothing.
     */
    public static void doPrefetch(XulDataService dataService, XulView srcView, XulDataNode data) {
        if (data == null)
            return;
        XulDataNode actionNode = data.getChildNode("action", "act");
        if(actionNode == null){
            return;
        }
        String action = actionNode.getValue();
        DataHelperFactory.DataHelperIface dataHelper = DataHelperFactory.create(action);
        if (dataHelper != null) {
            dataHelper.doPrefetch(dataService, srcView, data);
        }
    }

    /**
     * Shared by all instances; it holds the most recently scheduled runnable so that earlier ones
     * can tell they were replaced.
     */
    private static Runnable delaySyncVideoListOp = null;
    private static void delayPrefetchDataByUiAction(final XulView focusedView, final String currentType) {
        XulLog.d(TAG, "delayPrefetchDataByUiAction");
        if (focusedView == null) {
            return;
        }
        // only the most recently scheduled prefetch runs
        delaySyncVideoListOp = new Runnable() {
            @Override
            public void run() {
                // Compares identity with the shared field: if focus moved again before the delay
                // ran out, a newer runnable replaced this one and it exits. Example: focusing A
                // and then B before A's delay ends runs only B's prefetch.
                if (delaySyncVideoListOp != this) {
                    return;
                }
                prefetchDataByUiAction(focusedView, currentType);
            }
        };
        // Runs on the main looper after a delay of 200.
        XulApplication.getAppInstance().postDelayToMainLooper(delaySyncVideoListOp, 200);
    }

    /**
     * Resolves the page the focused item would open, finds that page's behavior class, and calls
     * its doPrefetch(XulDataService, XulView, XulDataNode) by reflection with the item's action
     * node. A missing link anywhere in this chain returns without prefetching.
     */
    private static void prefetchDataByUiAction(XulView focusedView, String currentType) {
        XulLog.d(TAG, "prefetchDataByUiAction");
        if (focusedView == null)
            return;

        XulDataNode data = focusedView.getBindingData(0);
        if (data == null) {
            return;
        }

        XulDataNode actionNode = data.getChildNode("action");
        if (actionNode == null) {
            return;
        }
        String pageId = ComponentListRender.getPageId(focusedView, currentType);
        if (TextUtils.isEmpty(pageId)) {
            return;
        }
        UiManager.UiPageInfo pageInfo = UiManager.getPageInfo(pageId);
        if (pageInfo == null || TextUtils.isEmpty(pageInfo.behavior)) {
            return;
        }

        Class behaviorClass = XulBehaviorManager.obtainBehaviorClass(pageInfo.behavior);
        if (behaviorClass == null) {
            return;
        }

        Method prefetchMethod = null;
        try {
            // getMethod finds only public methods; a lookup failure is swallowed and leaves the
            // method null.
            prefetchMethod = behaviorClass.getMethod("doPrefetch", XulDataService.class, XulView.class, XulDataNode.class);
            if ((!Modifier.isStatic(prefetchMethod.getModifiers())) &&
                    (!Modifier.isPublic(prefetchMethod.getModifiers()))) {
                prefetchMethod = null;
            }
        } catch (Exception e) {

        }
        if (prefetchMethod == null)
            return;

        try {
            // Invoked with a null receiver, as a static method; any reflective failure is printed
            // and ignored.
            prefetchMethod.invoke(null, XulDataService.obtainDataService(), focusedView, actionNode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the action type to the page id that a click on the item would open. Unknown types give
     * an empty string, which stops the prefetch.
     */
    private static String getPageId(XulView focusView, String currentType) {
        String pageType = "";
        if (currentType.equals("m_open_asset_category_page")) {
            pageType = "page_category_list";
        }

        else if (currentType.equals("m_open_asset_page")
                || currentType.equals("m_open_asset_booked_page")) {
            if (focusView == null)
                return "";
            String cp_id = focusView.getDataString("cp_id");
            CpHelper.CpInfo cpInfo = CpHelper.getCpInfo(cp_id);
            if (!cpInfo.inSide) {
                pageType = "m_open_third_app_detail_page";
            } else {
                pageType = "page_media_detail";
            }
        }
        else if (currentType.equals("m_open_asset_child_category_page")) {
            pageType = "page_video_list";
        }
        return pageType;
    }
}
