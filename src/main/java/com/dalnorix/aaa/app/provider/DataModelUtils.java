/*
 * Converts between the app's compact JSON identifier strings (media, category, CP media, pay
 * channel, product, product pricing rule, user, play info) and small value classes. It also
 * reshapes XulDataNode trees for the UI: it builds poster lists, reads action ext_info and poster
 * entries, flattens product and buy-method lists, and regroups playbill items by date. Each build
 * method formats fixed keys into a JSON object, and the matching parse method reads them back.
 * Parse methods return a shared empty instance when input is empty or unparseable, so callers test
 * isValid() or field emptiness rather than null. The tree helpers pass null through when a node
 * along the path is missing.
 */
package com.dalnorix.aaa.app.provider;

import android.text.TextUtils;
import android.util.JsonReader;

import com.dalnorix.aaa.app.config.AppVersion;
import com.dalnorix.aaa.app.utils.DeviceInfo;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DataModelUtils {
	public static final String ID_CPMEDIA_STR = "cp_media_id";
	public static final String ID_MEDIA_STR = "media_id";
	public static final String ID_ORDER_STR = "order_id";
	public static final String ID_PLAYBILL = "playbill_id";
	public static final String ID_PRODUCT_STR = "product_id";
	public static final String ID_PURCHASE_CHANNEL_STR = "channel_id";
	public static final String ID_SRC_MEDIA_CP_ID = "cp_id";
	public static final String ID_VIDEO_INDEX = "video_index_id";
	public static final String ID_VIDEO_SOURCE = "video_source_id";
	private final static String TAG = DataModelUtils.class.getSimpleName();

	/**
	 * Varargs form, used when more than four strings are passed: returns the first non-empty
	 * string, or null if every one is empty or null, e.g. ("", null) gives null.
	 */
	public static String selectFirstNotEmptyString(String... strings) {
		for (String string : strings) {
			if (!TextUtils.isEmpty(string)) {
				return string;
			}
		}
		return null;
	}

	/**
	 * Fixed-arity overloads are chosen by Java for two to four arguments; unlike the varargs form,
	 * they return the last argument as is when all earlier ones are empty, so ("", "") gives ""
	 * rather than null.
	 */
	public static String selectFirstNotEmptyString(String string1, String string2) {
		if (!TextUtils.isEmpty(string1)) {
			return string1;
		}
		return string2;
	}

	/**
	 * Chains onto the two-argument overload, e.g. ("", null, "x") checks "" then returns null from
	 * the inner call, which is empty, so "x" is returned.
	 */
	public static String selectFirstNotEmptyString(String string1, String string2, String string3) {
		String s = selectFirstNotEmptyString(string1, string2);
		if (!TextUtils.isEmpty(s)) {
			return s;
		}
		return string3;
	}

	public static String selectFirstNotEmptyString(String string1, String string2, String string3, String string4) {
		String s = selectFirstNotEmptyString(string1, string2, string3);
		if (!TextUtils.isEmpty(s)) {
			return s;
		}
		return string4;
	}

	/**
	 * Appends an <image> child carrying the URL as its value and the type as an attribute; empty
	 * URLs add nothing, so the list's child count reflects only real images.
	 */
	public static void imageListAddItem(XulDataNode imageList, String imgUrl, String type) {
		if (TextUtils.isEmpty(imgUrl)) {
			return;
		}
		imageList.appendChild("image", imgUrl).setAttribute("type", type);
	}

	public static void dataNodeAddNotEmptyChild(XulDataNode node, String key, String val) {
		if (TextUtils.isEmpty(key) || TextUtils.isEmpty(val)) {
			return;
		}
		node.appendChild(key, val);
	}

	/**
	 * Adds a <tag> with the value as text; the id and type attributes are set only when non-empty,
	 * so absent attributes mean "not supplied".
	 */
	public static void addNotEmptyTag(XulDataNode tags, String id, String type, String val) {
		if (TextUtils.isEmpty(val)) {
			return;
		}
		XulDataNode tag = tags.appendChild("tag", val);
		if (!TextUtils.isEmpty(id)) {
			tag.setAttribute("id", id);
		}
		if (!TextUtils.isEmpty(type)) {
			tag.setAttribute("type", type);
		}
	}

	/**
	 * Reads poster URLs from attributes of the node, trying several alias attribute names per
	 * orientation in a fixed priority order, and returns a new "posters" node.
	 */
	public static XulDataNode getPostersNode(XulDataNode build) {
		String imgV = build.getAttributeValue("img_v");
		if (TextUtils.isEmpty(imgV)) {
			imgV = build.getAttributeValue("imgv");
		}
		if (TextUtils.isEmpty(imgV)) {
			imgV = build.getAttributeValue("image_v");
		}
		if (TextUtils.isEmpty(imgV)) {
			imgV = build.getAttributeValue("nns_image_v");
		}
		if (TextUtils.isEmpty(imgV)) {
			imgV = build.getAttributeValue("nns_image2");
		}
		String imgH = build.getAttributeValue("img_h");
		if (TextUtils.isEmpty(imgH)) {
			imgH = build.getAttributeValue("imgh");
		}
		if (TextUtils.isEmpty(imgH)) {
			imgH = build.getAttributeValue("image_h");
		}
		if (TextUtils.isEmpty(imgH)) {
			imgH = build.getAttributeValue("nns_image_h");
		}
		if (TextUtils.isEmpty(imgH)) {
			imgH = build.getAttributeValue("nns_image1");
		}
		String imgS = build.getAttributeValue("img_s");
		if (TextUtils.isEmpty(imgS)) {
			imgS = build.getAttributeValue("imgs");
		}
		if (TextUtils.isEmpty(imgS)) {
			imgS = build.getAttributeValue("image_s");
		}
		if (TextUtils.isEmpty(imgS)) {
			imgS = build.getAttributeValue("nns_image_s");
		}
		if (TextUtils.isEmpty(imgS)) {
			imgS = build.getAttributeValue("nns_image3");
		}
		String imgCM = build.getAttributeValue("corner_mark_img");
		if (TextUtils.isEmpty(imgCM)) {
			imgCM = build.getAttributeValue("mark_img");
		}

		// The main poster prefers vertical, then horizontal, then square, so it duplicates one of
		// the following entries whenever any of them exists.
		String mainImg = DataModelUtils.selectFirstNotEmptyString(imgV, imgH, imgS);

		XulDataNode postersNode = XulDataNode.obtainDataNode("posters");
		imageListAddItem(postersNode, mainImg, "main");
		imageListAddItem(postersNode, imgV, "vertical");
		imageListAddItem(postersNode, imgH, "horizontal");
		imageListAddItem(postersNode, imgS, "squire");
		imageListAddItem(postersNode, imgCM, "corner-mark");
		// Counts only images that were actually added, e.g. with only img_h present the list holds
		// main and horizontal, so size is "2"; it is 0 when nothing was found.
		postersNode.setAttribute("size", String.valueOf(postersNode.size()));

		return postersNode;
	}

	/**
	 * Same poster list as getPostersNode, but it reads child node values instead of attributes and
	 * has a shorter alias chain: there is no "imgv"-style name and no "mark_img" fallback for the
	 * corner mark.
	 */
	public static XulDataNode getPostersNodeV3(XulDataNode build) {
		String imgV = build.getChildNodeValue("img_v");
		if (TextUtils.isEmpty(imgV)) {
			imgV = build.getChildNodeValue("image_v");
		}
		if (TextUtils.isEmpty(imgV)) {
			imgV = build.getChildNodeValue("nns_image_v");
		}
		if (TextUtils.isEmpty(imgV)) {
			imgV = build.getChildNodeValue("nns_image2");
		}
		String imgH = build.getChildNodeValue("img_h");
		if (TextUtils.isEmpty(imgH)) {
			imgH = build.getChildNodeValue("image_h");
		}
		if (TextUtils.isEmpty(imgH)) {
			imgH = build.getChildNodeValue("nns_image_h");
		}
		if (TextUtils.isEmpty(imgH)) {
			imgH = build.getChildNodeValue("nns_image1");
		}
		String imgS = build.getChildNodeValue("img_s");
		if (TextUtils.isEmpty(imgS)) {
			imgS = build.getChildNodeValue("image_s");
		}
		if (TextUtils.isEmpty(imgS)) {
			imgS = build.getChildNodeValue("nns_image_s");
		}
		if (TextUtils.isEmpty(imgS)) {
			imgS = build.getChildNodeValue("nns_image3");
		}
		String imgCM = build.getChildNodeValue("corner_mark_img");

		String mainImg = DataModelUtils.selectFirstNotEmptyString(imgV, imgH, imgS);

		XulDataNode postersNode = XulDataNode.obtainDataNode("posters");
		imageListAddItem(postersNode, mainImg, "main");
		imageListAddItem(postersNode, imgV, "vertical");
		imageListAddItem(postersNode, imgH, "horizontal");
		imageListAddItem(postersNode, imgS, "squire");
		imageListAddItem(postersNode, imgCM, "corner-mark");
		postersNode.setAttribute("size", String.valueOf(postersNode.size()));

		return postersNode;
	}

	public static String buildCategoryId(String assetId) {
		return buildCategoryId(assetId, "");
	}

	public static String buildCategoryId(String assetId, String categoryId) {
		return buildCategoryId(assetId, categoryId, CategoryId.VOD);
	}

	/**
	 * Values are inserted verbatim, so callers must pass strings without quotes or backslashes for
	 * the result to parse back through parseCategoryId; the one-argument overload uses an empty
	 * category id and VOD type.
	 */
	public static String buildCategoryId(String assetId, String categoryId, String categoryType) {
		return String.format("{\"A\":\"%s\",\"C\":\"%s\", \"T\":\"%s\"}", assetId, categoryId, categoryType);
	}

	/**
	 * Missing keys come back as "" from optString, and malformed JSON yields the shared
	 * emptyCategoryId, whose isValid() is false.
	 */
	public static CategoryId parseCategoryId(String str) {
		if (TextUtils.isEmpty(str)) {
			return emptyCategoryId;
		}
		try {
			JSONObject jsonObject = new JSONObject(str);
			return new CategoryId(jsonObject.optString("A"), jsonObject.optString("C"), jsonObject.optString("T"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return emptyCategoryId;
	}

	public static String buildTemplateDataId(String templateId, String templateInstanceId) {
		return String.format("{\"TemplateId\":\"%s\",\"TemplateInstanceId\":\"%s\"}", templateId, templateInstanceId);
	}

	public static String buildMediaId(String videoId, String videoType) {
		return buildMediaId(videoId, videoType, "0");
	}

	public static String buildMediaId(String videoId, String videoType, String subIdx) {
		return buildMediaId(videoId, videoType, subIdx, "");
	}

	public static String buildMediaId(String videoId, String videoType, String subIdx, String liveMutlicastUrl) {
		return buildMediaId(videoId, videoType, subIdx, liveMutlicastUrl, "");
	}

	public static String buildMediaId(String videoId, String videoType, String subIdx, String liveMutlicastUrl, String convertMode) {
		return buildMediaId(videoId, videoType, subIdx, liveMutlicastUrl, convertMode, "");
	}

	/**
	 * The overload chain above fills subIdx with "0" and the remaining trailing fields with "", so
	 * every caller produces the same six-key object.
	 */
	public static String buildMediaId(String videoId, String videoType, String subIdx, String liveMutlicastUrl, String convertMode, String playPos) {
		if (TextUtils.isEmpty(videoType)) {
			videoType = "0";
		}
		// Only the first character is inspected, so "1" and "12" both become "live". Type names
		// such as "live" or "short_vod" start with none of '0'–'5' and pass through unchanged,
		// which lets MediaId.toString round-trip a parsed type. An empty type is first forced to
		// "0" and so becomes "vod".
		switch (videoType.charAt(0)) {
		case '0':
			videoType = MediaId.VOD;
			break;
		case '1':
			videoType = MediaId.LIVE;
			break;
		case '2':
			videoType = MediaId.PLAYBACK;
			break;
		case '3':
			videoType = MediaId.SVOD;
			break;
		case '4':
			videoType = MediaId.PREVUE;
			break;
		case '5':
			videoType = MediaId.HIGHLIGHTS;
			break;
		}
		// Like the other builders, the values are not escaped; a quote inside any value would
		// break parsing of the result.
		return String.format("{\"M\":\"%s\",\"T\":\"%s\",\"S\":\"%s\",\"L\":\"%s\",\"C\":\"%s\",\"P\":\"%s\"}", videoId, videoType, subIdx, liveMutlicastUrl, convertMode, playPos);
	}

	/**
	 * Inverse of the digit mapping in buildMediaId; any unknown or null type maps to "0", the VOD
	 * digit.
	 */
	public static String mediaType2Id(String mediaType) {
		if (MediaId.VOD.equals(mediaType)) {
			return "0";
		}
		if (MediaId.LIVE.equals(mediaType)) {
			return "1";
		}
		if (MediaId.PLAYBACK.equals(mediaType)) {
			return "2";
		}
		if (MediaId.SVOD.equals(mediaType)) {
			return "3";
		}
		if (MediaId.PREVUE.equals(mediaType)) {
			return "4";
		}
		if (MediaId.HIGHLIGHTS.equals(mediaType)) {
			return "5";
		}
		return "0";
	}

	/**
	 * Reads all six keys by name with optString, so absent keys become "" and key order does not
	 * matter; invalid JSON returns the shared emptyMediaId.
	 */
	public static MediaId parseMediaId(String str) {
		if (TextUtils.isEmpty(str)) {
			return emptyMediaId;
		}
		try {
			JSONObject jsonObject = new JSONObject(str);
			return new MediaId(jsonObject.optString("M"), jsonObject.optString("T"), jsonObject.optString("S"), jsonObject.optString("L"), jsonObject.optString("C"), jsonObject.optString("P"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return emptyMediaId;
	}

	/**
	 * Scans the raw string for "<name>":" instead of parsing JSON, and returns "" when the field
	 * is missing or the input is null (the NullPointerException is caught and logged).
	 */
	public static String extractMediaIdField2(String mediaId, String fieldName) {
		try {
			String s = "\"" + fieldName + "\":\"";
			int fieldNameLength = s.length();
			int endPos = mediaId.length() - 1;
			for (int startPos = 0; startPos < endPos; ) {
				int fieldPos = mediaId.indexOf(s, startPos);
				if (fieldPos == -1) {
					return "";
				}
				// Example: for {"M":"abc","T":"vod"} and field M, the pattern "M":" has length 5
				// and is found at index 1, so the value starts at 6; the next quote is at 9 and is
				// not escaped, so substring(6, 9) gives "abc".
				int valBegin = fieldPos + fieldNameLength;
				// skip escaped quotes inside the value
				for (int valEnd = valBegin; valEnd < endPos; valEnd++) {
					valEnd = mediaId.indexOf('"', valEnd);
					if (valEnd < 0) {
						return "";
					}
					// A quote preceded by a backslash belongs to the value; the loop's increment
					// moves past it and the search continues for the next quote.
					if (mediaId.charAt(valEnd - 1) != '\\') {
						return mediaId.substring(valBegin, valEnd);
					}
				}
				return "";
			}
		} catch (Exception e) {
			XulLog.e(TAG, e);
		}
		return "";
	}

	/**
	 * Streams the object with JsonReader, reading every value with nextString; a nested object or
	 * array value throws, and the exception is logged. It returns null, not "", when the name is
	 * absent or parsing fails.
	 */
	public static String extractMediaIdField(String mediaId, String fieldName) {
		JsonReader jsonReader;
		try {
			jsonReader = new JsonReader(new StringReader(mediaId));
			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
				String f = jsonReader.nextName();
				String s = jsonReader.nextString();
				if (fieldName.equals(f)) {
					jsonReader.endObject();
					jsonReader.close();
					return s;
				}
			}
			jsonReader.endObject();
			jsonReader.close();
		} catch (Exception e) {
			XulLog.e(TAG, e);
		}
		return null;
	}

	/**
	 * Uses the string-scanning extractor, so it returns "" rather than null when the M field
	 * cannot be found.
	 */
	public static String extractInternalMediaId(String mediaId) {
		return extractMediaIdField2(mediaId, "M");
	}

	/**
	 * Returns null for empty input, but "" for non-empty input that is not valid JSON, because
	 * parseMediaId then yields emptyMediaId.
	 */
	public static String getMediaType(String mediaId) {
		if (TextUtils.isEmpty(mediaId)) {
			return null;
		}
		MediaId mediaIdObj = DataModelUtils.parseMediaId(mediaId);
		return mediaIdObj.videoType;
	}

	public static String buildCPMediaId(String cpId, String cpVideoId, String cpExpand, String cpIndexId, String cpMediaId) {
		return String.format("{\"C\":\"%s\",\"V\":\"%s\",\"E\":\"%s\",\"I\":\"%s\",\"M\":\"%s\"}", cpId, cpVideoId, cpExpand, cpIndexId, cpMediaId);
	}

	/**
	 * Reads exactly five name/value pairs by position and ignores the names, so the input must
	 * keep buildCPMediaId's C, V, E, I, M order. Any missing pair or non-string value throws and
	 * yields emptyCPMediaId.
	 */
	public static CPMediaId parseCPMediaId(String str) {
		if (TextUtils.isEmpty(str)) {
			return emptyCPMediaId;
		}
		JsonReader jsonReader;
		try {
			jsonReader = new JsonReader(new StringReader(str));
			jsonReader.beginObject();
			jsonReader.nextName();
			String cVal = jsonReader.nextString();
			jsonReader.nextName();
			String vVal = jsonReader.nextString();
			jsonReader.nextName();
			String eVal = jsonReader.nextString();
			jsonReader.nextName();
			String iVal = jsonReader.nextString();
			jsonReader.nextName();
			String mVal = jsonReader.nextString();
			jsonReader.endObject();
			jsonReader.close();
			return new CPMediaId(cVal, vVal, eVal, iVal, mVal);
		} catch (Exception e) {
			XulLog.e(TAG, e);
		}

		return emptyCPMediaId;
	}

	/**
	 * Pay channel keys are C, P, PA, M and N; parsePayChannelId reads them back by name.
	 */
	public static String buildPurchaseChannelId(String channelId, String platformId, String partnerId, String modeId, String name) {
		return String.format("{\"C\":\"%s\",\"P\":\"%s\",\"PA\":\"%s\",\"M\":\"%s\",\"N\":\"%s\"}",
				channelId, platformId, partnerId, modeId, name);
	}

	/**
	 * Looks keys up by name with "" defaults, so partial objects still parse; only unparseable
	 * text returns emptyPayChannelId.
	 */
	public static PayChannelId parsePayChannelId(String str) {
		if (TextUtils.isEmpty(str)) {
			return emptyPayChannelId;
		}
		try {
			JSONObject channelId = new JSONObject(str);
			String cVal = channelId.optString("C", "");
			String pVal = channelId.optString("P", "");
			String paVal = channelId.optString("PA", "");
			String mVal = channelId.optString("M", "");
			String nVal = channelId.optString("N", "");
			return new PayChannelId(cVal, pVal, paVal, mVal, nVal);
		} catch (Exception e) {
			XulLog.e(TAG, e);
		}
		return emptyPayChannelId;
	}

	/**
	 * CPID is optional: strings from the nine-argument buildProductId lack it, and cpId then
	 * becomes "".
	 */
	public static ProductId parseProductId(String str) {
		if (TextUtils.isEmpty(str)) {
			return emptyProductId;
		}
		try {
			JSONObject json = new JSONObject(str);
			String pIDVal = json.optString("PID", "");
			String pTVal = json.optString("PT", "");
			String pNVal = json.optString("PN", "");
			String pRVal = json.optString("PR", "");
			String pFIDVal = json.optString("PFID", "");
			String pFNVal = json.optString("PFN", "");
			String pAMVal = json.optString("PAM", "");
			String pUNVal = json.optString("PUN", "");
			String vLDVal = json.optString("VLD", "");
			String vCPIDVal = json.optString("CPID", "");
			return new ProductId(pIDVal, pTVal, pNVal, pRVal, pFIDVal, pFNVal, pAMVal, pUNVal, vLDVal,vCPIDVal);
		} catch (Exception e) {
			XulLog.e(TAG, e);
		}
		return emptyProductId;
	}

	public static String buildProductId(String productId, String productType, String name, String price, String productFeeId, String productFeeName, String amount, String unit, String validTime) {
		return String.format("{\"PID\":\"%s\",\"PT\":\"%s\", \"PN\":\"%s\",\"PR\":\"%s\", \"PFID\":\"%s\", \"PFN\":\"%s\",\"PAM\":\"%s\", \"PUN\":\"%s\", \"VLD\":\"%s\"}",
				productId, productType, name, price, productFeeId, productFeeName, amount, unit, validTime);
	}

	/**
	 * Ten-field variant that adds the CPID key; the key names match those parseProductId reads.
	 */
	public static String buildProductId(String productId, String productType, String name, String price, String productFeeId, String productFeeName, String amount, String unit, String validTime,String cpid) {
		return String.format("{\"PID\":\"%s\",\"PT\":\"%s\", \"PN\":\"%s\",\"PR\":\"%s\", \"PFID\":\"%s\", \"PFN\":\"%s\",\"PAM\":\"%s\", \"PUN\":\"%s\", \"VLD\":\"%s\" , \"CPID\":\"%s\"}",
				productId, productType, name, price, productFeeId, productFeeName, amount, unit, validTime,cpid);
	}

	/**
	 * Parsed form of a media id string; toString re-encodes it through buildMediaId, and the
	 * three- and four-argument constructors default the remaining fields to "".
	 */
	public static class MediaId {
		public final static String VOD = "vod";
		public final static String LIVE = "live";
		public final static String PLAYBACK = "playback";
		public final static String SVOD = "short_vod";
		public final static String PREVUE = "prevue";
		public final static String HIGHLIGHTS = "highlights";
		public String videoId;
		public String videoType;
		public String subIndex;
		public String liveMutlicastUrl = "";
		public String convertMode = "";
		public String playPos = "";

		public MediaId(String videoId, String videoType, String subIndex, String liveMutlicastUrl, String convertMode, String playPos) {
			this.videoId = videoId;
			this.videoType = videoType;
			this.subIndex = subIndex;
			this.liveMutlicastUrl = liveMutlicastUrl;
			this.convertMode = convertMode;
			this.playPos = playPos;
		}

		public MediaId(String videoId, String videoType, String subIndex) {
			this(videoId, videoType, subIndex, "");
		}

		public MediaId(String videoId, String videoType, String subIndex, String liveMutlicastUrl) {
			this(videoId, videoType, subIndex, liveMutlicastUrl, "", "");
		}

		/**
		 * Only the video id is checked, so emptyMediaId and any string parsed without an M key are
		 * invalid.
		 */
		public boolean isValid() {
			return !TextUtils.isEmpty(videoId);
		}

		@Override
		public String toString() {
			return buildMediaId(videoId, videoType, subIndex, liveMutlicastUrl, convertMode, playPos);
		}

		public String videoTypeId() {
			return mediaType2Id(videoType);
		}
	}

	/**
	 * Parsed form of a category id; assetId is the only field checked for validity.
	 */
	public static class CategoryId {
		public final static String VOD = "vod";
		public final static String LIVE = "live";
		public final static String PLAYBACK = "playback";
		public String assetId;
		public String categoryId;
		public String categoryType;

		public CategoryId(String assetId, String categoryId, String categoryType) {
			this.assetId = assetId;
			this.categoryId = categoryId;
			this.categoryType = categoryType;
		}

		/**
		 * Also rejects the literal strings "null" and "NULL", which can arrive when a null asset
		 * id was formatted into the JSON.
		 */
		public boolean isValid() {
			return !TextUtils.isEmpty(assetId) && !"null".equals(assetId) && !"NULL".equals(assetId);
		}

		@Override
		public String toString() {
			return buildCategoryId(assetId, categoryId, categoryType);
		}
	}

	/**
	 * Shared fallbacks returned by the parse methods; each has every field set to "".
	 */
	private final static CategoryId emptyCategoryId = new CategoryId("", "", "");
	private final static MediaId emptyMediaId = new MediaId("", "", "");
	private final static CPMediaId emptyCPMediaId = new CPMediaId("", "", "", "", "");
	private final static PayChannelId emptyPayChannelId = new PayChannelId("", "", "", "", "");
	private final static ProductId emptyProductId = new ProductId("", "", "", "", "", "", "", "", "");

	/**
	 * Parsed form of a CP media id; toString writes the keys in the order that parseCPMediaId
	 * requires.
	 */
	public static class CPMediaId {
		public String cpId;
		public String cpVideoId;
		public String cpExpand;
		public String cpIndexId;
		public String cpMediaId;

		public CPMediaId(String cpId, String cpVideoId, String cpExpand, String cpIndexId, String cpMediaId) {
			this.cpId = cpId;
			this.cpVideoId = cpVideoId;
			this.cpExpand = cpExpand;
			this.cpIndexId = cpIndexId;
			this.cpMediaId = cpMediaId;
		}

		/**
		 * Validity depends on cpVideoId alone; cpId and the other fields may be empty.
		 */
		public boolean isValid() {
			return !TextUtils.isEmpty(cpVideoId);
		}

		@Override
		public String toString() {
			return buildCPMediaId(cpId, cpVideoId, cpExpand, cpIndexId, cpMediaId);
		}
	}

	/**
	 * Parsed form of a pay channel id; toString round-trips through buildPurchaseChannelId.
	 */
	public static class PayChannelId {
		public String channelId = "";
		public String platformId = "";
		public String partnerId = "";
		public String modeId = "";
		public String name = "";

		public PayChannelId(String channelId, String platformId, String partnerId, String modeId, String name) {
			this.channelId = channelId;
			this.platformId = platformId;
			this.partnerId = partnerId;
			this.modeId = modeId;
			this.name = name;
		}

		@Override
		public String toString() {
			return buildPurchaseChannelId(channelId, platformId, partnerId, modeId, name);
		}

	}

	/**
	 * Parsed form of a product id; cpId is set only by the ten-argument constructor and otherwise
	 * stays "".
	 */
	public static class ProductId {
		public String productId = "";
		public String productType = "";
		public String name = "";
		public String price = "";
		public String productFeeId = "";
		public String productFeeName = "";
		public String amount = "";
		public String priceUnit = "";
		public String validTime = "";
		public String cpId = "";

		public ProductId(String productId, String productType, String name, String price, String productFeeId, String productFeeName, String amount, String priceUnit, String validTime) {
			this.productId = productId;
			this.productType = productType;
			this.name = name;
			this.price = price;
			this.productFeeId = productFeeId;
			this.productFeeName = productFeeName;
			this.amount = amount;
			this.priceUnit = priceUnit;
			this.validTime = validTime;
		}

		public ProductId(String productId, String productType, String name, String price, String productFeeId, String productFeeName, String amount, String priceUnit, String validTime, String cpId) {
			this.productId = productId;
			this.productType = productType;
			this.name = name;
			this.price = price;
			this.productFeeId = productFeeId;
			this.productFeeName = productFeeName;
			this.amount = amount;
			this.priceUnit = priceUnit;
			this.validTime = validTime;
			this.cpId = cpId;
		}

		@Override
		public String toString() {
			return buildProductId(productId, productType, name, price, productFeeId, productFeeName, amount, priceUnit, validTime);

		}
	}

	public static XulDataNode getUiItem_Action_ExtInfo(XulDataNode node) {
		if (node == null) {
			return null;
		}
		XulDataNode action = node.getChildNode("action");
		if (action == null) {
			return null;
		}
		return action.getChildNode("ext_info");
	}

	public static XulDataNode getUiItem_Action_ExtInfo(XulDataNode node, String extInfoKey) {
		XulDataNode ext_info = getUiItem_Action_ExtInfo(node);
		if (ext_info == null) {
			return null;
		}
		return ext_info.getChildNode(extInfoKey);
	}

	/**
	 * Walks node → action → ext_info → extInfoKey and returns null as soon as any step is missing,
	 * so callers need only one null check.
	 */
	public static String getUiItem_Action_ExtInfo_Value(XulDataNode node, String extInfoKey) {
		XulDataNode node1 = getUiItem_Action_ExtInfo(node, extInfoKey);
		if (node1 == null) {
			return null;
		}
		return node1.getValue();
	}

	/**
	 * Returns the value of the first child whose type attribute equals type, e.g. "main" or
	 * "vertical" as written by getPostersNode; duplicate types after the first are ignored.
	 */
	public static String getImages_Item(XulDataNode images, String type) {
		if (images == null) {
			return null;
		}
		for (XulDataNode imageNode = images.getFirstChild(); imageNode != null; imageNode = imageNode.getNext()) {
			String nodeType = imageNode.getAttributeValue("type");
			if (type.equals(nodeType)) {
				return imageNode.getValue();
			}
		}
		return null;
	}

	/**
	 * Looks up the "posters" child that getPostersNode or getPostersNodeV3 produce; a media node
	 * without it yields null.
	 */
	public static String getMedia_Poster(XulDataNode mediaInfo, String imageType) {
		if (mediaInfo == null) {
			return null;
		}
		XulDataNode poster = mediaInfo.getChildNode("posters");
		return getImages_Item(poster, imageType);
	}

	/**
	 * Linear search by the child "id" value; the first match wins and null is returned when the
	 * list is null or has no match.
	 */
	public static XulDataNode findList_Media(XulDataNode mediaList, String id) {
		if (mediaList != null) {
			for (XulDataNode mediaInfo = mediaList.getFirstChild(); mediaInfo != null; mediaInfo = mediaInfo.getNext()) {
				String mediaId = mediaInfo.getChildNodeValue("id");
				if (id.equals(mediaId)) {
					return mediaInfo;
				}
			}
		}
		return null;
	}

	/**
	 * Pricing rule serialised by reflection: toString and parseObject use the declared field names
	 * as JSON keys, so renaming or adding a String field changes the wire format.
	 */
	public static class ProductRulerId {
		public String rulerId = "";
		public String rulerName = "";
		public String beginTime = "";
		public String endTime = "";
		/**
		 * These defaults apply only to new instances. parseObject overwrites every field, so keys
		 * missing from the JSON become "" rather than "1".
		 */
		public String amount = "1";
		public String discount = "1";
		public String discountName = "";
		public String fullOff = "";

		@Override
		public String toString() {
			return buildJSON(this);
		}

		/**
		 * Parses the product id string first; an unparseable string yields emptyProductId, whose
		 * empty price makes the base price 0.
		 */
		public double calculatePrice(String productId) {
			return calculatePrice(parseProductId(productId));
		}

		public double calculatePrice(ProductId productId) {
			int amount_I = 1;
			double discount_I = 1;
			double fullOff_I = Double.MAX_VALUE;
			String tmp = discountName;
			// Parsing stops at the first value that fails, and the later ones keep their defaults.
			// For example, an empty amount leaves amount 1, discount 1 and the full-off threshold
			// at Double.MAX_VALUE.
			try {
				amount_I = Integer.parseInt(amount);
				discount_I = Double.parseDouble(discount);
				fullOff_I = Double.parseDouble(fullOff);
			} catch (Exception e) {
			}
			double p = 0;
			double r = 0;
			try {
				// An empty or non-numeric price is logged and treated as 0.
				p = Double.valueOf(productId.price);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			XulLog.i(TAG, "计价模式： amount=" + amount + " discount=" + discount + " fullOff=" + fullOff + " p=" + p);
			// The mode is chosen by discountName. For example, with price 30, amount 2 and
			// discount 0.8, "discount" gives 30×2×0.8 = 48. With fullOff 50 and discount 10,
			// "full_off" gives 60, which reaches the threshold, so the result is 50. "fixed_price"
			// returns the discount value itself. Any other name returns the unit price unchanged.
			switch (tmp) {
			case "discount":
				r = p * amount_I * discount_I;
				break;
			case "full_off":
				r = p * amount_I;
				// When fullOff failed to parse, the threshold stays at Double.MAX_VALUE, so no
				// reduction is applied; the result is clamped at 0 in case the reduction exceeds
				// the total.
				if (r >= fullOff_I) {
					r -= discount_I;
				}
				if (r < 0) {
					r = 0;
				}
				break;
			case "fixed_price":
				r = discount_I;
				break;
			default:
				r = p;
				break;
			}
			return r;
		}

		/**
		 * Each declared field is assigned the JSON value under its own name, with "" when absent;
		 * invalid JSON or empty input returns a fresh default instance instead of throwing.
		 */
		public static ProductRulerId parseObject(String str) {
			if (!TextUtils.isEmpty(str)) {
				try {
					JSONObject json = new JSONObject(str);
					ProductRulerId id = new ProductRulerId();
					Field f[] = ProductRulerId.class.getDeclaredFields();
					for (Field f1 : f) {
						f1.set(id, json.optString(f1.getName(), ""));
					}
					return id;
				} catch (Exception e) {
					XulLog.e(TAG, e);
				}
			}
			return new ProductRulerId();
		}

		/**
		 * A null rule is serialised as a default instance, so the output always holds every
		 * declared field.
		 */
		public static String buildJSON(ProductRulerId rulerId) {
			if (rulerId == null)
				rulerId = new ProductRulerId();
			StringBuilder builder = new StringBuilder();
			Field f[] = ProductRulerId.class.getDeclaredFields();
			builder.append("{");
			for (Field f1 : f) {
				try {
					builder.append(",\"");
					builder.append(f1.getName());
					builder.append("\":\"");
					builder.append(f1.get(rulerId));
					builder.append("\"");
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			builder.append("}");
			// Every field is written with a leading comma, giving "{,\"rulerId\":…"; the first
			// comma is always the one right after the brace, so removing it yields valid object
			// syntax.
			return builder.toString().replaceFirst(",", "");
		}
	}

	public static class UserInfo {
		public String id;
		public String name;
		public String token;

		public UserInfo(String id, String name, String token) {
			this.id = id;
			this.name = name;
			this.token = token;
		}

		public String toString() {
			return buildUserInfo(id, name, token);
		}
	}

	public static String buildUserInfo(String id, String name, String token) {
		return String.format("{\"Id\":\"%s\",\"N\":\"%s\",\"T\":\"%s\"}", id, name, token);
	}

	/**
	 * Reads three values by position regardless of their names, so input must follow
	 * buildUserInfo's Id, N, T order; null or short input is logged and returns the shared
	 * emptyUserInfo.
	 */
	public static UserInfo parseUserInfo(String str) {
		JsonReader jsonReader;
		try {
			jsonReader = new JsonReader(new StringReader(str));
			jsonReader.beginObject();
			jsonReader.nextName();
			String mIdVal = jsonReader.nextString();
			jsonReader.nextName();
			String tNameVal = jsonReader.nextString();
			jsonReader.nextName();
			String sTokenVal = jsonReader.nextString();
			jsonReader.endObject();
			jsonReader.close();
			return new UserInfo(mIdVal, tNameVal, sTokenVal);
		} catch (Exception e) {
			XulLog.e(TAG, e);
		}
		return emptyUserInfo;
	}

	private final static UserInfo emptyUserInfo = new UserInfo("", "", "");

	public static class PlayInfo {
		public String url;
		public String drmFlag;
		public String drmEncryptSolution;
		public String userId;          // 用户ID
		public String deviceId;        // 设备ID
		public String videoId;         // 影片ID
		public String videoType;       // 影片类型
		public String version;         // 版本号
		public String data;            // 详细数据

		public PlayInfo(String url, String drmFlag, String drmEncryptSolution, String userId, String deviceId, String videoId, String videoType, String version, String data) {
			this.url = url;
			this.drmFlag = drmFlag;
			this.drmEncryptSolution = drmEncryptSolution;
			this.userId = userId;
			this.deviceId = deviceId;
			this.videoId = videoId;
			this.videoType = videoType;
			this.version = version;
			this.data = data;
		}

		@Override
		public String toString() {
			return String.format("{\"url\":\"%s\",\"drmFlag\":\"%s\",\"drmEncryptSolution\":\"%s\",\"userId\":\"%s\","
							+ "\"deviceId\":\"%s\",\"videoId\":\"%s\",\"videoType\":\"%s\",\"version\":\"%s\",\"data\":\"%s\"}",
					url, drmFlag, drmEncryptSolution, userId, deviceId, videoId, videoType, version, data);
		}
	}

	/**
	 * Reads the nine keys by name with "" for absent ones; malformed JSON returns the shared
	 * emptyPlayInfo.
	 */
	public static PlayInfo parsePlayInfo(String jsonStr) {
		JSONObject jsonData;
		PlayInfo playInfo;
		try {
			jsonData = new JSONObject(jsonStr);
			String url = jsonData.optString("url");
			String drmFlag = jsonData.optString("drmFlag");
			String drmEncryptSolution = jsonData.optString("drmEncryptSolution");
			String userId = jsonData.optString("userId");
			String deviceId = jsonData.optString("deviceId");
			String videoId = jsonData.optString("videoId");
			String videoType = jsonData.optString("videoType");
			String version = jsonData.optString("version");
			String data = jsonData.optString("data");

			playInfo = new PlayInfo(url, drmFlag, drmEncryptSolution, userId, deviceId, videoId, videoType, version, data);
			return playInfo;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return emptyPlayInfo;
	}

	public static String buildPlayInfo(String url) {
		PlayInfo playInfo = new PlayInfo(url, "", "", "", "", "", "", "", "");
		return playInfo.toString();
	}

	/**
	 * Fills user id, device id and version from the current user, device and app at call time; the
	 * one-argument overload leaves those fields empty.
	 */
	public static String buildPlayInfo(String url, String drmFlag, String drmEncryptSolution, String videoId, String videoType, String data) {
		PlayInfo playInfo;
		String userId = UserInfoProvider.getUserInfo().id;
		String deviceId = DeviceInfo.getDeviceId();
		String version = AppVersion.getVersion();
		playInfo = new PlayInfo(url, drmFlag, drmEncryptSolution, userId, deviceId, videoId, videoType, version, data);

		return playInfo.toString();
	}

	private final static PlayInfo emptyPlayInfo = new PlayInfo("", "", "", "", "", "", "", "", "");

	/**
	 * Regroups a media node's playlist items into per-date buckets. Subclasses store and look up
	 * the bucket nodes, and receive the chosen current date. The shared _tmpDate and the
	 * SimpleDateFormat instances are reused across items, so one splitter must not run split
	 * concurrently.
	 */
	public static abstract class PlayBillSplitter<T> {
		protected Date _tmpDate = new Date();
		protected SimpleDateFormat _dateFormat;
		protected SimpleDateFormat _timeFormat;
		protected T _extInfo;

		/**
		 * Both formats use XulTime's time zone, so the date buckets and the "today" check agree
		 * with the app clock rather than the device default.
		 */
		public PlayBillSplitter(String dateFormat, String timeFormat) {
			_dateFormat = new SimpleDateFormat(dateFormat);
			_timeFormat = new SimpleDateFormat(timeFormat);
			_dateFormat.setTimeZone(XulTime.getTimeZone());
			_timeFormat.setTimeZone(XulTime.getTimeZone());
		}

		private static XulDataNode getNext(XulDataNode node, boolean reverse) {
			return reverse ? node.getPrev() : node.getNext();
		}

		public void split(XulDataNode mediaInfo, T extInfo) {
			split(mediaInfo, extInfo, false);
		}

		/**
		 * Moves items out of "playlist" into the buckets, so mediaInfo's playlist is emptied of
		 * every item that has playback time info. Items without time info are skipped and stay in
		 * place.
		 */
		public void split(XulDataNode mediaInfo, T extInfo, boolean reverse) {
			_extInfo = extInfo;
			long currentTime = XulTime.currentTimeMillis();
			XulDataNode playlistItem;
			// Reverse walks backward from the playlist's last child; forward starts at the first
			// child named "item".
			if (reverse) {
				XulDataNode playlist = mediaInfo.getChildNode("playlist");
				if (playlist != null) {
					playlistItem = playlist.getLastChild();
				} else {
					playlistItem = null;
				}
			} else {
				playlistItem = mediaInfo.getChildNode("playlist", "item");
			}

			String firstDate = null;
			String currentDate = null;
			// A null playlistItem (no playlist, or no item in it) skips the loop, and
			// setCurrentDate then receives null.
			for (; playlistItem != null; ) {
				XulDataNode playbackTime = playlistItem.getChildNode("playback", "time");
				if (playbackTime == null) {
					playlistItem = getNext(playlistItem, reverse);
					XulLog.e(TAG, "invalid playback item(no time info)");
					continue;
				}
				long begin = XulUtils.tryParseLong(playbackTime.getAttributeValue("begin"));
				long end = XulUtils.tryParseLong(playbackTime.getAttributeValue("end"));
				// begin and end are epoch seconds and are scaled to milliseconds before
				// formatting.
				_tmpDate.setTime(begin * 1000L);

				String itemDateStr = _dateFormat.format(_tmpDate);
				if (firstDate == null) {
					firstDate = itemDateStr;
				}

				// Buckets are keyed by the formatted date string, so two items on the same
				// calendar day in XulTime's zone share one bucket created on first sight.
				XulDataNode dateNode = getDateInfo(itemDateStr);
				XulDataNode dateSubItems;
				if (dateNode == null) {
					dateNode = XulDataNode.obtainDataNode("item");
					dateSubItems = dateNode.appendChild("sub_items");
					String name;
					// Today's bucket gets the label from formatDateInfo and is remembered as the
					// current date.
					if (XulTime.isSameDate(begin * 1000L, currentTime)) {
						name = formatDateInfo(_tmpDate, itemDateStr, true);
						currentDate = itemDateStr;
					} else {
						name = formatDateInfo(_tmpDate, itemDateStr, false);
					}
					dateNode.appendChild("name", name);
					dateNode.appendChild("id", itemDateStr);
					addDateInfo(itemDateStr, dateNode);
				} else {
					dateSubItems = dateNode.getChildNode("sub_items");
				}

				StringBuffer itemTimeInfo = formatTimeInfo(begin, end, new StringBuffer());

				// The next sibling is captured before the item is detached, so the walk does not
				// depend on the item's links after it moves to a bucket.
				XulDataNode next = getNext(playlistItem, reverse);
				playlistItem.getParent().removeChild(playlistItem);
				playbackTime.setValue(itemTimeInfo.toString());
				// Prepending while walking backward keeps each bucket in original playlist order,
				// just as appending does on the forward walk.
				if (reverse) {
					dateSubItems.prependChild(playlistItem);
				} else {
					dateSubItems.appendChild(playlistItem);
				}
				playlistItem = next;
			}

			// Without an item dated today, the first date encountered becomes current: the
			// earliest in forward mode and the last in reverse mode.
			if (currentDate == null) {
				currentDate = firstDate;
			}

			setCurrentDate(currentDate);
		}

		/**
		 * Writes "begin - end" in the time format into the buffer and returns that same buffer;
		 * the playback time node's value is replaced with this text.
		 */
		protected StringBuffer formatTimeInfo(long begin, long end, StringBuffer itemTimeInfo) {
			_tmpDate.setTime(begin * 1000);
			_timeFormat.format(_tmpDate, itemTimeInfo, new FieldPosition(0));
			_tmpDate.setTime(end * 1000);
			itemTimeInfo.append(" - ");
			_timeFormat.format(_tmpDate, itemTimeInfo, new FieldPosition(0));
			return itemTimeInfo;
		}

		/**
		 * Overridable; the default returns a fixed label for today and the raw date string
		 * otherwise.
		 */
		protected String formatDateInfo(Date date, String str, boolean isToday) {
			if (isToday) {
				return "今天";
			}
			return str;
		}

		protected abstract XulDataNode getDateInfo(String itemDateStr);

		protected abstract void setCurrentDate(String currentDate);

		protected abstract void addDateInfo(String itemDateStr, XulDataNode dateNode);
	}

	/**
	 * Flattens clones of every group's product_list children into one new list, so the source tree
	 * is not modified. Without singleFirst, products keep group-then-list order.
	 */
	public static XulDataNode getProductList(XulDataNode groupListNode, boolean singleFirst) {
		if (groupListNode == null) {
			return null;
		}
		XulDataNode plNode = XulDataNode.obtainDataNode("product_list");
		ArrayList<XulDataNode> pList = new ArrayList<>();
		int index = 0;
		for (XulDataNode groupNode = groupListNode.getFirstChild(); groupNode != null; groupNode = groupNode.getNext()) {
			XulDataNode productListNode = groupNode.getChildNode("product_list");
			if (productListNode != null) {
				for (XulDataNode productNode = productListNode.getFirstChild(); productNode != null; productNode = productNode.getNext()) {
					XulDataNode product = productNode.makeClone();
					// Products whose product_type check matches "single" get index -1, and the
					// others get 0, 1, 2, … in encounter order; sorting by this index puts the -1
					// items first.
					if (singleFirst) {
						if ("single".equals(productNode.getAttribute("product_type"))) {
							product.setAttribute("index", "-1");
						} else {
							product.setAttribute("index", String.valueOf(index++));
						}
						pList.add(product);
					} else {
						plNode.appendChild(product);
					}
				}
			}
		}
		if (singleFirst) {
			// Collections.sort is stable, so items with equal index, such as all the -1 entries,
			// keep their encounter order.
			Collections.sort(pList, new Comparator() {
				@Override
				public int compare(Object a, Object b) {
					XulDataNode a1 = (XulDataNode) a;
					XulDataNode b1 = (XulDataNode) b;
					Integer ia = XulUtils.tryParseInt(a1.getAttributeValue("index"), 0);
					Integer ib = XulUtils.tryParseInt(b1.getAttributeValue("index"), 0);
					return ia.compareTo(ib);
				}
			});
			for (XulDataNode product : pList) {
				plNode.appendChild(product);
			}
		}
		return plNode;
	}

	/**
	 * Concatenates clones of every product's buy_methods children in product order; duplicates
	 * across products are kept.
	 */
	public static XulDataNode getBuyMethodList(XulDataNode productListNode) {
		if (productListNode == null) {
			return null;
		}
		XulDataNode mlNode = XulDataNode.obtainDataNode("buy_methods");
		for (XulDataNode productNode = productListNode.getFirstChild(); productNode != null; productNode = productNode.getNext()) {
			XulDataNode methodsNode = productNode.getChildNode("buy_methods");
			if (methodsNode != null) {
				for (XulDataNode methodNode = methodsNode.getFirstChild(); methodNode != null; methodNode = methodNode.getNext()) {
					mlNode.appendChild(methodNode.makeClone());
				}
			}
		}
		return mlNode;
	}

	/**
	 * Normalises empty, null and the literal strings "null" and "NULL" to "", so the result is
	 * never null.
	 */
	public static String nullToString(String param) {
		if (TextUtils.isEmpty(param) || "null".equals(param) || "NULL".equals(param)) {
			return "";
		}
		return param;
	}
}
