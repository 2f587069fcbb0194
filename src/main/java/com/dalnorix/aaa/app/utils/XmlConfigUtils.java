/*
 * Reads and edits a version configuration held as a XulDataNode tree, and exposes the edits as
 * debug-server commands. readConfig parses a file under external storage when it exists and
 * otherwise the bundled asset. Each edit (the factory N1AUrl value, factory option values, or
 * deleting the external file) reads the current tree, changes it in memory and writes the whole
 * tree to the external path through writeToFile. The first edit therefore copies the asset's
 * content out to external storage. Later reads use that copy until resetConfig deletes it.
 */
package com.dalnorix.aaa.app.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.dalnorix.aaa.app.App;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.debug.IXulDebugCommandHandler;
import com.dalnorix.xulapp.debug.XulDebugServer;
import com.dalnorix.xulapp.http.XulHttpServer;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URLDecoder;

import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class XmlConfigUtils {
    private final static String TAG = XmlConfigUtils.class.getSimpleName();
    /**
     * Location of the editable copy: whether it exists decides what readConfig parses, and every
     * write goes here.
     */
    private final static String EXT_CONFIG_FILE_PATH = Environment.getExternalStorageDirectory() + File.separator + "dalnorix" + File.separator + "version_info_target.xml";
    /**
     * Asset path of the default configuration, read whenever the external copy is absent.
     */
    private final static String CONFIG_FILE_PATH = "version/version_info_target.xml";

    public static boolean isExtCfgExists() {
        File file = new File(EXT_CONFIG_FILE_PATH);
        return file.exists();
    }

    /**
     * Any exception is printed and null is returned, so every caller checks for null before
     * editing.
     */
    public static XulDataNode readConfig() {
        XulDataNode node = null;
        try {
            File file = new File(EXT_CONFIG_FILE_PATH);
            if (file.exists()) {
                node = XulDataNode.build(new FileInputStream(file));
            } else {
                node = XulDataNode.build(getAssets(CONFIG_FILE_PATH));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return node;
    }

    /**
     * On IOException this logs and returns null, and readConfig receives that null stream.
     */
    private static InputStream getAssets(String pathname) {
        InputStream inputStream = null;
        try {
            inputStream = App.getAppContext().getAssets().open(pathname, 0);
        } catch (IOException e) {
            XulLog.e(TAG, e);
        }
        return inputStream;
    }

    /**
     * Writes only for a non-null url; returns true only if the tree was read and writeToFile
     * succeeded.
     */
    private static boolean setN1Url(String url) {
        boolean ret = false;
        XulDataNode cfgNode = readConfig();
        if (cfgNode != null) {
            XulDataNode uNode = cfgNode.getChildNode("factory", "N1AUrl");
            if (url != null) {
                uNode.setValue(url);
                ret = writeToFile(cfgNode);
            }
        }
        return ret;
    }

    /**
     * Serialises the whole tree into an in-memory XML string with a UTF-8 declaration, then hands
     * its bytes to FileIOUtils.writeFileFromIS for the external path. Any exception from the
     * serializer or the write makes the result false.
     */
    private static boolean writeToFile(XulDataNode cfgNode) {
        boolean ret = true;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlSerializer xmlSerializer = factory.newSerializer();
            StringWriter stringWriter = new StringWriter();
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("utf-8", true);
            XulDataNode.dumpXulDataNode(cfgNode, xmlSerializer);
            xmlSerializer.flush();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(stringWriter.getBuffer().toString().getBytes());
            FileIOUtils.writeFileFromIS(EXT_CONFIG_FILE_PATH, byteArrayInputStream, false);
            byteArrayInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * True only when an external copy existed; afterwards readConfig falls back to the asset.
     */
    private static boolean resetConfig() {
        boolean ret = false;
        File file = new File(EXT_CONFIG_FILE_PATH);
        if (file.exists()) {
            file.delete();
            ret = true;
        }
        return ret;
    }

    /**
     * Keys and values pair by index: ["a%20b","1","c","2"] sets option "a b" to 1 and option c to
     * 2. A trailing key without a value is ignored because the loop starts at 1 and steps by 2. A
     * pair that fails to decode is skipped, and the tree is written even when nothing changed.
     */
    private static boolean setOption(String[] pp) {
        boolean ret = false;
        if (pp != null && pp.length != 0) {
            XulDataNode cfgNode = readConfig();
            if (cfgNode != null) {
                XulDataNode uNode = cfgNode.getChildNode("factory");
                if (uNode != null) {
                    // pp holds alternating URL-encoded key/value pairs
                    for (int i = 1; i < pp.length; i = i + 2) {
                        try {
                            String key = URLDecoder.decode(pp[i - 1], "utf-8");
                            String value = URLDecoder.decode(pp[i], "utf-8");
                            XulDataNode optionNode = findOption(uNode, key);
                            if (optionNode != null) {
                                optionNode.setValue(value);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    ret = writeToFile(cfgNode);
                }
            }
        }
        return ret;
    }

    /**
     * Walks the siblings that follow the first option child, matching the name "option" and the
     * name attribute. When the walk passes the last sibling, it appends a new option with that
     * name, so it returns null only for a null uNode.
     */
    private static XulDataNode findOption(XulDataNode uNode, String key) {
        if (uNode != null) {
            XulDataNode optionNode = uNode.getChildNode("option");
            do {
                if (optionNode != null) {
                    String name = optionNode.getName();
                    String nameAttr = optionNode.getAttributeValue("name");
                    if (TextUtils.equals(name, "option") && TextUtils.equals(nameAttr, key)) {
                        return optionNode;
                    }
                } else {
                    XulDataNode node = uNode.appendChild("option").setAttribute("name", key);
                    return node;
                }
                optionNode = optionNode.getNext();
            } while (true);
        }
        return null;
    }

    /**
     * Registers a handler with the debug server. An unrecognised URL gets null. A handled command
     * answers with an XML OK body on success, or 404 with an empty body on failure.
     */
    public static void registerModifyCfg() {
        XulDebugServer.registerCommandHandler(new IXulDebugCommandHandler() {
            public XulHttpServer.XulHttpServerHandler _serverHandler;

            @Override
            public XulHttpServer.XulHttpServerResponse execCommand(String url, XulHttpServer.XulHttpServerHandler serverHandler, XulHttpServer.XulHttpServerRequest serverRequest) {
                _serverHandler = serverHandler;
                boolean ret = false;
                if (url.startsWith("/api/set-n1/")) {
                    try {
                        // Everything after the prefix is decoded as one value, so
                        // /api/set-n1/a%2Fb sets N1AUrl to a/b.
                        url = URLDecoder.decode(url.replace("/api/set-n1/", ""), "utf-8");
                        ret = setN1Url(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (url.startsWith("/api/set-option/")) {
                    // Unlike set-n1, the rest is split on "/" before decoding, so encoded slashes
                    // stay inside a part; /api/set-option/k1/v1/k2/v2 gives four parts.
                    url = url.substring("/api/set-option/".length());
                    String[] pp = url.split("/");
                    ret = setOption(pp);
                } else if (url.startsWith("/api/reset-version-config")) {
                    ret = resetConfig();
                } else {
                    //not support url
                    return null;
                }

                XulHttpServer.XulHttpServerResponse response = _serverHandler.getResponse(serverRequest);
                if (ret) {
                    response.addHeader("Content-Type", "text/xml").writeBody("<result status=\"OK\"/>");
                } else {
                    response.setStatus(404).cleanBody();
                }
                return response;
            }
        });
    }
}
