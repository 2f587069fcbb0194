/*
 * Boots the application and adapts the XUL framework to it. onCreate runs a fixed startup sequence
 * (logging, configuration, error tables, screen size, reporting, analytics), hands over to the
 * framework's own startup, then loads language data and starts the periodic ticks. The framework
 * later calls back into onLoadXul, onRegisterXulBehaviors and the path, image, data and asset
 * hooks overridden here. Those hooks rewrite special schemes (scale:, effect prefixes, the skin
 * background, plugin and language paths) before anything is fetched or decoded. Language strings
 * live in static queryable data built by initLangSetting, and the skin path persists in a private
 * SharedPreferences file.
 */
package com.dalnorix.aaa.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;

import com.dalnorix.aaa.app.bigData.BigDataCollector;
import com.dalnorix.aaa.app.bigData.PostFactory;
import com.dalnorix.aaa.app.config.AppConfigManager;
import com.dalnorix.aaa.app.config.AppFunction;
import com.dalnorix.aaa.app.config.AppVersion;
import com.dalnorix.aaa.app.exception.ApplicationException;
import com.dalnorix.aaa.app.helper.AppListHelper;
import com.dalnorix.aaa.app.logger.LoggerHelper;
import com.dalnorix.aaa.app.ottapi.MangoUrlTransformer;
import com.dalnorix.aaa.app.ottapi.OttApiCache;
import com.dalnorix.aaa.app.ottapi.OttApiRequestCompensator;
import com.dalnorix.aaa.app.ottapi.OttFakeData;
import com.dalnorix.aaa.app.ottapi.OttUrlCodec;
import com.dalnorix.aaa.app.prefetch.SmartDataPrefetch;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.aaa.app.receiver.NetChangeReceiver;
import com.dalnorix.aaa.app.report.DataReportService;
import com.dalnorix.aaa.app.thirdprovider.LoginObserver;
import com.dalnorix.aaa.app.utils.AppStringHelper;
import com.dalnorix.aaa.app.utils.BigDataUtils;
import com.dalnorix.aaa.app.utils.BitmapEditor;
import com.dalnorix.perfomance.XulPageCheckTool;
import com.dalnorix.selfcheck.SelfCheckHelper;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulQueryableData;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.debug.IXulDebugCommandHandler;
import com.dalnorix.xulapp.debug.XulDebugServer;
import com.dalnorix.xulapp.http.XulHttpClientFilter;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpServer;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.http.XulHttpStatisticFilter;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.plugin.XulPluginManager;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulResPrefetchManager;
import com.dalnorix.xulapp.utils.XulSystemUtil;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class App extends XulApplication {

    public final static String TAG = App.class.getSimpleName();

    /**
     * Image URL prefixes: xulResolvePath strips them to find the real source, while
     * xulPreprocessImage checks the item's url for the same prefix and applies the matching effect
     * to the decoded bitmap.
     */
    public static final String EFFECT_BLUR = "effect:blur:";
    public static final String EFFECT_GRADIENT = "effect:gradient:";
    public static final String EFFECT_MIRROR = "effect:mirror:";

    /**
     * onLoadXul loads these layout files in this order, with the splash page first.
     */
    public static final String XUL_FIRST_PAGE = "xul_layouts/pages/xul_splash_page.xml";

    public static final String XUL_GLOBAL_BINDINGS = "xul_layouts/xul_global_bindings.xml";
    public static final String XUL_GLOBAL_SELECTORS = "xul_layouts/xul_global_selectors.xml";
    public static final String XUL_GLOBAL_COMPONENTS = "xul_layouts/widgets/xul_global_components.xml";
    public static final String XUL_GLOBAL_DIALOGS = "xul_layouts/widgets/xul_global_dialogs.xml";
    public static final String XUL_GLOBAL_TOAST = "xul_layouts/widgets/xul_global_toast.xml";

    /**
     * Logical screen size chosen by initScreenInfo during onCreate; both are 0 until then, so
     * operation() returns 0 if it is called earlier.
     */
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;

    /**
     * Reference height that operation() scales design lengths from.
     */
    private static float DESIGN_HEIGHT = 1080;
    private static float DESIGN_WIDTH = 1920;

    /**
     * Set at the very start of onCreate; -1 means onCreate has not run yet.
     */
    public static long appStartTime = -1;
    /**
     * Becomes true only after the framework's startup, language loading and the tick messages are
     * done, at the same point the registered listener is notified.
     */
    public static boolean isAppCreated = false;
    /**
     * Single listener slot that setAppInitListener overwrites; this class calls it only from
     * onCreate, so a listener set after creation is not notified here.
     */
    private static AppInitListener appInitListener;

    /**
     * Steps before super.onCreate prepare logging, configuration, error tables and screen size
     * ahead of the framework's own startup; language data is loaded afterwards through XulWorker,
     * and isAppCreated is set last so the listener sees a fully started app.
     */
    @Override
    public void onCreate() {
        XulTime.setTimeZoneOffset(8);
        appStartTime = XulTime.currentTimeMillis();
        // The exec-ottapi command handler registered in onRegisterXulBehaviors is served through
        // this debug server.
        XulDebugServer.startUp(55553);
        configLogUtil();
        initVersion();
        initErrorInfo();
        initScreenInfo();
        LoggerHelper.getInstance().initLogger(this, SplashActivity.class);
        startDataReportService();
        LoginObserver.init();
        AppStringHelper.init();
        BigDataCollector.getInstance();
        BigDataCollector.getInstance().registerBigDataPost(PostFactory.createDalnorixBigDataPost());
        super.onCreate();
        initLangSetting();
        XulPageCheckTool.enablePageCheck(true);
        startCommonMessage();
        isAppCreated = true;
        if (appInitListener != null) {
            appInitListener.onCreated();
        }
        // Posts the SDK-init event with an empty first argument and no extra data, after the init
        // listener has run.
        BigDataUtils.postEvent("", CommonMessage.COLLECT_ACTION_SDK_INIT, null);
        // Default XulWorker timeouts in milliseconds (10 s connect, 20 s read); they are assigned
        // after the framework's startup, so anything read from them earlier sees the previous
        // values.
        XulWorker.DEFAULT_CONNECT_TIMEOUT = 10000;
        XulWorker.DEFAULT_READ_TIMEOUT = 20000;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NET_CHANGE);
        registerReceiver(new NetChangeReceiver(), filter);
    }

    /**
     * Snaps the reported height to a standard size: heights 671 to 729 give 1280x720, 1001 to 1089
     * give 1920x1080, anything else keeps the raw metrics. For example, a device reporting
     * 1280x672 is treated as 1280x720; in the snapped cases the reported width is ignored.
     */
    private void initScreenInfo() {
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;

        if (height > 670 && height < 730) {
            SCREEN_WIDTH = 1280;
            SCREEN_HEIGHT = 720;
        } else if (height > 1000 && height < 1090) {
            SCREEN_WIDTH = 1920;
            SCREEN_HEIGHT = 1080;
        } else {
            SCREEN_WIDTH = width;
            SCREEN_HEIGHT = height;
        }
    }

    private void startCommonMessage() {
        // Sticky repeating ticks every 500 ms and 1000 ms; a repeat count of Integer.MAX_VALUE
        // keeps them running for the process's life in practice, and consumers pick them up by
        // tag.
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_UPDATE_HALF_SECOND).setInterval(500).setRepeat(Integer.MAX_VALUE).postSticky();
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_UPDATE_ONE_SECOND).setInterval(1000).setRepeat(Integer.MAX_VALUE).postSticky();
    }

    @Override
    protected void initCacheCenter() {
        // Tags the cache with the installed app version and AppVersion's type before building the
        // domain; the file size cap is 128 * 1024 * 1024 = 134217728 bytes.
        XulCacheCenter.setRevision(XulSystemUtil.getAppVersion(getAppContext()));
        XulCacheCenter.setVersion(AppVersion.getVersionType());
        _xulCacheDomain = XulCacheCenter.buildCacheDomain(0x1001)
                .setDomainFlags(262145)
                .setLifeTime(CACHE_LIFETIME).setMaxFileSize(128 * 1024 * 1024)
                .build();
    }

    /**
     * Builds ApplicationException's lookup tables; initLangSetting runs this again after the
     * language data is reloaded.
     */
    private static void initErrorInfo() {
        ApplicationException.initExceptionMap();
        ApplicationException.initExceptionTypeMap();
    }

    private void startDataReportService() {
        Intent intent = new Intent(getAppContext(), DataReportService.class);
        startService(intent);
    }

    /**
     * Turns on all logging at DEBUG level; it runs first in onCreate so the later startup steps
     * can log.
     */
    private void configLogUtil() {
        XulLog.setAllowLog(true);
        XulLog.setLogLevel(XulLog.LogType.DEBUG);
    }

    @Override
    public void onLoadXul() {
        xulLoadLayouts(XUL_FIRST_PAGE);
        xulLoadLayouts(XUL_GLOBAL_BINDINGS);
        xulLoadLayouts(XUL_GLOBAL_SELECTORS);
        xulLoadLayouts(XUL_GLOBAL_COMPONENTS);
        xulLoadLayouts(XUL_GLOBAL_DIALOGS);
        xulLoadLayouts(XUL_GLOBAL_TOAST);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/poster/poster_icon_small.png", 0, 0, -1);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/bkg/default.jpg", 0, 0, -1);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/twtv/logo.png", 0, 0, -1);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/user_center/recharge_focused.png", 0, 0, -1);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/user_center/recharge_normal.png", 0, 0, -1);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/tw_user_center/user_info_bg.png", 0, 0, -1);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/icons/failed.png", 0, 0, -1);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/mycards/poster_default.png", 0, 0, -1);
        XulResPrefetchManager.prefetchImage("@color:ff5c5b5b,40,40", 0, 0, -1);
        // The stored skin background is prefetched only when a path has been saved with
        // storeImagePath.
        if (!TextUtils.isEmpty(getCurrentSkinPath()))
            XulResPrefetchManager.prefetchImage(getCurrentSkinPath(), 0, 0, -1);
        SmartDataPrefetch.init();
    }

    /**
     * Builds the ordered filter chain for XulHttpStack. The client filter comes first, then the
     * URL transform and encryption filters when AppFunction enables them, then the fake-data,
     * cache and compensator filters, with statistics last. The array keeps the order in which the
     * filters were added.
     */
    private Class[] getXulHttpStackFilters() {
        ArrayList<Class> filters = new ArrayList<Class>();

        filters.add(XulHttpClientFilter.class);
        if (AppFunction.FUNCTION_ENABLE_TRANSFORM_URL) {
            filters.add(MangoUrlTransformer.class);
        }
        if (AppFunction.FUNCTION_ENABLE_URL_ENCRYPT) {
            filters.add(OttUrlCodec.class);
        }
        filters.add(OttFakeData.class);
        filters.add(OttApiCache.class);
        filters.add(OttApiRequestCompensator.class);
        filters.add(XulHttpStatisticFilter.class);

        return filters.toArray(new Class[filters.size()]);
    }

    /**
     * Filters are installed here, before any XulHttpStack task is created, including the tasks
     * made by the debug command below.
     */
    @Override
    public void onRegisterXulBehaviors() {
        super.onRegisterXulBehaviors();
        XulHttpStack.initFilters(getXulHttpStackFilters());
        XulDebugServer.registerCommandHandler(new IXulDebugCommandHandler() {
            @Override
            public XulHttpServer.XulHttpServerResponse execCommand(String url, XulHttpServer.XulHttpServerHandler serverHandler, XulHttpServer.XulHttpServerRequest request) {
                // Only paths under /api/exec-ottapi/ are handled; any other path returns null.
                if (!url.startsWith("/api/exec-ottapi/")) {
                    return null;
                }

                // 17 is the length of "/api/exec-ottapi/", so "/api/exec-ottapi/foo/bar" becomes
                // "foo/bar", which runs as a new task through the full filter chain.
                url = url.substring(17);
                XulHttpStack.XulHttpTask apiTask = XulHttpStack.newTask(url);
                // Every query parameter of the debug request is copied onto the task unchanged.
                if (null != request.queries) {
                    for (Map.Entry<String, String> entry : request.queries.entrySet()) {
                        apiTask.addQuery(entry.getKey(), entry.getValue());
                    }
                }

                // The response object is taken now and filled in later from the asynchronous
                // callback; execCommand returns PENDING_RESPONSE instead of a finished response.
                final XulHttpServer.XulHttpServerResponse dbgResponse = serverHandler.getResponse(request);
                apiTask.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        // Mirrors the API status and message, always labels the body text/xml and
                        // writes the body only when data is present; send() is reached on both
                        // paths.
                        dbgResponse.setStatus(response.code).setMessage(response.message)
                                .addHeader("Content-Type", "text/xml");
                        if (null != response.data) {
                            dbgResponse.writeStream(response.data);
                        }
                        dbgResponse.send();
                        return 0;
                    }
                });

                return XulDebugServer.PENDING_RESPONSE;
            }
        });
        // Auto-registration and UiManager setup run after the HTTP filters are installed.
        registerComponent();
        UiManager.initUiManager();
    }

    /**
     * Scans three subpackages of the app's own package. For package p, classes in p.behavior
     * assignable to XulUiBehavior, in p.provider to TestProvider and in p.render to XulViewRender
     * each get their register() called.
     */
    private void registerComponent() {
        String appPkgName = getPackageName();

        String behaviorPkgName = appPkgName + ".behavior";
        autoRegister(behaviorPkgName, XulUiBehavior.class);

        String providerPkgName = appPkgName + ".provider";
        autoRegister(providerPkgName, TestProvider.class);

        String renderPkgName = appPkgName + ".render";
        autoRegister(renderPkgName, XulViewRender.class);
    }

    /**
     * For each class name found in the package, loads the class and, when it is baseClass or a
     * subtype, invokes its public no-argument register() with the Class object as receiver, which
     * a static method ignores. A failure on one class (load error, no register, invocation error)
     * is swallowed, and the loop moves on to the next.
     */
    private void autoRegister(String pkgName, Class baseClass) {
        XulLog.d(TAG, "autoRegister ", pkgName);
        if (TextUtils.isEmpty(pkgName) || baseClass == null) {
            return;
        }

        Set<String> classList = XulSystemUtil.getClassInPackage(getAppContext(), pkgName);

        for (String className : classList) {
            try {
                Class curClass = Class.forName(className);
                if (baseClass.isAssignableFrom(curClass)) {
                    XulLog.d(TAG, "autoRegister ", className);
                    Method registerMethod = curClass.getMethod("register");
                    registerMethod.setAccessible(true);
                    registerMethod.invoke(curClass);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rewrites special paths before download; anything not matched below goes to the base
     * resolver.
     */
    @Override
    public String xulResolvePath(XulWorker.DownloadItem item, String path) {
        String s;
        if (path.startsWith("scale:") && item instanceof XulWorker.DrawableItem) {
            XulWorker.DrawableItem imgItem = (XulWorker.DrawableItem) item;
            s = path.substring(6);
            if (TextUtils.isEmpty(s)) {
                s = "";
            } else if (!s.startsWith("file:///.assets")) {
                int w = 0, h = 0;
                if (imgItem.target_width != 0 && imgItem.target_height != 0) {
                    w = imgItem.target_width;
                    h = imgItem.target_height;
                } else if (imgItem.width != 0 && imgItem.height != 0) {
                    w = imgItem.width;
                    h = imgItem.height;
                }
                if (w != 0 && h != 0) {
                    int i = s.lastIndexOf('/');
                    if (i > 0) {
                        s = String.format("%s/%dx%d/%s", s.substring(0, i), w, h, s.substring(i + 1));
                    }
                }
            }
        } else if (path.startsWith(EFFECT_BLUR)) {
            // Only the prefix is stripped here so the plain source gets downloaded; the effect
            // itself is applied in xulPreprocessImage.
            s = path.substring(EFFECT_BLUR.length());
        } else if (path.startsWith(EFFECT_GRADIENT)) {
            s = path.substring(EFFECT_GRADIENT.length());
        } else if (path.startsWith(EFFECT_MIRROR)) {
            s = path.substring(EFFECT_MIRROR.length());
        } else if ("file:///.app/skins/background".equals(path)) {
            if (!TextUtils.isEmpty(getCurrentSkinPath()))
                s = getCurrentSkinPath();
            else {
                storeImagePath("file:///.assets/images/bkg/default.jpg");
                s = "file:///.assets/images/bkg/default.jpg";
            }
        } else {
            s = super.xulResolvePath(item, path);
        }
        return s;
    }

    @Override
    public Bitmap xulPreprocessImage(XulWorker.DrawableItem drawableItem, Bitmap bitmap) {

        final Bitmap ret;
        if (drawableItem.url.startsWith(EFFECT_BLUR)) {
            // Blur scales the bitmap down to 1/8 in each dimension (1920x1080 becomes 240x135),
            // then blurs the raw ARGB pixels in place with parameter 2. The smaller bitmap is what
            // gets returned.
            int width = bitmap.getWidth() / 8;
            int height = bitmap.getHeight() / 8;
            ret = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();
            canvas.setBitmap(ret);
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), null);
            ByteBuffer buf = ByteBuffer.allocateDirect(ret.getByteCount());
            ret.copyPixelsToBuffer(buf);
            XulUtils.doBlurOnBuffer(buf, width, height, 2);
            ((Buffer) buf).rewind();
            ret.copyPixelsFromBuffer(buf);
        } else if (drawableItem.url.startsWith(EFFECT_GRADIENT)) {
            int width = bitmap.getWidth();
            // The crop keeps the full source width and takes a height matching the target aspect,
            // starting at the top. For example, a source 1000 wide with target 400x100 gives
            // height 250. A dark-to-transparent gradient is then applied, followed by a blur with
            // parameter 2.
            int height = (int) (drawableItem.target_height * 1f / drawableItem.target_width * width);
            ret = BitmapEditor.toBlur(BitmapEditor.toGradient(Bitmap.createBitmap(bitmap, 0, 0, width, height), 0xaa000000, 0x00000000), 2);
        } else if (drawableItem.url.startsWith(EFFECT_MIRROR)) {
            int width = bitmap.getWidth();
            // The mirror uses the same aspect crop on the inverted bitmap, then fades it from a
            // light translucent black to fully transparent.
            int height = (int) (drawableItem.target_height * 1f / drawableItem.target_width * width);
            ret = BitmapEditor.toGradient(Bitmap.createBitmap(BitmapEditor.toInvertedBitmap(bitmap), 0, 0, width, height), 0x40000000, 0x00000000);
        } else {
            ret = super.xulPreprocessImage(drawableItem, bitmap);
        }
        return ret;
    }

    @Override
    public InputStream xulGetAppData(String path) {

        // A path that starts with "packname" and is longer than that word returns the icon of the
        // package named after the last '/', so "packname/x.y" yields "x.y". Without a '/', the
        // whole path is used as the name.
        if(path.startsWith("packname")){
            int len = "packname".length();
            if(path.length() > len){
                String packageName = path.substring(path.lastIndexOf('/')+1);
                return AppListHelper.getInstance().getAppIcon(packageName);
            }
        }

        // The two virtual language files are served from assets for CURRENT_LANG rather than by
        // the base class.
        if ("language/default".equals(path)) {
            return getMultiLangData();
        } else if ("language/local_data".equals(path)) {
            return getMultiLangLocaleData();
        }
        return super.xulGetAppData(path);
    }

    /**
     * 获取一应用中多语言的数据
     *
     * @return
     */
    private InputStream getMultiLangData() {
        // Times the merge in replaceMultiLangData and logs the elapsed milliseconds under the
        // dsminfo tag.
        long beginTime = System.currentTimeMillis();
        InputStream inputStream = replaceMultiLangData();
        long endTime = System.currentTimeMillis();
        XulLog.d("dsminfo", "getMultiLangData--->" + (endTime - beginTime));
        return inputStream;
    }

    /**
     * 获取local_data的多语言数据
     *
     * @return
     */
    private InputStream getMultiLangLocaleData() {
        // Returns null when the asset cannot be opened; the IOException is only printed.
        InputStream stream = null;
        try {
            stream = getAssets().open("lang/" + CURRENT_LANG + "/local_data.xml");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stream;
    }

    /**
     * Folder name under assets/lang; initLangSetting resets it to zh_CN, and nothing in this class
     * sets any other value.
     */
    private static String CURRENT_LANG = "zh_CN";

    /**
     * Both are built by initLangSetting and stay null until then; while langQueryableData is null,
     * xulQueryLang returns the caller's default.
     */
    private static XulQueryableData langQueryableData;
    private static XulQueryableData versionLangQueryableData;

    /**
     * 清除缓存后重新加载多语言数据
     */
    public static void initLangSetting() {
        // Removes the permanent cache entries of the three virtual language files so the loads
        // below fetch fresh data rather than cached copies.
        CURRENT_LANG = "zh_CN";
        XulWorker.removeDrawableCachePermanently("file:///.app/language/default");
        XulWorker.removeDrawableCachePermanently("file:///.app/language/local_data");
        XulWorker.removeDrawableCachePermanently("file:///.app/language/version_default");
        InputStream is = XulWorker.loadData("file:///.app/language/default");
        langQueryableData = new XulQueryableData(is);
        InputStream versionIs = XulWorker.loadData("file:///.app/language/version_default");
        versionLangQueryableData = new XulQueryableData(versionIs);
        XulWorker.loadData("file:///.app/language/local_data");
        // The exception tables are rebuilt only after the language data is in place.
        initErrorInfo();
    }

    public static String getCurrentLang() {
        return CURRENT_LANG;
    }

    /**
     * Lookup order is the factory-specific override, then the shared language data, then defVal.
     * substring(5) removes "#lang" but keeps the slash, so "#lang/home/title" becomes
     * "/home/title". With factory inner name F, the override selector is "F/home/title".
     */
    public static String xulQueryLang(String selector, String defVal) {
        if (null == langQueryableData || TextUtils.isEmpty(selector)) {
            return defVal;
        }
        if (selector.startsWith("#lang/")) {
            selector = selector.substring(5);
        }
        String val = null;
        String factoryInnerName = AppConfigManager.instance().config(App.getAppContext()).getFactoryInnerName();
        if(!TextUtils.isEmpty(factoryInnerName) && null != versionLangQueryableData) {
            String versionSelector = factoryInnerName + selector;
            val = versionLangQueryableData.queryString(versionSelector);
        }
        if(val == null) {
            val = langQueryableData.queryString(selector);
        }
        return val != null ? val : defVal;
    }

    /**
     * Joins the parts into a "#lang/a/b" selector; an empty string is returned when nothing is
     * found.
     */
    public static String getLangString(String... selector) {
        return getLangStringWithDefault("", selector);
    }

    /**
     * A null or empty default becomes "", and no parts at all returns the default without a
     * lookup. For example, ("x", "home", "title") queries "#lang/home/title" and falls back to
     * "x".
     */
    public static String getLangStringWithDefault(String defaultValue, String... selector) {
        if (TextUtils.isEmpty(defaultValue)) {
            defaultValue = "";
        }
        if (selector == null || selector.length == 0) {
            return defaultValue;
        }
        StringBuffer sb = new StringBuffer("#lang");
        for (int i = 0; i < selector.length; i++) {
            sb.append("/").append(selector[i]);
        }
        return xulQueryLang(sb.toString(), defaultValue);
    }

    /**
     * Starts from lang/<CURRENT_LANG>/default.xml and, when a factory inner name is configured and
     * version_default.xml has a child node with that name, overwrites matching entries. For each
     * item and child under the factory node, the node with the same item and child names in the
     * default tree takes the override's value; overrides with no match are ignored. Returns null
     * when default.xml cannot be opened, and the untouched default stream when no override node
     * exists.
     */
    private InputStream replaceMultiLangData() {
        InputStream is = null;
        try {
            is = getAssets().open("lang/" + CURRENT_LANG + "/default.xml");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (is != null) {
            String factoryInnerName = AppConfigManager.instance().config(App.getAppContext()).getFactoryInnerName();
            if (!TextUtils.isEmpty(factoryInnerName)) {//如果存在多版本多语言文件夹，则使用对应的语言
                XulDataNode versionDataNode = null;
                try {
                    versionDataNode = XulDataNode.build(getAssets().open("lang/" + CURRENT_LANG + "/version_default.xml"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (versionDataNode != null) {
                    XulDataNode replaceDataNode = versionDataNode.getChildNode(factoryInnerName);
                    if (replaceDataNode != null) {//如果找到对应的语言
                        XulDataNode dataNode = null;
                        try {
                            dataNode = XulDataNode.build(is);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (dataNode != null) {
                            for (XulDataNode item = replaceDataNode.getFirstChild(); item != null; item = item.getNext()) {
                                String itemName = item.getName();
                                for (XulDataNode itemChild = item.getFirstChild(); itemChild != null; itemChild = itemChild.getNext()) {
                                    String childName = itemChild.getName();
                                    String childValue = itemChild.getValue();
                                    XulDataNode midItem = dataNode.getChildNode(itemName, childName);
                                    if (midItem != null) {
                                        midItem.setValue(childValue);
                                    }
                                }
                            }
                            try {
                                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                                XmlSerializer xmlSerializer = factory.newSerializer();
                                StringWriter stringWriter = new StringWriter();
                                xmlSerializer.setOutput(stringWriter);
                                // The document is declared utf-8 and standalone; getBytes() below
                                // uses the platform default charset, which on Android is UTF-8.
                                xmlSerializer.startDocument("utf-8", true);
                                XulDataNode.dumpXulDataNode(dataNode, xmlSerializer);
                                xmlSerializer.flush();
                                ByteArrayInputStream inputStream = new ByteArrayInputStream(stringWriter.getBuffer().toString().getBytes());
                                // The asset stream is closed only once the replacement stream
                                // exists; if serialization throws, is still refers to the asset
                                // stream.
                                is.close();
                                is = inputStream;
                            } catch (XmlPullParserException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return is;
    }

    private static final String ACTION_NET_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Loads the app configuration, whose result is not kept here, and points the self-check helper
     * at AppVersion's N1A URL.
     */
    private static void initVersion() {
        AppConfigManager.instance().config(App.getAppContext());
        SelfCheckHelper.getInstance().setEpgUrl(AppVersion.getN1AUrl());
        XulLog.i(TAG, "AppVersion.getReleaseType()=" + AppVersion.getReleaseType());
    }

    public static void storeImagePath(String imagePath) {
        // Saves the path under key "skinpath" in the private "bkgImgPath" file; commit writes
        // synchronously.
        SharedPreferences preferences = getAppContext().getSharedPreferences("bkgImgPath", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("skinpath", imagePath);
        editor.commit();
    }

    /**
     * Returns null when no skin path has been stored.
     */
    public static String getCurrentSkinPath() {
        SharedPreferences preferences = getAppContext().getSharedPreferences("bkgImgPath", Context.MODE_PRIVATE);
        String imagePath = preferences.getString("skinpath", null);
        return imagePath;
    }

    /**
     * Clears every key in the file, so the background path falls back to the default image in
     * xulResolvePath.
     */
    public static void clearImagePath() {
        SharedPreferences preferences = getAppContext().getSharedPreferences("bkgImgPath", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Scales a length from the 1080-high design to the logical screen height, rounding to nearest
     * for positive values. For example, 100 on a 720-high screen gives 720 * 100 / 1080 = 66.67,
     * which becomes 67.
     */
    public static int operation(float Original) {
        return (int) ((SCREEN_HEIGHT * (Original * 1f / (DESIGN_HEIGHT))) + 0.5f);
    }

    @Override
    public InputStream xulGetAssets(String path) {
        InputStream stream;
        if (path.startsWith("file:///.assets/plugin/")) {
            int i = path.indexOf('/', 23);
            CharSequence pluginName = path.subSequence(23, i);
            stream = XulPluginManager.loadPluginResource(pluginName, path.substring(16));

        } else if (path.startsWith("plugin/")) {
            int i = path.indexOf("/", 7);
            CharSequence pluginName = path.subSequence(7, i);
            stream = XulPluginManager.loadPluginResource(pluginName, path);

        } else {
            stream = super.xulGetAssets(path);
        }
        return stream;
    }

    /**
     * Called once from onCreate on the application's main thread, after startup has finished.
     */
    public static interface AppInitListener {
        void onCreated();
    }

    /**
     * Replaces any earlier listener; it must be set before onCreate reaches its notification step
     * to be called.
     */
    public static void setAppInitListener(AppInitListener appInitializer) {
        appInitListener = appInitializer;
    }
}
