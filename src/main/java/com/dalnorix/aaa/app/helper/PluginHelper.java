/*
 * Opens a XUL plugin described by a data node, downloading its zip package first when needed.
 * openPlugin copies the name, URL and id into currentPlugin and looks up a persistent cache entry
 * keyed by the id. If the URL matches and the cached file exists, the plugin opens at once;
 * otherwise any stale entry and file are removed and downLoadPlugin starts a FileDownloader. The
 * downloader reports back through mHandler on the main looper, and its finish message calls
 * dealOpenPlugin with the path chosen when the download started. behavior, param, currentPlugin
 * and the path fields are instance state shared across that asynchronous round trip, so a second
 * openPlugin call before a download finishes overwrites them.
 */
package com.dalnorix.aaa.app.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.AppBaseXulPlugin;
import com.dalnorix.aaa.app.behavior.BaseBehavior;
import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.utils.FileDownloader;
import com.dalnorix.aaa.app.utils.FileTools;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.plugin.XulPlugin;
import com.dalnorix.xulapp.plugin.XulPluginManager;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.File;

public class PluginHelper {
    private static final String TAG = "PluginHelper";
    private static final String PLUGIN = "plugin";
    private static final String PLUGIN_NAME = "name";
    private static final String PLUGIN_URL = "url";
    private static final String PLUGIN_ID = "id";
    private static final String PLUGIN_FILE = "file";
    private XulUiBehavior behavior;
    private XulDataNode currentPlugin;
    private XulDataNode param;
    private File downloadFile;
    private String fileName;
    private String fileDir;
    private String currentFilePath;
    /**
     * Runs on the main thread so download callbacks can touch the loading view and open the
     * plugin; only the finished and error messages act, the others just log.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FileDownloader.MSG_STARTING:
                    XulLog.d(TAG, "FileDownloader.MSG_STARTING");
                    break;
                case FileDownloader.MSG_RECIVING:
                    XulLog.d(TAG, "FileDownloader.MSG_RECIVING");
                    break;
                case FileDownloader.MSG_FINISHED:
                    // currentFilePath was set in downLoadPlugin before the download began, so this
                    // opens the file that was just written.
                    dealOpenPlugin(currentFilePath);
                    XulLog.d(TAG, "FileDownloader.MSG_FINISHED");

                    break;
                case FileDownloader.MSG_ERROR:
                    XulLog.d(TAG, "FileDownloader.MSG_ERROR");
                    if (behavior != null && behavior instanceof BaseBehavior) {
                        ((BaseBehavior) behavior).dismissLoadingView();
                    }
                    // Removes the partially written zip left behind by the failed download.
                    FileTools.deleteFolder(downloadFile.getPath());

                    break;
                default:
                    break;
            }
        }
    };

    public PluginHelper() {
        // The trailing separator lets downLoadPlugin append a file name directly to this private
        // plugin directory.
        fileDir = App.getAppInstance().getDir(PLUGIN, Context.MODE_PRIVATE).getAbsolutePath() + File.separator;
    }

    public void openPlugin(XulUiBehavior behavior, XulDataNode node) {
        if (node != null) {
            this.behavior = behavior;
            // The clone is kept in param and handed to the plugin's openPlugin once the package is
            // ready, possibly after an asynchronous download.
            param = node.makeClone();
            String name = param.getChildNodeValue("ui_plugin_name");
            String url = param.getChildNodeValue("ui_plugin_package_url");
            String id = param.getChildNodeValue("ui_plugin_id");
            // Without an id there is no cache key and without a URL nothing to fetch, so the
            // request is dropped with no callback; an empty name is allowed.
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(url)) {
                return;
            }
            currentPlugin = XulDataNode.obtainDataNode(PLUGIN);
            currentPlugin.appendChild(PLUGIN_NAME, name);
            currentPlugin.appendChild(PLUGIN_URL, url);
            currentPlugin.appendChild(PLUGIN_ID, id);
            String cacheKey = getPluginKey(currentPlugin);
            XulDataNode pluginInCache = ProviderCacheManager.loadPersistentXulDataNode(cacheKey);
            // A cache entry exists only once a package has been opened; a different URL for the
            // same id replaces the old entry and file.
            if (pluginInCache == null) {
                downLoadPlugin();
            } else if (!equals_plugin(pluginInCache, currentPlugin)) {
                deletePlugin(pluginInCache);
                downLoadPlugin();
            } else {
                // The file path was stored in the cached node by dealOpenPlugin; if that file is
                // gone, the package is fetched again.
                String filePath = pluginInCache.getChildNodeValue(PLUGIN_FILE);
                File pluginFile = new File(filePath);
                if (!pluginFile.exists()) {
                    downLoadPlugin();
                } else if (pluginFile.exists()) {
                    dealOpenPlugin(filePath);
                } else {
                    downLoadPlugin();
                }
            }
        }
    }

    private void deletePlugin(XulDataNode pluginInCache) {
        if (pluginInCache != null) {
            // The cache entry is removed before the file, so even if deleting the file fails, the
            // next open will not reuse the stale entry.
            ProviderCacheManager.removePersistentCache(getPluginKey(pluginInCache));
            String path = pluginInCache.getChildNodeValue(PLUGIN_FILE);
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                try {
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The key depends only on the id, for example id 42 gives plugin_42, so each plugin has one
     * cache slot whatever its URL.
     */
    private String getPluginKey(XulDataNode l_plugin) {
        String id = l_plugin.getChildNodeValue(PLUGIN_ID);
        return "plugin_" + id;
    }

    /**
     * Two nodes match only when both URLs are non-empty and identical; names and ids are not
     * compared, and a null or empty URL never matches.
     */
    private boolean equals_plugin(XulDataNode l_plugin, XulDataNode r_plugin) {
        boolean rtn = false;
        if (l_plugin != null && r_plugin != null) {
            String l_url = l_plugin.getChildNodeValue(PLUGIN_URL);
            String r_url = r_plugin.getChildNodeValue(PLUGIN_URL);
            if (!TextUtils.isEmpty(l_url) && !TextUtils.isEmpty(r_url) && l_url.equals(r_url)) {
                rtn = true;
            }
        }
        return rtn;
    }

    private void downLoadPlugin() {
        String url = currentPlugin.getChildNodeValue(PLUGIN_URL);
        // Naming the file by the MD5 of the URL maps the same URL to the same path, so an earlier
        // copy is deleted and an empty file recreated before the download.
        fileName = XulUtils.calMD5(url) + ".zip";
        currentFilePath = fileDir + fileName;
        try {
            downloadFile = new File(currentFilePath);
            if (downloadFile.exists()) {
                downloadFile.delete();
            }
            downloadFile.createNewFile();
            // Passing false for ownerOnly grants read access to everyone, not just this app.
            downloadFile.setReadable(true, false);
            FileDownloader fileDownloader = new FileDownloader(mHandler);
            if (behavior != null && behavior instanceof BaseBehavior) {
                ((BaseBehavior) behavior).showLoadingView();
            }
            // The loading view shown above stays up until mHandler gets the finish or error
            // message; an exception while preparing the file is only printed.
            fileDownloader.start(url, downloadFile, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The loading view is dismissed first, even when the method returns early for an empty or
     * missing path.
     */
    private void dealOpenPlugin(String filePath) {
        if (behavior != null && behavior instanceof BaseBehavior) {
            ((BaseBehavior) behavior).dismissLoadingView();
        }
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        File pluginFile = new File(filePath);
        if (pluginFile == null || !pluginFile.exists()) {
            return;
        }
        // Storing the path with the node is what lets openPlugin skip the download on the next
        // call.
        currentPlugin.appendChild(PLUGIN_FILE, filePath);
        ProviderCacheManager.savePersistentObject(getPluginKey(currentPlugin), currentPlugin);
        // An already loaded plugin for this file is reused; only AppBaseXulPlugin instances
        // receive param, others are loaded but not opened.
        XulPlugin xulPlugin = XulPluginManager.findPluginByPath(pluginFile);
        if (xulPlugin == null) {
            xulPlugin = XulPluginManager.loadPlugin(pluginFile);
        }
        if (xulPlugin != null && xulPlugin instanceof AppBaseXulPlugin) {
            ((AppBaseXulPlugin) xulPlugin).openPlugin(param);
        }
    }
}
