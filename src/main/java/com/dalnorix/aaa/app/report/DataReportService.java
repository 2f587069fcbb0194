/*
 * Android service that, on creation, builds the report-data cache domain. If the build succeeds,
 * it creates the collector and uploader and gives the domain to BaseDataNode. It offers no binding
 * and does no cleanup on destroy.
 */
package com.dalnorix.aaa.app.report;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dalnorix.aaa.app.CommonCacheId;
import com.dalnorix.aaa.app.report.datanode.BaseDataNode;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.utils.XulLog;

public class DataReportService extends Service {
    private static final String TAG = DataReportService.class.getSimpleName();

    private XulCacheDomain cacheDomain;
    private DataCollector dataCollector;
    private DataUploader dataUploader;

    @Override
    public void onCreate() {
        XulLog.d(TAG, "onCreate DataReportService");
        // The domain must be built here before DataUploader is constructed, because its
        // constructor looks the domain up by the same id through XulCacheCenter.getCacheDomain.
        cacheDomain = XulCacheCenter.buildCacheDomain(CommonCacheId.CACHE_ID_REPORT_DATA).setDomainFlags(0x60012).build();
        if (cacheDomain != null) {
            dataCollector = new DataCollector();
            dataUploader = new DataUploader();

            // BaseDataNode is handed the same domain only when the build succeeded; otherwise no
            // collector or uploader exists either.
            BaseDataNode.setCacheDomain(cacheDomain);
        } else {
            XulLog.d(TAG, "Create cacheDomain failed and cannot report data!");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service runs only when started.
        return null;
    }

    @Override
    public void onDestroy() {
        XulLog.d(TAG, "onDestroy DataReportService");
    }

}
