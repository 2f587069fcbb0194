/*
 * Reads the app's XML configuration into one static ConfigData that AppConfigManager and
 * AppVersion then read. initData takes release and version values from the config element and
 * identity values from the factory element. It then scans the factory element's children for
 * function options. Any exception ends parsing silently: fields set so far stay in place and the
 * rest keep their earlier values.
 */
package com.dalnorix.aaa.app.config;

import android.content.res.AssetManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.utils.XmlConfigUtils;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

class XmlConfig {
    private final static String TAG = XmlConfig.class.getSimpleName();

    /**
     * Static, so every XmlConfig instance fills and exposes the same object.
     */
    public static ConfigData configData = new ConfigData();

    public XmlConfig() {
    }

    public void initData() {

        try {
            if (XmlConfigUtils.isExtCfgExists()) {
                // Only shows a notice; reading continues either way.
                Toast.makeText(App.getAppContext(), "配置文件已修改！", Toast.LENGTH_LONG).show();
            }
            XulDataNode root = XmlConfigUtils.readConfig();
            // Without a document, ConfigData keeps its previous values and the change listener
            // below is not registered.
            if (root == null) {
                return;
            }
            XulDataNode cfgNode = root.getChildNode("config");
            configData.mgtvChannelName = cfgNode.getChildNodeValue("mgtvChannelName", "");
            configData.releaseType = cfgNode.getChildNodeValue("releaseType", "");

            XulDataNode versionNode = cfgNode.getChildNode("versionNumber");
            configData.majorVersion = versionNode.getChildNodeValue("majorVersion", "");
            configData.minorVersion = versionNode.getChildNodeValue("minorVersion", "");
            configData.patchVersion = versionNode.getChildNodeValue("patchVersion", "");

            XulDataNode factoryNode = root.getChildNode("factory");
            // These calls pass no fallback value, unlike the config-section ones above.
            configData.factoryId = factoryNode.getChildNodeValue("factoryId");
            configData.factoryInnerName = factoryNode.getChildNodeValue("factoryInnerName");
            configData.policy = factoryNode.getChildNodeValue("policy");
            configData.deviceType = factoryNode.getChildNodeValue("deviceType");
            configData.projectName = factoryNode.getChildNodeValue("projectName");
            configData.cooprationCode = factoryNode.getChildNodeValue("cooprationCode");
            configData.factoryName = factoryNode.getChildNodeValue("factoryName");
            configData.deviceCodeMajor = factoryNode.getChildNodeValue("deviceCodeMajor");
            configData.deviceCodeMinor = factoryNode.getChildNodeValue("deviceCodeMinor");
            configData.N1AUrl = factoryNode.getChildNodeValue("N1AUrl");

            // Options are siblings inside the factory element, mixed with the identity elements,
            // which parseFunc skips by name.
            XulDataNode funcOptions = factoryNode.getFirstChild();
            parseFunc(funcOptions);

            // Reached only when every step above succeeded.
            XmlConfigUtils.registerModifyCfg();
        } catch (Exception e) {
        }
    }

    private void parseFunc(XulDataNode funcOptions) {
        // With no children the map is left untouched, so it stays null on a first read and
        // initAppFunc then changes nothing.
        if (funcOptions == null)
            return;

        Map<String, Boolean> functions = new HashMap<>();
        // Walks the sibling chain and keeps only option elements whose name attribute starts with
        // FUNCTION_; a repeated name keeps its last value.
        for (; funcOptions != null; funcOptions = funcOptions.getNext()) {
            if (!"option".equals(funcOptions.getName()))
                continue;
            String name = funcOptions.getAttributeValue("name");
            if (TextUtils.isEmpty(name) || !name.startsWith("FUNCTION_"))
                continue;
            functions.put(name, optGetBoolean(funcOptions.getValue()));
        }
        configData.functions = functions;
    }

    private boolean optGetBoolean(String val) {
        // Case-sensitive: "true" gives true, while "True", "1" or a missing value give false.
        return "true".equals(val);
    }

    /**
     * Returns null when the asset cannot be opened; the caller owns a returned stream and must
     * close it.
     */
    public InputStream getAssets(String fileName) {
        InputStream in = null;
        try {
            in = App.getAppContext().getAssets().open(fileName, AssetManager.ACCESS_UNKNOWN);
        } catch (IOException e) {
            XulLog.e(TAG, e);
        }
        return in;
    }
}
