package com.dalnorix.aaa.app.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.aaa.app.utils.FileDownloader;
import com.dalnorix.aaa.app.utils.FileTools;
import com.dalnorix.aaa.app.widget.CustomToast;
import com.dalnorix.aaa.app.widget.UpgradeDialog;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONObject;

public class UpgradeHelper implements UpgradeDialog.DownLoadingIface {
    private static final String TAG = UpgradeHelper.class.getSimpleName();
    private static final String APK_NAME = "aaa_tmp.apk";
    private static final int WHAT_AUTO_INSTALL_APK = 111;
    private static final UpgradeHelper instance = new UpgradeHelper();
    private static boolean nextUpdate = false;
    private static boolean isShowDialog = false;
    private Context mContext;
    private UpgradeDialog mUpgradeDialog;
    private boolean isDownloading = false;
    private FileDownloader fileDownloader;
    private File mDownloadFile;
    private static String downloadUrl = null;

    private UpgradeHelper() {
        String path = App.getAppContext()
                .getDir("upgrade", Context.MODE_PRIVATE)
                .getAbsolutePath()
                + File.separator
                + APK_NAME;

        mDownloadFile = new File(path);
    }

    public final static UpgradeHelper getInstance() {
        return instance;
    }

    public void startCheck(final Context context, final boolean isUserCheck) {
        if (isDownloading && fileDownloader != null && isUserCheck) {
            XulLog.i(TAG, "downloading,this is user check,interrupt before download ");
            fileDownloader.stop();
            fileDownloader = null;
            if (mUpgradeDialog != null) {
                mUpgradeDialog.setOnDismissListener(null);
                mUpgradeDialog.dismiss();
            }
            mUpgradeDialog = null;
            isShowDialog = false;
            isDownloading = false;
        } else if (isDownloading) {
            return;
        }
        if (context == null) {
            XulLog.e(TAG, "startCheck, context is null");
            return;
        }

        //删除下载文件
        if (mDownloadFile.exists()) {
            boolean delete = FileTools.deleteFolder(mDownloadFile.getPath());
            XulLog.d(TAG, "delete old file " + delete);
        }
        mContext = context;
        XulDataService ds = XulDataService.obtainDataService();
        ds.query(TestProvider.DP_UPGRADE).exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                String state = data.getChildNode("state").getValue();
                XulLog.i(TAG, "checkUpgrade,state= " + state);
                if ("0".equals(state)) {
                    doUpdate(data);
                } else if ("1".equals(state)) {
                    if (mDownloadFile.exists()) {
                        boolean delete = FileTools.deleteFolder(mDownloadFile.getPath());
                        XulLog.d(TAG, "check Update success, FileTools.deleteFolder=" + delete);
                    }
                    if (isUserCheck) {
                        CustomToast.showToast(App.getAppContext(), "已经是最新版本");
                    }
                }
                XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_CHECK_UPGRADE_COMPLETE).post();
            }

            @Override
            public void onError(XulDataService.Clause clause, int code) {
                XulLog.e(TAG, "check update error, code=" + code);
                XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_CHECK_UPGRADE_COMPLETE).post();
            }
        });
    }

    private void doUpdate(XulDataNode data) {
        XulLog.i(TAG, "---- nextUpdate ----> " + nextUpdate);
        String type = data.getChildNode("type").getValue();
        if ("force".equals(type) || !nextUpdate) {
            XulDataNode dataNode = ProviderCacheManager.loadPersistentXulDataNode("upgrade_info");
            if (dataNode == null) {
                dealUpdate(data);
            } else {
                dealUpdate(data);
            }
        }
    }

    private void dealUpdate(XulDataNode data) {
        downloadUrl = data.getChildNode("url").getValue();
        XulLog.d(TAG, "dealUpdate downloadUrl:" + downloadUrl);
        String url = ProviderCacheManager.loadPersistentString("upgrade_url");
        XulLog.d(TAG, "dealUpdate cacheUrl:" + url);
        try {
            if (TextUtils.equals(downloadUrl, url)) {
                XulLog.d(TAG, "downloadUrl equals url");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mUpgradeDialog = initDialog();
        mUpgradeDialog.refreshData(data);
        showUpgradeDialog();
        String type = data.getChildNode("type").getValue();
        if ("force".equals(type)) {
            mUpgradeDialog.setForceUpdate();
            nextUpdate = false;
        }

        mUpgradeDialog.setOkBtnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                nextUpdate = true;
                startDownload();
            }
        });
        mUpgradeDialog.setCancelBtnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                nextUpdate = true;
                ProviderCacheManager.persistentXulDataNode("upgrade_info", data.makeClone());
                if (mUpgradeDialog != null) {
                    mUpgradeDialog.dismiss();
                }
            }
        });
        mUpgradeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mUpgradeDialog = null;
                isShowDialog = false;
            }
        });
        if (!mDownloadFile.exists()) {
            fileDownloader = new FileDownloader(mHandler);
            try {
                mDownloadFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mDownloadFile.setReadable(true, false);
        } else {
            if (nextUpdate) {
            }
        }
    }

    public static boolean installApk(String path) {
        XulLog.d(TAG, "installApk, apk_path=" + path);
        return executeInstall(path);
    }

    private static boolean executeInstall(String path) {
        XulLog.d(TAG, "executeInstall");

        String cmd1 = "chmod 644 " + path + " \n";
        String cmd2 = "pm install -r " + path + " \n";
        return execWithSID(cmd1, cmd2);
    }

    private static boolean execWithSID(String... args) {
        Log.d(TAG, "args=" + args.length);
        Process process = null;
        BufferedReader is = null;
        BufferedReader es = null;
        DataOutputStream os = null;
        OutputStream out = null;
        boolean isSuccess = false;

        try {
            process = Runtime.getRuntime().exec("sh");
            out = process.getOutputStream();
            os = new DataOutputStream(out);
            is = new BufferedReader(new InputStreamReader(process.getInputStream()));
            es = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            for (int i = 0; i < args.length; i++) {
                XulLog.d(TAG, "arg:" + args[i]);
                os.writeBytes(args[i]);
            }
            os.flush();
            os.close();
            out.close();
            isSuccess = waitForProcess(process);
            String result = "";
            String err_result = "";
            while (is.ready()) {
                result = result + is.readLine() + "\n";
            }

            while (es.ready()) {
                err_result = err_result + es.readLine() + "\n";
            }

            is.close();
            es.close();
            Log.d(TAG, "execWithSID is:" + result);
            Log.d(TAG, "execWithSID es:" + err_result);
            Log.i(TAG, "execWithSID result:" + isSuccess);
        } catch (IOException e) {
            Log.e(TAG, "execWithSID failed!");
            e.printStackTrace();
        }
        return isSuccess;
    }

    private static boolean waitForProcess(Process p) {
        int returnCode = 0;
        boolean isSuccess = false;
        try {
            returnCode = p.waitFor();
            XulLog.d(TAG, "returnCode:" + returnCode);

            switch (returnCode) {
                case 0:
                    isSuccess = true;
                    break;
                default:
                    break;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    static int downloadState = -1;

    public static void downloadAndInstallApk(String url) {
        // a download is already running
        switch (downloadState) {
            case 1:
            case 4:
            case 5:
                return;
        }
        String apkName = XulUtils.calMD5(url) + ".apk";
        final String path =
                App.getAppContext()
                        .getDir("cp_apk", Context.MODE_PRIVATE)
                        .getAbsolutePath() + File.separator
                        + apkName;
        File file = new File(path);

        if (file.exists()) {//存在旧文件先删除
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        file.setReadable(true, false);


        FileDownloader fileDownloader = new FileDownloader(new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                downloadState = msg.what;
                switch (msg.what) {
                    case FileDownloader.MSG_STARTING:
                        XulLog.d(TAG, "FileDownloader.MSG_STARTING");
                        break;
                    case FileDownloader.MSG_RECIVING:
                        XulLog.d(TAG, "FileDownloader.MSG_RECIVING");
                        break;
                    case FileDownloader.MSG_ERROR:
                        XulLog.d(TAG, "FileDownloader.MSG_ERROR");
                        CustomToast.showToast(App.getAppContext(), "APK下载出错，请稍候再试");
                        FileTools.deleteFolder(path);
                        break;
                    case FileDownloader.MSG_FINISHED:
                        XulLog.d(TAG, "FileDownloader.MSG_FINISHED");
                        if (msg.obj != null) {
                            JSONObject jsonObject = (JSONObject) msg.obj;
                            final String path = jsonObject.optString("filePath");
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    installApk(path);
                                }
                            }).start();
                        }
                        break;
                }
            }
        });

        fileDownloader.start(url, file, true);
    }

    private void showUpgradeDialog() {
        if (!isShowDialog) {
            if (mUpgradeDialog == null) {
                mUpgradeDialog = initDialog();
            }
            mUpgradeDialog.show();
            isShowDialog = true;
        }
    }

    @Override
    public float getLoadingPercent() {
        return fileDownloader == null ? 0 : fileDownloader.getProgress();
    }

    @Override
    public void onRestartDownload() {
        if (fileDownloader != null) {
            fileDownloader.stop();
        }
        clearAndNewPath();
        startDownload();
    }

    private void clearAndNewPath() {
        if (mDownloadFile.getParentFile() != null) {
            FileTools.deleteFolder(mDownloadFile.getParentFile().getPath());
        }
        String path = App.getAppContext()
                .getDir("upgrade", Context.MODE_PRIVATE)
                .getAbsolutePath()
                + File.separator
                + APK_NAME;

        mDownloadFile = new File(path);
        //删除下载文件
        if (mDownloadFile.exists()) {
            boolean delete = FileTools.deleteFolder(mDownloadFile.getPath());
            XulLog.d(TAG, "delete old file" + delete);
        }
        try {
            mDownloadFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mDownloadFile.setReadable(true, false);
    }

    @Override
    public void startInstall() {
        mHandler.sendEmptyMessage(WHAT_AUTO_INSTALL_APK);
    }

    private void startDownload() {
        if (downloadUrl != null) {
            fileDownloader.start(downloadUrl, mDownloadFile, true);
        }
    }

    Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FileDownloader.MSG_STARTING:
                    XulLog.d(TAG, "FileDownloader.MSG_STARTING");
                    isDownloading = true;
                    if (mUpgradeDialog != null) {
                        mUpgradeDialog.setDownLoadStart();
                    }
                    break;
                case FileDownloader.MSG_RECIVING:
                    XulLog.d(TAG, "FileDownloader.MSG_RECIVING");

                    break;
                case FileDownloader.MSG_ERROR:
                    XulLog.d(TAG, "FileDownloader.MSG_ERROR");
                    FileTools.deleteFolder(mDownloadFile.getPath());
                    isDownloading = false;
                    if (mUpgradeDialog != null) {
                        mUpgradeDialog.setDownloadError();
                    }
                    break;
                case FileDownloader.MSG_FINISHED:
                    XulLog.d(TAG, "FileDownloader.MSG_FINISHED");
                    isDownloading = false;
                    if (mUpgradeDialog != null) {
                        mUpgradeDialog.setDownLoadFinish();
                    }
                    break;
                case WHAT_AUTO_INSTALL_APK:
                    if (mUpgradeDialog != null) {
                        mUpgradeDialog.dismiss();
                    }
                    nextUpdate = true;
                    final String path = mDownloadFile.getAbsolutePath();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (installApk(path)) {
                                XulLog.d(TAG, "install success:" + downloadUrl);
                                ProviderCacheManager.persistentString("upgrade_url", downloadUrl);
                            }
                        }
                    }).start();

                    break;
            }
        }
    };

    private UpgradeDialog initDialog() {
        String pageId = "page_upgrade_dialog";
        if (mUpgradeDialog == null) {
            mUpgradeDialog = new UpgradeDialog(mContext, pageId, this);
        }
        return mUpgradeDialog;
    }

    public void destroy() {
        if (fileDownloader != null) {
            if (isDownloading) {
                fileDownloader.stop();
                XulLog.i(TAG, "user close check upgrade,download file interrupt");
            }
            fileDownloader = null;
        }
        if (mUpgradeDialog != null && mUpgradeDialog.isShowing()) {
            mUpgradeDialog.dismiss();
        }
        mUpgradeDialog = null;
        isDownloading = false;
    }
}
