/*
 * Builds a page from template data and keeps its components running. A non-empty "from" parameter
 * picks the data source: a cached template or an asynchronous query. parsePage turns each template
 * item into a component UI node in ui_page and a data node in ui_data, sizes the page to fit them,
 * and initPage binds both into the custom_ui_layout view. After layout, startPage focuses a
 * component and starts players and component renders; stop and destroy release them. Component
 * events from xulDoAction go to the nearest component render. A scheduled timer can replace the
 * page with a configured action, and static doPrefetch warms template images and component data
 * ahead of time.
 */
package com.dalnorix.aaa.app.behavior;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.UiActionHandler;
import com.dalnorix.aaa.app.UiManager;
import com.dalnorix.aaa.app.helper.template.BaseComponent;
import com.dalnorix.aaa.app.helper.template.ComponentFactory;
import com.dalnorix.aaa.app.helper.template.ComponentIface;
import com.dalnorix.aaa.app.provider.DataModelUtils;
import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.aaa.app.render.CustomUiLayoutRender;
import com.dalnorix.aaa.app.render.component.ComponentActivityRender;
import com.dalnorix.aaa.app.render.component.ComponentGridHorizontalPageRender;
import com.dalnorix.aaa.app.render.component.ComponentGridPageFocusShowRender;
import com.dalnorix.aaa.app.render.component.ComponentGridVerticalPageRender;
import com.dalnorix.aaa.app.render.component.ComponentListPageHorizontalRender;
import com.dalnorix.aaa.app.render.component.ComponentListPageHorizontalTiledRender;
import com.dalnorix.aaa.app.render.component.ComponentPlayerRender;
import com.dalnorix.aaa.app.render.component.ComponentPlayerWithPlaybillRender;
import com.dalnorix.aaa.app.render.component.ComponentRenderIface;
import com.dalnorix.aaa.app.render.component.ComponentScrollHorizontalListLoopRender;
import com.dalnorix.aaa.app.render.component.ComponentScrollHorizontalListRender;
import com.dalnorix.aaa.app.render.component.ComponentVerticalWordListRender;
import com.dalnorix.aaa.app.render.component.ComponentVideoChangeRender;
import com.dalnorix.aaa.app.utils.NetTools;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulLayout;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulResPrefetchManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TemplateBehavior extends BaseBehavior {
    /**
     * Reference size handed to the BaseComponent layout helpers, component factories and image
     * prefetch; also the page size until parsePage computes one.
     */
    protected static final int DESIGN_HEIGHT = 1080;
    protected static final int DESIGN_WIDTH = 1920;
    public static final String PAGE_ID = "page_template";
    public static final String NAME = "TemplateBehavior";
    private static final String TAG = TemplateBehavior.class.getSimpleName();
    /**
     * Class names that startPage and releasePage search for; each matching view whose render
     * implements ComponentRenderIface is started or released in this order.
     */
    private static final String[] DEFAULT_START_COMPONENT = {"custom-scroll-horizontal-list", "custom-list-page-horizontal", "custom-grid-page-horizontal", "custom-grid-page-vertical", "custom-scroll-horizontal-list-loop", "custom-list-page-horizontal-tiled", "custom_player_playbill", "custom-grid-page-vertical-focus-show", "custom_vertical_word_list", "custom_video_change", "custom_user_info", "custom_activity"};
    /**
     * Maps the "type" attribute of a component UI node to its render class; used only by
     * doComponentPrefetch to find a static doPrefetch. An unmapped type leaves the class null, the
     * lookup throws inside a try, and that item is skipped.
     */
    private static final Map<String, Class<? extends XulViewRender>> componentRenderMap = new HashMap<String, Class<? extends XulViewRender>>();

    static {
        componentRenderMap.put("custom-scroll-horizontal-list", ComponentScrollHorizontalListRender.class);
        componentRenderMap.put("custom-list-page-horizontal", ComponentListPageHorizontalRender.class);
        componentRenderMap.put("custom-grid-page-horizontal", ComponentGridHorizontalPageRender.class);
        componentRenderMap.put("custom-grid-page-vertical", ComponentGridVerticalPageRender.class);
        componentRenderMap.put("custom-scroll-horizontal-list-loop", ComponentScrollHorizontalListLoopRender.class);
        componentRenderMap.put("custom-list-page-horizontal-tiled", ComponentListPageHorizontalTiledRender.class);
        componentRenderMap.put("custom_player_playbill", ComponentPlayerWithPlaybillRender.class);
        componentRenderMap.put("custom-grid-page-vertical-focus-show", ComponentGridPageFocusShowRender.class);
        componentRenderMap.put("custom_vertical_word_list", ComponentVerticalWordListRender.class);
        componentRenderMap.put("custom_video_change", ComponentVideoChangeRender.class);
        componentRenderMap.put("custom_activity", ComponentActivityRender.class);
    }

    /**
     * Registers a factory under NAME, so the behavior manager builds a new TemplateBehavior for
     * each presenter that asks for this behavior.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new TemplateBehavior(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return TemplateBehavior.class;
            }
        });
    }

    /**
     * Created only when dealTargetPage parses a normalAction; cancelled on a BACK key press and on
     * destroy.
     */
    private Timer timer;
    /**
     * Clones of every top-level template node that has an id, keyed by that id; filled by
     * parsePage before any item is parsed, read by getTemplateDataNode. It is never cleared, so a
     * later parse adds to or replaces entries.
     */
    private Map<String, XulDataNode> metaDataMap = new HashMap<String, XulDataNode>();
    private String _from;
    /**
     * Static delay in milliseconds, as a string, before the timed action runs; shared by all
     * instances. doPrefetch writes it from the template's last_time argument, and dealTargetPage
     * falls back to "3000" when it is empty. It must parse as a long.
     */
    private static String lastTime;
    protected XulDataNode pageDataNode;
    /**
     * allPage is the "ui-layouts" root handed to the layout render; ui_page, its "ui-layout"
     * child, collects one UI node per component, and ui_data collects the matching data nodes. All
     * three exist only when "from" is non-empty, and initPage needs them.
     */
    protected XulDataNode allPage;
    protected XulDataNode ui_page;
    protected XulDataNode ui_data;
    /**
     * Scratch rectangles reused by findFocusByMySelf for the focused view and each candidate;
     * allocated in appOnStartUp.
     */
    protected Rect rect, targetRect;
    protected XulView bgView;
    /**
     * Background image of the root page node, passed to poster click listeners as bg_image.
     */
    private String bgImage;
    private XulView customUiLayout;
    /**
     * View that autoFocus last focused; fallback focus target when focus_auto_click restores
     * focus.
     */
    private XulView firstFocus;
    /**
     * Last component recorded by a focus command; restored after a focus-triggered action.
     */
    private XulView preFocusView;
    /**
     * Focus before and after the base key dispatch; when they are equal, the arrow key did not
     * move focus and the fallback search runs.
     */
    private XulView lastFocusView;
    private XulView currentFocusView;
    /**
     * "action" child parsed from the normalAction parameter; invoked when the timer fires.
     */
    private XulDataNode normalAction = null;

    public TemplateBehavior(XulPresenter presenter) {
        super(presenter);
    }

    @Override
    public void xulOnRenderIsReady() {
        // Both views are looked up once here; parsePage uses bgView and initPage uses
        // customUiLayout, so neither works before this has run.
        bgView = _xulRenderContext.findItemById("background_img");
        customUiLayout = _xulRenderContext.findItemById("custom_ui_layout");
        super.xulOnRenderIsReady();
    }

    @Override
    protected void appOnStartUp(boolean success) {
        // Runs before the "from" check, so the timed action is scheduled even when no page data is
        // loaded.
        dealTargetPage();
        rect = new Rect();
        targetRect = new Rect();
        UiActionHandler.handleUiAction(this);
        // "m_open_asset_page" reads a cached template and "m_open_template_data_page" queries one.
        // Any other non-empty value builds empty skeletons but loads nothing, and an empty value
        // leaves them null.
        _from = _presenter.xulGetBehaviorParams().getString("from");
        if (!TextUtils.isEmpty(_from)) {
            allPage = XulDataNode.obtainDataNode("ui-layouts");
            ui_page = allPage.appendChild("ui-layout");
            ui_page.setAttribute("id", "template");
            // Provisional size; parsePage replaces it with the extent of the components whenever a
            // root node is found.
            ui_page.setAttribute("width", DESIGN_WIDTH);
            ui_page.setAttribute("height", DESIGN_HEIGHT);
            ui_data = XulDataNode.obtainDataNode("page");
            ui_data.setAttribute("id", "template");
            if (_from.equals("m_open_asset_page")) {
                // With no network, the page shows an error dialog, posts the same error code for
                // logging and stops without building anything.
                if (!NetTools.isConnected()) {
                    showErrorDialog("101200404");
                    XulDataNode root = XulDataNode.obtainDataNode("");
                    root.appendChild("errCode", "101200404");
                    XulMessageCenter.buildMessage().setData(root).setTag(CommonMessage.EVENT_LOG_REPORT_ERROR).post();
                    return;
                }
                String _templateId = _presenter.xulGetBehaviorParams().getString("template_id");
                if (!TextUtils.isEmpty(_templateId)) {
                    // A cache miss or an empty template_id leaves the page empty. The cached node
                    // is cloned so this page does not share or modify the cached object.
                    XulDataNode dataNode = (XulDataNode) ProviderCacheManager.getCachedObject(_templateId);
                    if (dataNode != null) {
                        pageDataNode = dataNode.makeClone();
                        initPage(pageDataNode);
                    }
                }
            } else if (_from.equals("m_open_template_data_page")) {
                String templateId = _presenter.xulGetBehaviorParams().getString("template_id");
                String templateInstanceId = _presenter.xulGetBehaviorParams().getString("template_instance_id");
                if (!TextUtils.isEmpty(templateId) && !TextUtils.isEmpty(templateInstanceId)) {
                    // Same query as doPrefetch. A null result is ignored, and a successful one is
                    // cloned and parsed the same way as cached data.
                    XulDataService.obtainDataService()
                            .query(TestProvider.DP_LIVE_TEMPLATE)
                            .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_GET_TEMPLATES_BY_TEMPLATE)
                            .where("template_id").is(templateId)
                            .where("template_instance_id").is(templateInstanceId)
                            .exec(new XulDataCallback() {
                                @Override
                                public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                                    if (data != null) {
                                        pageDataNode = data.makeClone();
                                        initPage(pageDataNode);
                                    }
                                }

                                @Override
                                public void onError(XulDataService.Clause clause, int code) {
                                    // On failure, an error dialog is shown and an error report is
                                    // posted with the API name, error code, detail text and the
                                    // returned request code.
                                    showErrorDialog("101200402");
                                    XulDataNode root = XulDataNode.obtainDataNode("");
                                    root.appendChild("apiName", "n36_a_1");
                                    root.appendChild("errCode", "101200402");
                                    root.appendChild("errDetail", "接口异常");
                                    root.appendChild("reqHttpCode", String.valueOf(code));
                                    XulMessageCenter.buildMessage().setData(root).setTag(CommonMessage.EVENT_LOG_REPORT_ERROR).post();
                                }
                            });
                }
            }
        }
    }

    @Override
    protected XulDataNode prepareBigDataParams() {
        // Both page_id and page_type carry PAGE_ID.
        XulDataNode bigData = XulDataNode.obtainDataNode("bigDataParams");
        bigData.appendChild("page_id", PAGE_ID);
        bigData.appendChild("page_type", PAGE_ID);
        return bigData;
    }

    /**
     * 处理串行页面
     */
    protected void dealTargetPage() {
        // The normalAction parameter holds a serialized node tree whose "action" child is kept. A
        // parse error is logged and leaves normalAction null, so no timer is scheduled.
        if (_presenter != null && _presenter.xulGetBehaviorParams() != null) {
            String actionStr = _presenter.xulGetBehaviorParams().getString("normalAction");
            XulLog.i(TAG, "appOnStartUp:actionStr ----> " + actionStr);
            if (!TextUtils.isEmpty(actionStr)) {
                ByteArrayInputStream is = new ByteArrayInputStream(actionStr.getBytes());
                try {
                    normalAction = XulDataNode.build(is).getChildNode("action");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (normalAction != null) {
                    // With no prefetched last_time, the action fires after 3000 ms; once set, the
                    // default stays for later pages because the field is static.
                    if (TextUtils.isEmpty(lastTime)) {
                        lastTime = "3000";
                    }
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // The Timer runs the task on its own background thread, so the work is
                            // posted to the main looper; there the current presenter is destroyed
                            // first and then the action opens its target.
                            final Looper looper = Looper.getMainLooper();
                            final Handler handler = new Handler(looper);
                            //向消息队列投递一个执行
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    _presenter.xulDestroy();
                                    UiActionHandler.invokeUiAction(TemplateBehavior.this, normalAction);
                                }
                            });
                        }
                    };
                    timer = new Timer();
                    timer.schedule(timerTask, Long.parseLong(lastTime));
                }
            }
        }
    }

    /**
     * Parse errors are only logged, so whatever ui_page and ui_data held before the failure is
     * still bound. The layout render receives the layouts, ui_data is bound under "layout", and
     * rebinding the view causes the layout to be rebuilt; starting the components waits for the
     * next finished layout. customUiLayout must be found and have a CustomUiLayoutRender.
     */
    protected void initPage(XulDataNode templateDataNode) {
        try {
            parsePage(templateDataNode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ((CustomUiLayoutRender) customUiLayout.getRender()).setUiLayouts(allPage);
        ArrayList<XulDataNode> bindingList = new ArrayList<XulDataNode>();
        bindingList.add(ui_data);
        customUiLayout.setBindingCtx("layout", bindingList);
        XulPage page = customUiLayout.getOwnerPage();
        page.rebindView(customUiLayout, null);
        dealStartPage();
    }

    @Override
    public void xulDoAction(XulView source, String action, String type, String command, Object userdata) {
        XulLog.d(TAG, "action:" + action + ";type:" + type + ";command:" + command);
        if ("bindingUpdated".equals(action) && // layout的pageBind发生后
                "customUiLayoutBindingUpdated".equals(command)) {
            // Each binding update of the layout restarts the components after the next layout, so
            // startPage can run several times per page.
            dealStartPage();
        } else if ("focus".equals(action) && // 列表页获取到焦点
                "onCustomListPagePosterFocus".equals(command)) {
            XulArea parentByClass = source.findParentByClass("custom_component_class");
            if (parentByClass != null) {
                XulViewRender render = parentByClass.getRender();
                if (render instanceof ComponentRenderIface.ComponentListener) {
                    ((ComponentRenderIface.ComponentListener) render).onItemFocus(source, null, this);
                }
            }
        } else if ("bindingFinished".equals(action) && // 第一次pageBind发生后
                "customComponentBindingFinished".equals(command)) {
            XulArea parentByClass = source.findParentByClass("custom_component_class");
            if (parentByClass != null) {
                XulViewRender render = parentByClass.getRender();
                if (render instanceof ComponentRenderIface.ComponentListener) {
                    ((ComponentRenderIface.ComponentListener) render).onBindingFinished(source, null, this);
                }
            }
        } else if ("massiveUpdated".equals(action) && // 每次PageBind发生后
                "customComponentMassiveUpdated".equals(command)) {
            XulArea parentByClass = source.findParentByClass("custom_component_class");
            if (parentByClass != null) {
                XulViewRender render = parentByClass.getRender();
                if (render instanceof ComponentRenderIface.ComponentListener) {
                    ((ComponentRenderIface.ComponentListener) render).onMassiveUpdate(source, null, this);
                }
            }
        } else if ("click".equals(action) && "onCustomListPagePosterClick".equals(command)) {
            XulArea parentByClass = source.findParentByClass("custom_component_class");
            if (parentByClass != null) {
                XulViewRender render = parentByClass.getRender();
                if (render instanceof ComponentRenderIface.ComponentListener) {
                    // The listener gets the page background and id; a true result ends handling,
                    // while false passes the click to the base behavior.
                    XulDataNode param = XulDataNode.obtainDataNode("params");
                    param.appendChild("bg_image", bgImage);
                    param.appendChild("page_id", xulGetCurPageId());
                    boolean isHandle = ((ComponentRenderIface.ComponentListener) render).onItemClick(source, param, this);
                    if (isHandle) {
                        return;
                    }
                }
            }
        } else if ("click".equals(action) &&
                "doUiAction".equals(command) &&
                (source.hasClass("custom_component") || source.hasClass("custom_component_class"))) {
            // The user-info component opens the recharge page directly instead of reading an
            // action from its attributes.
            if (source.hasClass("custom_user_info")) {
                UiManager.openUiPage("page_my_recharge");
                return;
            }
            // A null node means the component has no test_action, and the click then does nothing.
            XulDataNode dataNode = openPage(source);
            if (dataNode != null) {
                UiActionHandler.invokeUiAction(this, dataNode);
            }
            return;
        } else if ("focus".equals(action) &&
                "focusOpenPage".equals(command) &&
                (source.hasClass("custom_component") || source.hasClass("custom_component_class"))) {
            // Defaults to "0"; any missing node on the binding-data path throws, is caught and
            // keeps "0".
            String focusAutoClick = "0";
            try {
                focusAutoClick = source.getBindingData(0).getChildNode("layout", "focus_auto_click").getValue();
            } catch (Exception e) {
                XulLog.i(TAG, " 'focus_auto_click' is error");
            }
            XulDataNode dataNode = openPage(source);
            // With auto-click on, the action runs as soon as the component gains focus. After the
            // next layout, focus returns to preFocusView, or firstFocus if none, and preFocusView
            // is left unchanged. Otherwise the source is only recorded.
            if ("1".equals(focusAutoClick) && dataNode != null) {
                _xulRenderContext.scheduleLayoutFinishedTask(new Runnable() {
                    @Override
                    public void run() {
                        XulView focus = preFocusView == null ? firstFocus : preFocusView;
                        _xulRenderContext.getLayout().requestFocus(focus);
                    }
                });
                UiActionHandler.invokeUiAction(this, dataNode);
                return;
            }
            preFocusView = source;
            return;
        }
        // markFocusView and poster focus events only record the view; every other event unhandled
        // above goes to the base behavior.
        if ("focus".equals(action) && ("markFocusView".equals(command) || "onCustomListPagePosterFocus".equals(command))) {
            preFocusView = source;
        } else {
            super.xulDoAction(source, action, type, command, userdata);
        }
    }

    /**
     * Reads test_action and test_data from the source when it is a custom_component, otherwise
     * from its nearest custom_component ancestor. An empty action, or no such ancestor, gives
     * null; otherwise BaseComponent.paresAction builds the action node.
     */
    private XulDataNode openPage(XulView source) {
        String act = null;
        String extInfoStr = null;
        if (source.hasClass("custom_component")) {
            act = source.getAttrString("test_action");
            extInfoStr = source.getAttrString("test_data");
        } else {
            XulView parent = source.findParentByClass("custom_component");
            if (parent != null) {
                act = parent.getAttrString("test_action");
                extInfoStr = parent.getAttrString("test_data");
            }
        }

        if (TextUtils.isEmpty(act)) {
            return null;
        }
        return BaseComponent.paresAction(act, extInfoStr);
    }

    /**
     * The first loop must finish before any item is parsed, because parseTemplate resolves
     * template references through metaDataMap. Only the first node marked is_root="1" becomes the
     * root; later ones are only stored by id.
     */
    private void parsePage(XulDataNode dataNode) throws Exception {
        XulDataNode rootData = null;
        XulDataNode metaDataNode = dataNode.getFirstChild();
        while (null != metaDataNode) {
            String id = metaDataNode.getAttributeValue("id");
            String is_root = metaDataNode.getAttributeValue("is_root");
            if ("1".equals(is_root) && null == rootData) {
                rootData = metaDataNode.makeClone();
            }
            if (!TextUtils.isEmpty(id)) {
                XulDataNode data = metaDataNode.makeClone();
                metaDataMap.put(id, data);
            }
            metaDataNode = metaDataNode.getNext();
        }
        if (null != rootData) { // 顶层数据：append layouts and page
            // The root's first child is the page node; its background_img, when set, restyles
            // bgView and forces it to re-render.
            bgImage = rootData.getFirstChild().getAttributeValue("background_img");
            if (!TextUtils.isEmpty(bgImage)) {
                bgView.setStyle("background-image", bgImage);
                bgView.resetRender();
            }
            XulDataNode pageDataNode = rootData.getFirstChild();
            if (null != pageDataNode) {
                XulDataNode itemDataNode = pageDataNode.getFirstChild();
                // Temporary size; it is replaced after the loop by the computed extent.
                ui_page.setAttribute("width", String.valueOf(5760));
                ui_page.setAttribute("height", String.valueOf(3240));
                // Tracks the right and bottom edges of all items with a layout. For example, items
                // with x=0,w=1920 and x=1800,w=600 give maxWidth 2400, so the page width becomes
                // 2480. With no layouts at all, the page is 80 by 80.
                int maxWidth = 0, maxHeight = 0;
                while (null != itemDataNode) {
                    parseTemplate(itemDataNode);
                    XulDataNode layout = itemDataNode.getChildNode("layout");
                    if (null != layout) {
                        int x = BaseComponent.getLayout_x(layout, DESIGN_WIDTH);
                        int y = BaseComponent.getLayout_y(layout, DESIGN_HEIGHT);
                        int w = BaseComponent.getLayout_width(layout, DESIGN_WIDTH);
                        int h = BaseComponent.getLayout_height(layout, DESIGN_HEIGHT);
                        if (maxWidth < (x + w)) {
                            maxWidth = x + w;
                        }
                        if (maxHeight < (y + h)) {
                            maxHeight = y + h;
                        }
                    }
                    itemDataNode = itemDataNode.getNext();
                }
                ui_page.setAttribute("width", maxWidth + 80);
                ui_page.setAttribute("height", maxHeight + 80);
            }
        }
    }

    protected void parseTemplate(XulDataNode itemDataNode) {
        // Items without a layout, or whose ui_type ComponentFactory does not know, are skipped.
        // The component turns the item into a UI node for ui_page and a data node for ui_data.
        XulDataNode layout = itemDataNode.getChildNode("layout");
        if (null != layout) {
            String uiType = layout.getAttributeValue("ui_type");
            ComponentIface component = ComponentFactory.createComponent(uiType);
            if (null != component) {
                XulDataNode uiPageNode = component.createUI(itemDataNode, DESIGN_WIDTH, DESIGN_HEIGHT);
                XulDataNode uiDataNode = component.createData(itemDataNode);
                XulDataNode templateDataNode = getTemplateDataNode(uiDataNode.makeClone());
                XulDataNode realUiDataNode = null;
                // When the item's action points at a template instance in metaDataMap, the
                // component merges that instance into its data; otherwise a plain clone of the
                // data is used.
                if (null != templateDataNode) {
                    realUiDataNode = component.createSelfData(uiDataNode, templateDataNode);
                } else {
                    realUiDataNode = uiDataNode.makeClone();
                }
                if (null != uiPageNode && null != realUiDataNode) {
                    // 将arg_list中的k/v拼接到layout节点后附加到数据中
                    try {
                        // The arg_list pairs become children of a layout copy attached to the
                        // data, so bound views can read settings such as focus_auto_click under
                        // "layout". A missing arg_list throws here; the copy is then not attached,
                        // but the component is still added below.
                        XulDataNode argList = layout.getChildNode("arg_list");
                        XulDataNode layoutNode = layout.makeClone();
                        XulDataNode argNode = argList.getFirstChild();
                        while (null != argNode) {
                            layoutNode.appendChild(argNode.getChildNodeValue("k"), argNode.getChildNodeValue("v"));
                            argNode = argNode.getNext();
                        }
                        realUiDataNode.appendChild(layoutNode);
                    } catch (Exception ignored) {
                    }
                    ui_page.appendChild(uiPageNode);
                    ui_data.appendChild(realUiDataNode);
                }
            }
        }
    }

    /**
     * Resolves action/ext_info template_id to a stored meta node, then returns a clone of its
     * child whose id equals template_instance_id. Any missing node along the way throws, is caught
     * and gives null, as does a missing instance.
     */
    private XulDataNode getTemplateDataNode(XulDataNode dataNode) {
        try {
            XulDataNode extInfo = dataNode.getChildNode("action", "ext_info");
            String templateId = extInfo.getChildNodeValue("template_id");
            String templateInstanceId = extInfo.getChildNodeValue("template_instance_id");
            XulDataNode metaData = metaDataMap.get(templateId);
            XulDataNode pageDataNode = metaData.getFirstChild();
            while (null != pageDataNode) {
                String id = pageDataNode.getAttributeValue("id");
                if (null != id && id.equals(templateInstanceId)) {
                    return pageDataNode.makeClone();
                }
                pageDataNode = pageDataNode.getNext();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private void dealStartPage() {
        // Waits for the current layout to finish, then posts once more through a Handler on the
        // calling thread's looper, so startPage runs as a separate message after the layout pass.
        _xulRenderContext.scheduleLayoutFinishedTask(new Runnable() {
            @Override
            public void run() {
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startPage();
                    }
                });
            }
        });
    }

    private void startPage() {
        // Focus is settled first. Every custom-player view is assumed to have a
        // ComponentPlayerRender and starts playing; when there is more than one, each also
        // refreshes its surface.
        autoFocus();
        XulArrayList<XulView> playerViewList = _xulRenderContext.findItemsByClass("custom-player");
        if (playerViewList != null && playerViewList.size() > 0) {
            for (XulView playerView : playerViewList) {
                ComponentPlayerRender render = (ComponentPlayerRender) playerView.getRender();
                render.doPlay(null);
                /** 如果有多个player同时出现*/
                if (playerViewList.size() > 1) {
                    render.refreshPlayerSurface(true);
                }
            }
        }
        // Only this loop is wrapped in the try; one failing component stops the loop for the
        // remaining ones, and the failure is only logged.
        try {
            for (String componentName : DEFAULT_START_COMPONENT) {
                XulArrayList<XulView> playerViewListAll = _xulRenderContext.findItemsByClass(componentName);
                if (playerViewListAll == null || playerViewListAll.size() == 0) {
                    continue;
                }
                for (XulView playerView : playerViewListAll) {
                    XulViewRender render = playerView.getRender();
                    if (render instanceof ComponentRenderIface) {
                        ((ComponentRenderIface) render).startComponent(this);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Mirror of startPage: players are stopped, then each listed component is released. It runs
     * from both stop and destroy, so a stopped page that is then destroyed releases twice.
     */
    private void releasePage() {
        XulArrayList<XulView> playerViewList = _xulRenderContext.findItemsByClass("custom-player");
        if (playerViewList != null && playerViewList.size() > 0) {
            for (XulView playerView : playerViewList) {
                ComponentPlayerRender render = (ComponentPlayerRender) playerView.getRender();
                render.doStop();
            }
        }
        try {
            for (String componentName : DEFAULT_START_COMPONENT) {
                XulArrayList<XulView> playerViewListAll = _xulRenderContext.findItemsByClass(componentName);
                if (playerViewListAll == null || playerViewListAll.size() == 0) {
                    continue;
                }
                for (XulView playerView : playerViewListAll) {
                    XulViewRender render = playerView.getRender();
                    if (render instanceof ComponentRenderIface) {
                        ((ComponentRenderIface) render).releaseComponent();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void xulOnResume() {
        // Starts components on every resume, not only after the first layout.
        startPage();
        super.xulOnResume();
    }

    @Override
    public void xulOnPause() {
        super.xulOnPause();
    }

    @Override
    public void xulOnStop() {
        super.xulOnStop();
        // Release follows the base stop.
        releasePage();
    }

    @Override
    public void xulOnDestroy() {
        // Cancelling keeps the timed action from being scheduled to run after this page is gone.
        if (timer != null) {
            timer.cancel();
        }
        super.xulOnDestroy();
        releasePage();
    }

    /**
     * Leaves any existing focus alone. Otherwise it picks the first custom_component whose focused
     * attribute is "true" after trimming, or the first one. A horizontal scroll list render is
     * never auto-focused, and firstFocus then keeps its old value.
     */
    private void autoFocus() {
        XulLayout xulLayout = _xulRenderContext.getLayout();
        XulView view = xulLayout.getFocus();
        if (view != null) {
            return;
        }
        XulPage page = _xulRenderContext.getPage();
        XulArrayList<XulView> items = page.findItemsByClass("custom_component");
        if (items == null || items.size() == 0) {
            return;
        }
        view = items.get(0);
        for (XulView item : items) {
            String focused = item.getAttrString("focused");
            if (focused != null && ("true".equals(focused.trim()))) {
                view = item;
                break;
            }
        }
        if (!(view.getRender() instanceof ComponentScrollHorizontalListRender)) {
            firstFocus = view;
            xulLayout.requestFocus(view);
        }
    }

    @Override
    public boolean xulOnDispatchKeyEvent(KeyEvent event) {
        // BACK cancels the pending timed action.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && timer != null) {
            timer.cancel();
        }
        XulRenderContext xulRenderContext = _xulRenderContext;
        // Focus is recorded on key-down before the base dispatch moves it.
        if (null != xulRenderContext && event.getAction() == KeyEvent.ACTION_DOWN) {
            XulLayout xulLayout = xulRenderContext.getLayout();
            lastFocusView = null == xulLayout ? null : xulLayout.getFocus();
        }
        boolean hold = super.xulOnDispatchKeyEvent(event);
        int keyCode = event.getKeyCode();
        // Only arrow key-downs are checked. If focus did not move, the search starts from the
        // focused component, or its custom_component ancestor.
        if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            if (null != xulRenderContext) {
                XulLayout xulLayout = xulRenderContext.getLayout();
                currentFocusView = null == xulLayout ? null : xulLayout.getFocus();
            }
            if (null != lastFocusView && null != currentFocusView && lastFocusView == currentFocusView) {
                XulView compareView = currentFocusView.hasClass("custom_component") ? currentFocusView : currentFocusView.findParentByClass("custom_component");
                if (null != compareView) {
                    findFocusByMySelf(keyCode, compareView);
                }
            }
        }
        return hold;
    }

    /**
     * 优化聚焦
     *
     * @param keyCode
     * @param compareView
     */
    private void findFocusByMySelf(int keyCode, XulView compareView) {
        XulArrayList<XulView> items = _xulRenderContext.findItemsByClass("custom_component");
        if (compareView == null || items == null || items.size() == 0) {
            return;
        }
        /**计算初始坐标*/
        rect.set(compareView.getX(), compareView.getY(), compareView.getX() + compareView.getWidth(), compareView.getY() + compareView.getHeight());
        XulView view;
        List<Object[]> sortList = new ArrayList<Object[]>();
        double len;
        for (int i = 0; i < items.size(); i++) {
            view = items.get(i);
            /**跳过当前焦点及不可聚焦的非组件项*/
            if (compareView == view || (!view.focusable() && !("component".equals(view.getType())))) {
                continue;
            }
            /**计算即将聚焦观察者初始坐标*/
            targetRect.set(view.getX(), view.getY(), view.getX() + view.getWidth(), view.getY() + view.getHeight());
            /**过滤不在按键方向上的候选项*/
            if ((keyCode == KeyEvent.KEYCODE_DPAD_UP && rect.top - 5 <= targetRect.bottom) ||
                    (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && rect.bottom + 5 >= targetRect.top) ||
                    (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && rect.left - 5 <= targetRect.right) ||
                    (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && rect.right + 5 >= targetRect.left)) {
                continue;
            }
            /**参考点　观察者X,Y 的中点*/
            len = calculateDistance(rect, targetRect);
            // Each entry pairs the boxed distance with the candidate's index in items.
            sortList.add(new Object[]{len, i});
        }
        if (sortList.size() == 0) {
            return;
        }
        // Collections.sort is stable, so candidates at equal distance keep the order of items and
        // the earlier one wins.
        Collections.sort(sortList, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] objects, Object[] objects2) {
                double lhs_len = (double) objects[0];
                double rhs_len = (double) objects2[0];
                Double _lhs_len = lhs_len;
                Double _rhs_len = rhs_len;
                return _lhs_len.compareTo(_rhs_len);
            }
        });
        view = items.get((int) sortList.get(0)[1]);
        _xulRenderContext.getLayout().requestFocus(view);
    }

    /**
     * Squared distance between the two centers; the square root is not taken because only the
     * order matters. Centers (100,100) and (400,500) give 300² + 400² = 250000.
     */
    private double calculateDistance(Rect rect, Rect targetRect1) {
        return Math.pow((rect.left + rect.right) / 2.0 - (targetRect1.left + targetRect1.right) / 2.0, 2) + Math.pow((rect.top + rect.bottom) / 2.0 - (targetRect1.top + targetRect1.bottom) / 2.0, 2);
    }

    /**
     * Prefetches a template from its action data. Data without ext_info, or without either id, is
     * ignored. The result warms the background image at the design size, stores last_time in the
     * static lastTime, then prefetches the components. Errors are ignored.
     */
    public static void doPrefetch(final XulDataService dataService, final XulView srcView, XulDataNode data) {
        XulLog.d(TAG, "doPrefetch implementation extInfo:" + data);
        if (data == null) {
            return;
        }
        XulDataNode extInfo = data.getChildNode("ext_info");
        if (extInfo == null) {
            return;
        }

        final String templateId = extInfo.getChildNodeValue("template_id");
        final String templateInstanceId = extInfo.getChildNodeValue("template_instance_id");

        if (TextUtils.isEmpty(templateId) || TextUtils.isEmpty(templateInstanceId)) {
            return;
        }

        XulDataService.obtainDataService()
                .query(TestProvider.DP_LIVE_TEMPLATE)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_GET_TEMPLATES_BY_TEMPLATE)
                .where("template_id").is(templateId)
                .where("template_instance_id").is(templateInstanceId)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        XulLog.d(TAG, "doPrefetch success");
                        // The page node sits under the first top-level node of the result.
                        XulDataNode page = data.getFirstChild().getChildNode("page");
                        if (page != null) {
                            String backgroundImg = page.getAttributeValue("background_img");
                            // The last argument is 5 * 60 * 1000 = 300000 ms.
                            XulResPrefetchManager.prefetchImage(backgroundImg, DESIGN_WIDTH, DESIGN_HEIGHT, 5 * 60 * 1000);
                            // 最长运行时间
                            XulDataNode vargListNode = page.getChildNode("item_data", "layout", "arg_list");
                            // The arg_list of the page's item_data layout is turned into key/value
                            // ext_info. When that gives null, lastTime keeps its previous value.
                            XulDataNode extInfo = BaseComponent.createExtInfo(vargListNode, null);
                            if (null != extInfo) {
                                lastTime = extInfo.getChildNodeValue("last_time");
                            }
                        }
                        // 组件预取
                        doComponentPrefetch(dataService, srcView, data);
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int code) {

                    }
                });
    }

    /**
     * Walks every item under every page under every top-level node. Items without a layout or with
     * an unknown ui_type are skipped. A UI node is built only to read its render type, which
     * selects the render class.
     */
    private static void doComponentPrefetch(XulDataService dataService, XulView srcView, XulDataNode data) {
        if (data == null) {
            return;
        }
        XulDataNode metaData = data.getFirstChild();
        while (metaData != null) {
            XulDataNode page = metaData.getFirstChild();
            while (page != null) {
                XulDataNode itemData = page.getFirstChild();
                while (itemData != null) {
                    final XulDataNode layout = itemData.getChildNode("layout");
                    if (layout == null) {
                        itemData = itemData.getNext();
                        continue;
                    }
                    String uiType = layout.getAttributeValue("ui_type");
                    ComponentIface component = ComponentFactory.createComponent(uiType);
                    if (component == null) {
                        itemData = itemData.getNext();
                        continue;
                    }
                    String renderType = component.createUI(itemData, DESIGN_WIDTH, DESIGN_HEIGHT).getAttributeValue("type");
                    Class<? extends XulViewRender> componentRenderClass = componentRenderMap.get(renderType);
                    Method doPrefetch = null;
                    try {
                        // Looks up doPrefetch(XulDataService, XulView, XulDataNode) on the render
                        // class; a missing method leaves it null and the item is skipped.
                        doPrefetch = componentRenderClass.getMethod("doPrefetch", XulDataService.class, XulView.class, XulDataNode.class);
                        if (!Modifier.isStatic(doPrefetch.getModifiers()) && !Modifier.isPublic(doPrefetch.getModifiers())) {
                            doPrefetch = null;
                        }
                    } catch (Exception ignored) {
                    }
                    if (doPrefetch != null) {
                        XulDataNode itemDataNode = createMyItemData(itemData);
                        if (itemDataNode != null) {
                            try {
                                // Invoked with a null receiver, which works only for a static
                                // method. Failures are logged per item so the walk continues.
                                doPrefetch.invoke(null, dataService, srcView, itemDataNode);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    itemData = itemData.getNext();
                }
                page = page.getNext();
            }
            metaData = metaData.getNext();
        }
    }

    /**
     * Wraps an item as item/action, with act set to the item's action value and ext_info built
     * from its arg_list; this is the shape the render doPrefetch methods receive.
     */
    private static XulDataNode createMyItemData(XulDataNode itemData) {
        if (itemData == null) {
            return null;
        }
        XulDataNode dataNode = XulDataNode.obtainDataNode("item");
        XulDataNode actionDataNode = dataNode.appendChild("action");
        String actionValue = itemData.getChildNodeValue("action");
        actionDataNode.appendChild("act", actionValue);
        actionDataNode.appendChild(createExtInfo(itemData.getChildNode("arg_list"), actionValue));
        return dataNode;
    }

    /**
     * Copies each arg_list k/v pair into ext_info, then adds a derived id: a mediaId when video_id
     * is set, else a specialId, else a categoryId. A templateDataId is added whenever template_id
     * is present. A null arg_list gives null.
     */
    private static XulDataNode createExtInfo(XulDataNode argList, String actionValue) {
        if (argList == null) {
            return null;
        }
        XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
        // 复制argList的参数数据
        for (XulDataNode argNode = argList.getFirstChild(); argNode != null; argNode = argNode.getNext()) {
            XulDataNode k = argNode.getChildNode("k");
            XulDataNode v = argNode.getChildNode("v");
            extInfo.appendChild(k.getValue(), v.getValue());
        }
        String videoId = extInfo.getChildNodeValue("video_id");
        String specialId = extInfo.getChildNodeValue("special_id");
        if (!TextUtils.isEmpty(videoId)) { // video
            String videoType = extInfo.getChildNodeValue("video_type");
            String videoIndex = extInfo.getChildNodeValue("video_index");
            // video_type defaults to "0". The index defaults to "0" and is forced to "0" for type
            // "1": index "5" with type "1" becomes "0", while index "3" with an empty type keeps
            // "3".
            if (TextUtils.isEmpty(videoType)) {
                videoType = "0";
            }
            if (TextUtils.isEmpty(videoIndex) || videoType.equals("1")) {
                videoIndex = "0";
            }
            extInfo.appendChild("mediaId", DataModelUtils.buildMediaId(videoId, videoType, videoIndex));
        } else if (!TextUtils.isEmpty(specialId)) { // special
            extInfo.appendChild("specialId", specialId);
        } else { // category

            String assetId = extInfo.getChildNodeValue("media_asset_id");
            String categoryId = extInfo.getChildNodeValue("category_id");
            // The category type follows the action: vod by default, playback for the playbill
            // page, live for the tstv page or channel collection.
            String categoryType = "vod"; // default 点播栏目
            if ("m_open_playbill_page".equals(actionValue)) {
                categoryType = "playback"; // 回看栏目
            } else if ("m_open_tstv_page".equals(actionValue) ||
                    "m_collect_channel".equals(actionValue)) {
                categoryType = "live"; // 直播栏目
            }
            extInfo.appendChild("categoryId", DataModelUtils.buildCategoryId(assetId, categoryId, categoryType));
        }
        String templateId = extInfo.getChildNodeValue("template_id");
        if (!TextUtils.isEmpty(templateId)) {
            extInfo.appendChild("templateDataId", DataModelUtils.buildTemplateDataId(extInfo.getChildNodeValue("template_id"), extInfo.getChildNodeValue("template_instance_id")));
        }
        return extInfo;
    }
}
