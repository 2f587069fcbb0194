/*
 * Renders a XulDataNode tree as text for debugging. printXulDataNode builds an XML-like string
 * from clones of the node and its descendants, logs it and writes it to a file named after
 * bindingId under external storage. buildJSON emits a nested JSON-like object that puts each
 * node's value under "@value", its attributes under "@attrs" and each child under its own name.
 */
package com.dalnorix.aaa.app.utils;

import android.os.Environment;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class XulDataNodeUtils {

    public static void printXulDataNode(String bindingId, XulDataNode xdn) {
        if (xdn == null) return;
        XulDataNode tmp = xdn.makeClone();
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(tmp.getName()).append(getAttrsXmlString(tmp.getAttributes())).append(">");

        if (tmp.hasChild()) {
            XulDataNode tn = tmp.getFirstChild();
            while (tn != null) {
                getChildrenXmlString(sb, tn.makeClone());
                tn = tn.getNext();
            }
        }
        // The node's value follows its children and is left out when it is null or the literal
        // text "null".
        if (!"null".equals(tmp.getValue()) && tmp.getValue() != null)
            sb.append("" + tmp.getValue());

        sb.append("</" + tmp.getName() + ">");
        FileOutputStream fos = null;
        XulLog.d("dsminfo", sb.toString());
        // One file per bindingId directly under external storage, overwritten on each call; write
        // errors are swallowed, so the caller gets no signal of failure.
        String filePath = Environment.getExternalStorageDirectory() + "/" + bindingId + ".xml";
        File file = new File(filePath);
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            }
            fos = new FileOutputStream(new File(filePath));// 直接通过输出流就写到 filePath
            fos.write(sb.toString().getBytes());
            fos.flush();
            XulLog.d("demo", "write to :" + filePath);
        } catch (Exception e) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Produces a list with a leading space, such as ` id="1" type="x"`, in the map's key order; a
     * null or empty map gives "".
     */
    private static String getAttrsXmlString(Map<String, XulDataNode> attrs) {
        if (attrs != null && attrs.size() != 0) {
            StringBuilder sb = new StringBuilder();
            Set<String> keys = attrs.keySet();
            for (String key : keys) {
                sb.append(" ").append(key + "=\"" + attrs.get(key).getValue() + "\"");
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * Same format as the top level, recursing depth-first so that each child's markup closes
     * before its next sibling starts.
     */
    private static void getChildrenXmlString(StringBuilder sb, XulDataNode data) {
        if (data == null || sb == null)
            return;
        sb.append("<").append(data.getName() + "").append(getAttrsXmlString(data.getAttributes())).append(">");
        if (data.hasChild()) {
            XulDataNode tn = data.getFirstChild();
            while (tn != null) {
                getChildrenXmlString(sb, tn.makeClone());
                tn = tn.getNext();
            }
        }
        if (!"null".equals(data.getValue()) && data.getValue() != null)
            sb.append("" + data.getValue());
        sb.append("</" + data.getName() + ">");
    }

    public static String buildJSON(XulDataNode node) {
        if (node == null)
            return null;
        StringBuilder jsonBuild = new StringBuilder();
        jsonBuild.append("{");
        jsonBuild.append("\"@value\":");
        jsonBuild.append("\"").append(node.getValue()).append("\"");
        jsonBuild.append(",").append(buildAttrs(node));
        XulDataNode child = node.getFirstChild();
        while (child != null) {
            jsonBuild.append(",\"").append(child.getName()).append("\":").append(buildJSON(child));
            child = child.getNext();
        }
        jsonBuild.append("}");
        return jsonBuild.toString();
    }

    private static String buildAttrs(XulDataNode node) {
        StringBuilder builder = new StringBuilder();
        Map<String, XulDataNode> attrs = node.getAttributes();
        builder.append("\"").append("@attrs").append("\"").append(":{");
        if (attrs == null) {
            builder.append("}");
            return builder.toString();
        }
        Set<Map.Entry<String, XulDataNode>> entrySet = attrs.entrySet();
        boolean first = true;
        for (Map.Entry<String, XulDataNode> entry : entrySet) {
            if (!first) {
                builder.append(",");
            }
            first = false;
            builder.append("\"").append(entry.getKey()).append("\":");
            builder.append("\"").append(entry.getValue().getValue()).append("\"");
        }
        builder.append("}");
        return builder.toString();
    }
}
