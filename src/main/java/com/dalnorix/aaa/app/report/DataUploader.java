/*
 * Uploads cached report records in batches. The constructor looks up the report cache domain and
 * schedules uploadData on a single background thread every minute, after a one-minute initial
 * delay. Each run snapshots up to 100 cached entries into a JSON array and posts it with the
 * n602_a_1 task. On HTTP 200 those entries are removed from the cache, and if the batch was full
 * the next batch is sent at once.
 */
package com.dalnorix.aaa.app.report;

import android.text.TextUtils;

import com.dalnorix.aaa.app.CommonCacheId;
import com.dalnorix.aaa.app.ottapi.OttApi;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.cache.XulCacheModel;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataUploader {
    private static final String TAG = DataUploader.class.getSimpleName();

    /**
     * Caps how many cached records go into one POST body.
     */
    private static final int MAX_REPORT_COUNT_ONCE = 100;
    private static final int UPLOAD_INTERVAL = 1 * 60 * 1000; //每分钟检查一次缓存,有多少上报多少
    private final ScheduledExecutorService uploaderService = Executors.newSingleThreadScheduledExecutor();

    private XulCacheDomain cacheDomain;

    public DataUploader() {
        XulLog.d(TAG, "onCreate DataUploader");
        // The domain must already exist; DataReportService builds it before constructing this
        // class.
        cacheDomain = XulCacheCenter.getCacheDomain(CommonCacheId.CACHE_ID_REPORT_DATA);
        uploaderService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                uploadData();
            }
        }, UPLOAD_INTERVAL, UPLOAD_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private void uploadData() {
        // A copy is taken so that the indexes used later in the response handler still refer to
        // the same entries while the domain changes.
        final ArrayList<XulCacheModel> cacheList = new ArrayList<>(cacheDomain.getAllCaches());
        if (cacheList == null || cacheList.isEmpty()) {
            return;
        }
        XulLog.d(TAG, "uploadData cache count=", cacheList.size());
        final JSONArray reportJsonArray = new JSONArray();
        // Example: with 250 cached entries, 100 are sent now, 100 in the follow-up and 50 in a
        // third call, which ends the chain because 50 is below the cap.
        final int upload_count = Math.min(cacheList.size(), MAX_REPORT_COUNT_ONCE);
        for (int i = 0; i < upload_count; i++) {
            final JSONObject reportData = cacheDomain.getAsJSONObject(cacheList.get(i));
            reportJsonArray.put(reportData);
            XulLog.d(TAG, "Report Data, data=", reportData);
        }
        XulLog.d(TAG, "uploadData count=", upload_count);
        OttApi.ApiInfo apiInfo = OttApi.getApiInfo("n602_a_1");
        // When no host is configured, the whole cache is cleared and unsent records are dropped
        // instead of being kept for a later run.
        if (apiInfo == null || TextUtils.isEmpty(apiInfo.host)) {
            XulLog.e(TAG, "n602_a_1 host is null");
            cacheDomain.clear();
            return;
        }
        XulHttpStack.newTask("n602_a_1").setBody(reportJsonArray.toString().getBytes()).post(new XulHttpStack.XulHttpResponseHandler() {
            @Override
            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                XulLog.d(TAG, "uploadData response", response);
                // On any other code the entries stay cached and are retried on the next scheduled
                // run.
                if (response.code == 200) {
                    for (int i = 0; i < upload_count; i++) {
                        cacheDomain.remove(cacheList.get(i));
                    }
                    // A full batch suggests more may be waiting. If exactly 100 existed, the
                    // follow-up finds the cache empty and returns.
                    if (upload_count == MAX_REPORT_COUNT_ONCE) {
                        uploadData();
                    }
                }
                return 0;
            }
        });
    }
}
