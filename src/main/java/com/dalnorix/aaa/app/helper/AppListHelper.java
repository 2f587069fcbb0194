/*
 * Keeps a process-wide list of launchable, non-system apps and turns it into XUL data nodes for
 * display. The single instance scans the package manager once when first requested; after that,
 * addApp and removeApp keep appInfos in step with later installs and removals and notify the
 * registered listeners. getAppList and parse(LauncherAppInfo) turn entries into item nodes whose
 * icon attribute names the package, and getAppIcon serves that package's icon as PNG bytes. Only
 * getInstance is synchronized.
 */
package com.dalnorix.aaa.app.helper;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.dalnorix.aaa.app.config.LauncherAppInfo;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.XulApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppListHelper {
    /**
     * Created lazily by getInstance; its constructor runs the package scan, so the first call pays
     * that cost.
     */
    private static AppListHelper appListHelper;
    /**
     * Package names checked by isFilter in both loadApplications and addApp; an entry here keeps
     * that package out of the list.
     */
    private List<String> filterList = new ArrayList<String>();
    /**
     * Current app entries in display order for getAppList; apps added later are placed at index 0.
     */
    private List<LauncherAppInfo> appInfos = new ArrayList<LauncherAppInfo>();
    /**
     * Notified in registration order; addListener keeps it free of null and duplicate entries.
     */
    private List<AppListHelperListener> listeners = new ArrayList<AppListHelperListener>();

    /**
     * Fills appInfos from a single scan, so the list is a snapshot taken at first use and changes
     * later only through addApp and removeApp.
     */
    private AppListHelper() {
        List<LauncherAppInfo> launcherAppInfos = loadApplications();
        appInfos.clear();
        appInfos.addAll(launcherAppInfos);
    }

    /**
     * Synchronized so two threads racing on the first call cannot both run the constructor and its
     * package scan.
     */
    public static final synchronized AppListHelper getInstance() {
        if (appListHelper == null) {
            appListHelper = new AppListHelper();
        }
        return appListHelper;
    }

    /**
     * Builds a fresh appList node on each call, with one item child per entry in appInfos order;
     * an empty list yields a node with no children.
     */
    public XulDataNode getAppList() {
        XulDataNode appList = XulDataNode.obtainDataNode("appList");
        for (int i = 0; i < appInfos.size(); i++) {
            appList.appendChild(parse(appInfos.get(i)));
        }
        return appList;
    }

    /**
     * Queries every activity answering MAIN with category LAUNCHER and sorts them by label. It
     * then keeps one entry per package after dropping home screens, filtered packages, system apps
     * and this app itself.
     */
    private List<LauncherAppInfo> loadApplications() {
        List<LauncherAppInfo> list = new ArrayList<LauncherAppInfo>();
        PackageManager manager = XulApplication.getAppContext().getPackageManager();
        Intent mainIntent = new Intent(
                Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);
        // A null or empty query result returns an empty list.
        if (apps != null && apps.size() != 0) {
            // sort the applications by label
            Collections.sort(apps, new ResolveInfo.DisplayNameComparator(manager));
            // create corresponding apps and items
            int count = apps.size();
            for (int i = 0; i < count; i++) {
                ResolveInfo info = apps.get(i);
                // The entry is built before the skip checks so its package name can be tested;
                // skipped entries are discarded.
                LauncherAppInfo application = parse(info.activityInfo.applicationInfo);
                if (info.filter != null) {
                    // Activities that also declare the HOME category are home screens, not apps to
                    // list.
                    if (info.filter.hasCategory(Intent.CATEGORY_HOME)) {
                        continue;
                    }
                }
                if (isFilter(application.getPackageName())) {
                    continue;
                }
                // Bitwise test of the system flag: an app whose flags include FLAG_SYSTEM is
                // skipped even if it has a launcher activity.
                if(((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)//存在于系统的activity不向桌面添加
                        //过滤掉自身
                        ||application.getPackageName().equals(XulApplication.getAppContext().getPackageName())){
                    continue;
                }
                // An app with several launcher activities appears once per activity in the query;
                // only the first one in label order is kept.
                if (containsPackage(list, application.getPackageName())) {
                    continue;
                }
                // This one package is retitled and inserted at index 0, so it heads the list
                // whatever the label sort says; every other app keeps its sorted position.
                if ("com.dalnorix.jiushi.fileexplorer".equals(application.getPackageName())) {
                    application.setTitle("本地播放");
                    //本地播放放置首位
                    list.add(0, application);
                } else {
                    list.add(application);
                }
            }
        }
        return list;
    }

    private boolean isFilter(String packageName){
        return filterList.contains(packageName);
    }

    /**
     * Linear scan by package name; with n entries already kept, each check costs up to n
     * comparisons.
     */
    private boolean containsPackage(List<LauncherAppInfo> list, String packageName) {
        for (LauncherAppInfo appInfo : list) {
            if (packageName.equals(appInfo.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the cached entry by exact package name and returns its icon as an in-memory PNG
     * stream. Returns null when the name is null, empty or not in appInfos.
     */
    public InputStream getAppIcon(String packageName) {
        ByteArrayInputStream stream=null;
        if (!TextUtils.isEmpty(packageName)) {
            LauncherAppInfo app = null;
            for (LauncherAppInfo appInfo : appInfos) {
                if (packageName.equals(appInfo.getPackageName())) {
                    app = appInfo;
                    break;
                }
            }
            if (app != null) {
                Drawable drawable = app.getIcon();
                Bitmap bitmap;
                // A BitmapDrawable already holds pixels. Any other drawable is drawn onto a new
                // ARGB bitmap sized to its intrinsic width and height, so a 96 by 96 vector icon
                // becomes a 96 by 96 bitmap.
                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable bd = (BitmapDrawable) drawable;
                    bitmap = bd.getBitmap();
                } else {
                    bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                            Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    // Bounds must be set before draw, or the drawable would paint into whatever
                    // bounds it had before.
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG,100,baos);
                stream=new ByteArrayInputStream(baos.toByteArray());
            }
        }
        return stream;
    }

    /**
     * Does nothing when the package is already listed. Otherwise it queries only that package's
     * launcher activities, adds each accepted one to the front of appInfos and tells every
     * listener.
     */
    public void addApp(String packageName){
        LauncherAppInfo app = null;
        for (LauncherAppInfo appInfo : appInfos) {
            if (packageName.equals(appInfo.getPackageName())) {
                app = appInfo;
                break;
            }
        }
        if (app == null) {
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveIntent.setPackage(packageName);
            final PackageManager pm =  XulApplication.getAppContext().getPackageManager();
            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(resolveIntent, 0);
            if (resolveInfoList != null && !resolveInfoList.isEmpty()) {
                for (ResolveInfo resolveinfo : resolveInfoList) {
                    if (resolveinfo != null) {
                        LauncherAppInfo application = parse(resolveinfo.activityInfo.applicationInfo);
                        if (resolveinfo.filter != null) {
                            if (resolveinfo.filter.hasCategory(Intent.CATEGORY_HOME)) {
                                // Unlike loadApplications, a home-screen, filtered or system
                                // activity ends the whole call instead of skipping one entry, so
                                // later activities of that package are not examined.
                                return;
                            }
                        }
                        if (isFilter(application.getPackageName())) {
                            return;
                        }
                        if((resolveinfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM){//存在于系统的activity不向桌面添加
                            return;
                        }
                        //过滤掉自身
                        if (application.getPackageName().equals(XulApplication.getAppContext().getPackageName())) {
                            // This app's own package is skipped per activity, and the loop goes
                            // on.
                            continue;
                        }
                        if ("com.dalnorix.jiushi.fileexplorer".equals(application.getPackageName())) {
                            application.setTitle("本地播放");
                        }
                        // Index 0 places a newly installed app first in getAppList output.
                        appInfos.add(0,application);
                        for (AppListHelperListener listener : listeners) {
                            listener.onAddApp(application);
                        }
                    }
                }
            }
        }

    }

    /**
     * Copies label, flags, icon and package name from the package manager into a new entry.
     */
    private LauncherAppInfo parse(ApplicationInfo info) {
        PackageManager packageManager = XulApplication.getAppContext().getPackageManager();
        LauncherAppInfo application = new LauncherAppInfo();
        application.setTitle(packageManager.getApplicationLabel(info));
        try {
            // The launch component is set only when both names are non-empty. Any exception while
            // building it is printed, and the entry is still returned without an activity.
            if (!TextUtils.isEmpty(info.packageName) && !TextUtils.isEmpty(info.className)) {
                application.setActivity(new ComponentName(info.packageName, info.className), Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        application.setFlags(info.flags);
        application.setIcon(packageManager.getApplicationIcon(info));
        application.setPackageName(info.packageName);
        return application;
    }

    /**
     * The icon attribute is a URI ending in the package name, the same key getAppIcon looks up by;
     * the action child carries the act name and the package to open.
     */
    public XulDataNode parse(LauncherAppInfo appInfo) {
        XulDataNode itemNode = XulDataNode.obtainDataNode("item");
        String appPackageName = appInfo.getPackageName();
        itemNode.setAttribute("icon", "file:///.app/packname/" + appPackageName);
        itemNode.setAttribute("name", (String) appInfo.getTitle());
        itemNode.setAttribute("package_name", appInfo.getPackageName());
        XulDataNode action = itemNode.appendChild("action");
        action.appendChild("act", "m_open_third_app");
        XulDataNode extInfo = action.appendChild("ext_info");
        extInfo.appendChild("third_app_package_name", appPackageName);
        return itemNode;
    }

    /**
     * Removes the first entry with this package name and notifies listeners; unknown, null or
     * empty names change nothing and notify no one.
     */
    public void removeApp(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            LauncherAppInfo app = null;
            for (LauncherAppInfo appInfo : appInfos) {
                if (packageName.equals(appInfo.getPackageName())) {
                    app = appInfo;
                    break;
                }
            }
            if (app != null) {
                appInfos.remove(app);
                for (AppListHelperListener listener : listeners) {
                    listener.onRemoveApp(app);
                }
            }
        }
    }

    /**
     * Null and already-registered listeners are ignored, so each listener gets one call per event.
     */
    public void addListener(AppListHelperListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AppListHelperListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Callbacks run synchronously on the thread that called addApp or removeApp and receive the
     * entry that was added or removed.
     */
    public interface AppListHelperListener {
        void onAddApp(LauncherAppInfo appInfo);

        void onRemoveApp(LauncherAppInfo appInfo);
    }
}
