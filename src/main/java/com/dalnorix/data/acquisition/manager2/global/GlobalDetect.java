/*
 * Links this app to shared global state exposed by a content provider with authority
 * com.dalnorix.GDProvider. The constructor first probes the provider and the global_detect
 * manifest flag, registering an observer when both hold, then checks whether this app itself
 * declares that provider. getGlobalData and getStringFromGlobal read the provider's first row,
 * setData2Global updates it, and each remote change is re-read on a worker thread and stored in
 * the Dispatcher's data share center.
 */
package com.dalnorix.data.acquisition.manager2.global;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.dalnorix.data.acquisition.beanInternal.GlobalDetect_SDKPrivate;
import com.dalnorix.data.acquisition.dispather.Dispatcher;
import com.dalnorix.data.acquisition.manager2.ThreadManager;
import com.dalnorix.data.acquisition.utils.ContextUtil;
import com.dalnorix.data.acquisition.utils.Log;
import com.dalnorix.data.acquisition.utils.Timer;

public class GlobalDetect{
    /**
     * detect and launcher hold their initializer value false until these checks set them, because
     * field initializers run before the constructor body.
     */
    public GlobalDetect() {
        checkGlobalDetect();
        checkLauncher();
        Log.d("-GLOBAL","detect "+detect);
        Log.d("-GLOBAL","launcher "+launcher);
    }

    /**
     * Asks the package manager for this app's own declared providers; launcher turns true only
     * when one has the GDProvider authority, and stays false when providers is null or empty.
     */
    private void checkLauncher() {
        try {
            PackageInfo packageInfo = ContextUtil.getContext().getPackageManager()
                    .getPackageInfo(ContextUtil.getContext().getPackageName(), PackageManager.GET_PROVIDERS);
            ProviderInfo[] providerInfos = packageInfo.providers;
            if (providerInfos!=null && providerInfos.length>0){
                for (int i = 0; i < providerInfos.length; i++) {
                    ProviderInfo providerInfo = providerInfos[i];
                    if (providerInfo==null){
                        continue;
                    }
                    if (TextUtils.equals(providerInfo.authority,"com.dalnorix.GDProvider")){
                        launcher = true;
                        return;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            launcher = false;
        }
    }

    boolean detect = false;
    boolean launcher = false;



    /**
     * A non-null cursor shows the provider is reachable; only then is the global_detect meta-data
     * flag read, where a missing key gives false and any exception, such as a null metaData
     * bundle, also leaves detect false.
     */
    private void checkGlobalDetect() {
        try {
            final Uri uri = Uri.parse("content://com.dalnorix.GDProvider/global");
            ContentResolver cResolver = ContextUtil.getContext().getContentResolver();
            Cursor cursor = cResolver.query(uri, null, null, null, null);
            if (cursor != null) {
                ApplicationInfo applicationInfo = ContextUtil.getContext().getPackageManager()
                        .getApplicationInfo(ContextUtil.getContext().getPackageName(), PackageManager.GET_META_DATA);
                Bundle mateData = applicationInfo.metaData;
                detect = mateData.getBoolean("global_detect");
                if (detect) {
                    if (contentObserver == null) {
                        contentObserver = new GDObserver(null);
                    }
                    // notifyForDescendants is false, so only changes to the exact global URI are
                    // observed; the observer is created once and reused.
                    cResolver.registerContentObserver(uri, false, contentObserver);
                }
                cursor.close();
            }
        }catch (Exception e){
            detect = false;
        }
    }
    public boolean globalDetect() {
        return detect;
    }

    public boolean isLauncher() {
        return launcher;
    }

    /**
     * Returns the named column of the first row, or an empty string when the provider is
     * unreachable or has no rows; key must be a column of that row.
     */
    public String getStringFromGlobal(String key) {
        String result = "";

        final Uri uri = Uri.parse("content://com.dalnorix.GDProvider/global");
        ContentResolver cResolver = ContextUtil.getContext().getContentResolver();
        //查询数据
        Cursor cursor = cResolver.query(uri, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();  //将记录指针移动到首位
            if (cursor.getCount() > 0) {   //读取首条记录的数据
                result = cursor.getString(cursor.getColumnIndex(key));
                Log.e("-BASEINFO", result);
            }
            cursor.close();

        }
        return result;
    }

    public GlobalDetect_SDKPrivate getGlobalData() {
        GlobalDetect_SDKPrivate result = null;

        Uri uri = Uri.parse("content://com.dalnorix.GDProvider/global");
        ContentResolver cResolver = ContextUtil.getContext().getContentResolver();
        //查询数据
        Cursor cursor = cResolver.query(uri, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            // The loop breaks after one pass, so only the first row is ever read.
            for (int i = 0; i < cursor.getCount(); i++) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String user_id = cursor.getString(cursor.getColumnIndex("user_id"));
                String session_id = cursor.getString(cursor.getColumnIndex("session_id"));
                long last_action_time = cursor.getLong(cursor.getColumnIndex("last_action_time"));
                String main_apk_version = cursor.getString(cursor.getColumnIndex("main_apk_version"));
                String page_sid = cursor.getString(cursor.getColumnIndex("page_sid"));
                String page_id = cursor.getString(cursor.getColumnIndex("page_id"));
                String event_source = cursor.getString(cursor.getColumnIndex("event_source"));

                result = new GlobalDetect_SDKPrivate(id, user_id, session_id, last_action_time, main_apk_version, page_sid, page_id, event_source);
                break;
            }
            cursor.close();
        }

        // Falls back to a default-constructed bean so callers never receive null.
        if(result==null){
            result =new GlobalDetect_SDKPrivate();
        }
           return result;


    }

    public boolean setData2Global(GlobalDetect_SDKPrivate globalDetect) {
        Uri uri = Uri.parse("content://com.dalnorix.GDProvider/global");
        ContentResolver cResolver = ContextUtil.getContext().getContentResolver();
        ContentValues contentValues = new ContentValues();
        // globalDetect must not be null; its index is written as the id column.
        contentValues.put("id", globalDetect.getIndex());
        contentValues.put("user_id", globalDetect.getUser_id());
        contentValues.put("session_id", globalDetect.getSession_id());
        contentValues.put("last_action_time", globalDetect.getLast_action_time());
        contentValues.put("main_apk_version", globalDetect.getMain_apk_version());
        contentValues.put("page_sid", globalDetect.getPage_sid());
        contentValues.put("page_id", globalDetect.getPage_id());
        contentValues.put("event_source", globalDetect.getEvent_source());
        // Returns true when the provider reports at least one row changed; no row is inserted when
        // none exist.
        int count = cResolver.update(uri, contentValues, null, null);
        return count > 0;
    }

    ContentObserver contentObserver;

    class GDObserver extends ContentObserver {

        /**
         * Creates a content observer.
         *
         * @param handler The handler to run {@link #onChange} on, or null if none.
         */
        public GDObserver(Handler handler) {
            // With a null handler the notification is delivered on whichever thread dispatches it
            // rather than through a looper.
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            Timer.start();
            // Notifications flagged as selfChange are skipped; only others trigger a reload.
            if (!selfChange){
                onRemoteContentChange();
            }
            Timer.end("onChange");
        }
    }

    void onRemoteContentChange() {
        // The provider query runs on the ThreadManager executor so the notifying thread is not
        // held by the read.
        ThreadManager.getInstance().executor(new Runnable() {
            @Override
            public void run() {
                GlobalDetect_SDKPrivate globalBean = getGlobalData();
                Dispatcher.getInstance().getDataShareCenter().setGlobalDetect_sdkPrivate(globalBean);
            }
        });
    }
}
