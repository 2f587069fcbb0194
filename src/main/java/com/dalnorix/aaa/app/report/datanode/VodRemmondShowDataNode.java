/*
 * Flattens a recommendation page tree into one JSON array string for a "recommend"/"show" report.
 * It walks every page child of the node and every item within each page, turning each item into a
 * single-entry object that maps its id to its name.
 */
package com.dalnorix.aaa.app.report.datanode;

import android.text.TextUtils;

import com.dalnorix.aaa.app.report.FieldMapping;
import com.dalnorix.xul.XulDataNode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodRemmondShowDataNode extends BaseDataNode {

    @FieldMapping(name = "video_collection")
    private String videoCollection;

    /**
     * A null node leaves videoCollection null; otherwise the field always holds an array string,
     * "[]" when no item qualifies.
     */
    public VodRemmondShowDataNode(XulDataNode dataNode) {
        super("recommend", "show");
        if (dataNode != null) {
            JSONArray videoCollectionJson = new JSONArray();
            for (XulDataNode pageData = dataNode.getFirstChild(); pageData != null; pageData = pageData.getNext()) {
                XulDataNode item = pageData.getFirstChild();
                for (; item != null; item = item.getNext()) {
                    JSONObject videoJson = new JSONObject();
                    // Items with an action/ext_info child take their id and name from there; items
                    // without it fall back to their own video_id and name.
                    XulDataNode extInfoData = item.getChildNode("action", "ext_info");
                    if (extInfoData != null) {
                        String videoId = extInfoData.getChildNodeValue("video_id");
                        String specialId = extInfoData.getChildNodeValue("special_id");
                        String mediaAssetId = extInfoData.getChildNodeValue("media_asset_id");
                        // prefer video id, then special id, then media asset id
                        String id;
                        if (!TextUtils.isEmpty(videoId)) {
                            id = videoId;
                        } else if (!TextUtils.isEmpty(specialId)) {
                            id = specialId;
                        } else {
                            id = mediaAssetId;
                        }
                        // An item with no usable id is skipped; for example ext_info with empty
                        // video_id, special_id "s9" and name "B" yields {"s9":"B"}, while all
                        // three ids empty adds nothing.
                        if (TextUtils.isEmpty(id)) {
                            continue;
                        }
                        try {
                            videoJson.put(id, extInfoData.getChildNodeValue("name"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            String videoId = item.getChildNodeValue("video_id");
                            if (TextUtils.isEmpty(videoId)) {
                                continue;
                            }
                            videoJson.put(videoId, item.getChildNodeValue("name"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached even when put threw or the name was null, so an empty object {} can
                    // still be appended, since JSONObject.put with a null value stores no entry.
                    videoCollectionJson.put(videoJson);
                }
            }
            videoCollection = videoCollectionJson.toString();
        }
    }
}
