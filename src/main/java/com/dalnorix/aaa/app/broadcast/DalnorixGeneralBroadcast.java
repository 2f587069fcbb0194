/*
 * Receives broadcast commands from other apps and turns them into page openings. onReceive accepts
 * either of two actions and requires non-empty "data" (JSON) and "source" extras. It reads "cmd"
 * from the JSON and asks createHelper for the matching GeneralHelperIface. Each helper runs in a
 * fixed order: checkParams validates the JSON and stores the parsed fields on the helper, then
 * dealAction reads those fields to build an "extInfo" data node and opens the player, the detail
 * page, a web page or a third-party app through UiManager. Missing or malformed input is logged
 * and the broadcast is dropped.
 */
package com.dalnorix.aaa.app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalnorix.aaa.app.UiManager;
import com.dalnorix.aaa.app.helper.CpHelper;
import com.dalnorix.aaa.app.provider.DataModelUtils;
import com.dalnorix.aaa.app.utils.GeneralUtils;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DalnorixGeneralBroadcast extends BroadcastReceiver {
    private static final String TAG = DalnorixGeneralBroadcast.class.getSimpleName();
    private static final String ACTION = "com.dalnorix.aaa.app.general.action";
    private static final String ACTION_OLD = "com.dalnorix.general.action";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (! (ACTION.equals(action) || ACTION_OLD.equals(action))) {
            XulLog.e(TAG, "action is not support");
            return;
        }

        String data = intent.getStringExtra("data");
        if (TextUtils.isEmpty(data)) {
            XulLog.e(TAG, "data param is null");
            return;
        }

        String source = intent.getStringExtra("source");
        if (TextUtils.isEmpty(source)) {
            XulLog.e(TAG, "source param is null");
            return;
        }

        // A JSONException is only printed here; leaving dataJson null sends it to the format-error
        // log below.
        JSONObject dataJson = null;
        try{
            dataJson = new JSONObject(data);
        }catch(JSONException e){
            e.printStackTrace();
        }
        if (dataJson == null) {
            XulLog.e(TAG, "data param format error:"+data);
            return;
        }
        XulLog.d(TAG, "data param is "+dataJson.toString());

        // optString returns an empty string for a missing key, so an absent cmd is caught by the
        // emptiness check.
        String cmd = dataJson.optString("cmd");

        if (TextUtils.isEmpty(cmd)) {
            XulLog.e(TAG, "cmd is null");
            return;
        }

        // Each broadcast gets a new helper, because checkParams stores fields on the instance that
        // dealAction reads next.
        GeneralHelperIface helper = createHelper(cmd);

        if (helper == null) {
            XulLog.e(TAG, "cmd is not support:"+cmd);
            return;
        }
        if (!helper.checkParams(dataJson)) {
            XulLog.e(TAG, "params error:"+dataJson.toString());
            return;
        }

        // dealAction relies on the fields set by the successful checkParams call above.
        helper.dealAction(dataJson, source);
    }

    /**
     * Maps a cmd string to a fresh helper; an unknown or empty cmd gives null, which onReceive
     * logs as unsupported.
     */
    public GeneralHelperIface createHelper(String cmd) {
        GeneralHelperIface ret = null;
        if (!TextUtils.isEmpty(cmd)) {
            if ("playRePlay".equals(cmd)) {
                ret =new PlaybackHelperImpl();
            } else if ("playVideo".equals(cmd)) {
                ret = new VodHelperImpl();
            } else if (CategoryHelperImpl.CMD.equals(cmd)) {
                ret = new CategoryHelperImpl();
            } else if (DetailHelperImpl.CMD.equals(cmd)) {
                ret = new DetailHelperImpl();
            } else if (LiveHelperImpl.CMD.equals(cmd)) {
                ret = new LiveHelperImpl();
            }
        }
        return ret;
    }

    /**
     * Parses beginTime with the given pattern in the XulTime time zone. It returns null for an
     * empty argument or a parse error, and the break out of do-while(false) acts as an early exit.
     */
    public static Date string2Date(String beginTime, String format) {
        Date ret = null;
        do {
            if (TextUtils.isEmpty(format) || TextUtils.isEmpty(beginTime)) {
                break;
            }

            SimpleDateFormat sdf = new SimpleDateFormat(format);
            sdf.setTimeZone(XulTime.getTimeZone());
            try {
                ret = sdf.parse(beginTime);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (false);
        return ret;
    }

    public class PlaybackHelperImpl implements GeneralHelperIface {
        private String videoId;
        private String beginTime;
        private String endTime;
        private String cpSource;

        /**
         * Requires video_id, day, start_time and duration; on success it stores beginTime and
         * endTime as epoch seconds for dealAction.
         */
        @Override
        public boolean checkParams(JSONObject dataJson) {
            boolean ret = false;
            do {
                videoId = dataJson.optString("video_id");
                String day = dataJson.optString("day");
                String start_time = dataJson.optString("start_time");
                String duration  = dataJson.optString("duration");
                cpSource  = dataJson.optString("source");
                if (TextUtils.isEmpty(videoId)
                        || TextUtils.isEmpty(day)
                        || TextUtils.isEmpty(start_time)
                        || TextUtils.isEmpty(duration)) {
                    break;
                }
                // Non-numeric text parses to 0, so it is rejected along with an explicit 0, and
                // values of 21600 or more are rejected too.
                int dRealDuration = XulUtils.tryParseInt(duration, 0);
                if (dRealDuration == 0 || dRealDuration >= 21600) {
                    XulLog.e(TAG, "duration is error");
                    break;
                }

                // day and start_time are joined and read as one yyyyMMddHHmmss value, so day must
                // be yyyyMMdd and start_time must be HHmmss.
                Date sRealStartTime = string2Date(day+start_time, "yyyyMMddHHmmss");

                if (sRealStartTime == null) {
                    XulLog.e(TAG, "day or start_time format is error");
                    break;
                } else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(sRealStartTime);
                    calendar.setTimeZone(XulTime.getTimeZone());
                    // endTime is the start plus the duration in seconds; for example, a start of
                    // 1000 epoch seconds and a duration of 3600 give beginTime "1000" and endTime
                    // "4600".
                    calendar.add(Calendar.SECOND,dRealDuration);
                    Date calendarTime = calendar.getTime();
                    beginTime = String.valueOf(sRealStartTime.getTime()/1000);
                    endTime = String.valueOf(calendarTime.getTime()/1000);
                }

                ret = true;
            } while (false);
            return ret;
        }

        @Override
        public void dealAction(JSONObject dataJson, String source) {
            // The time range is passed as "begin,end" in epoch seconds, e.g. "1000,4600".
            String prevue = beginTime + "," + endTime;
            XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
            String autoConvert = "2";
            extInfo.appendChild("mediaId", DataModelUtils.buildMediaId(videoId, "2", prevue, "", autoConvert));
            extInfo.appendChild("cpSource", cpSource);
            UiManager.openUiPage("media_player", extInfo);
        }
    }

    public class VodHelperImpl implements GeneralHelperIface {
        String position;
        String videoId;
        String cpSource;
        String videoIndex;

        /**
         * Only cp_video_id is required; position, source and cp_video_index may be empty.
         */
        @Override
        public boolean checkParams(JSONObject dataJson) {
            boolean ret = false;
            do {
                videoId = dataJson.optString("cp_video_id");
                position = dataJson.optString("position");
                cpSource = dataJson.optString("source");
                videoIndex = dataJson.optString("cp_video_index");
                if (!TextUtils.isEmpty(videoId)) {
                    ret = true;
                    break;
                }
            } while (false);

            return ret;
        }

        @Override
        public void dealAction(JSONObject dataJson, String source) {
                XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
                String autoConvert = "2";
                // An empty or non-numeric position falls back to "0", so buildMediaId always gets
                // a numeric offset.
                if (TextUtils.isEmpty(position) || !GeneralUtils.isNumeric(position)) {
                    position = "0";
                }
                extInfo.appendChild("mediaId", DataModelUtils.buildMediaId(videoId, "0", videoIndex, "", autoConvert, position));
                extInfo.appendChild("cpSource", cpSource);
                UiManager.openUiPage("media_player", extInfo);
        }
    }

    public class CategoryHelperImpl implements GeneralHelperIface {
        private static final String CMD = "showCategory";
        private String asset_id;
        private String category_id;

        @Override
        public boolean checkParams(JSONObject dataJson) {
            boolean ret = false;
            do {
                asset_id = dataJson.optString("cp_asset_id");
                category_id = dataJson.optString("cp_category_id");
                if (!TextUtils.isEmpty(asset_id) && !TextUtils.isEmpty(category_id)) {
                    ret = true;
                    break;
                }
            } while (false);
            return ret;
        }

        @Override
        public void dealAction(JSONObject dataJson, String source) {

        }
    }

    public class DetailHelperImpl implements GeneralHelperIface {
        private static final String CMD = "showDetail";
        private String video_id;
        private String asset_id;
        private String category_id;
        private String cp_id;
        private String cpSource;

        @Override
        public boolean checkParams(JSONObject dataJson) {
            boolean ret = false;
            // The loop body runs once and every path breaks, so it works like the do-while(false)
            // blocks in the other helpers.
            while (true) {
                video_id = dataJson.optString("cp_video_id");
                asset_id = dataJson.optString("cp_asset_id");
                category_id = dataJson.optString("cp_category_id");
                cp_id = dataJson.optString("cp_id");
                // A missing category id gets the fixed default "1000", so buildCategoryId always
                // receives a non-empty value.
                if (TextUtils.isEmpty(category_id)) {
                    category_id = "1000";
                }
                cpSource = dataJson.optString("source");

                if (!TextUtils.isEmpty(video_id)) {
                    ret = true;
                    break;
                }
                break;
            }
            return ret;
        }

        @Override
        public void dealAction(JSONObject dataJson, String source) {

            // autoConvert is "0" only for one fixed cpSource value; every other source, including
            // an empty one, uses "2".
            String autoConvert = "DALNORIX".equals(cpSource) ? "0" : "2";
            XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
            extInfo.appendChild("mediaId", DataModelUtils.buildMediaId(video_id, "0", "", "", autoConvert));
            extInfo.appendChild("categoryId", DataModelUtils.buildCategoryId(asset_id, category_id));
            extInfo.appendChild("cpSource", cpSource);
            // The cp info decides how the detail is shown: inSide opens the in-app detail page,
            // isWeb opens the configured web URL, and otherwise a third-party app is launched with
            // its package name and download address.
            CpHelper.CpInfo cpInfo = CpHelper.getCpInfo(cp_id);
            if (cpInfo.inSide) {
                XulLog.d(TAG, "openDetail : open isSide");
                UiManager.openUiPage("page_media_detail", extInfo);
            } else if (cpInfo.isWeb) {
                String webEpgurl = cpInfo.webEpgurl;
                if (!TextUtils.isEmpty(webEpgurl)) {
                    XulLog.d(TAG, "openDetail : open isWeb");
                    // Guarantees a query part: a URL without "?" becomes
                    // URL?&cp_action=show_details&cp_video_id=..., while one that already has a
                    // query just gets the parameters appended with "&".
                    if (!webEpgurl.contains("?")) {
                        webEpgurl += "?";
                    }
                    webEpgurl += "&cp_action=show_details&cp_video_id=" + video_id +
                            "&cp_asset_id="+asset_id+"&cp_category_id=" + category_id +
                            "&cp_data=";
                    extInfo.appendChild("ex_url", webEpgurl);
                    UiManager.openThirdApp("m_open_web", extInfo);
                } else {
                    XulLog.d(TAG, "openDetail : open isWeb Error");
                }
            } else {
                XulLog.d(TAG, "openDetail : ! open isWeb");
                extInfo.appendChild("third_app_package_name", cpInfo.packageName);
                extInfo.appendChild("third_video_id", video_id);
                extInfo.appendChild("third_app_download_addr", cpInfo.downloadUrl);

                UiManager.openThirdApp("m_open_third_app_detail_page", extInfo);
            }
        }
    }

    public class LiveHelperImpl implements GeneralHelperIface {
        private static final String CMD = "playLive";
        private String video_id;
        private String cpSource;

        @Override
        public boolean checkParams(JSONObject dataJson) {
            video_id = dataJson.optString("video_id");
            cpSource = dataJson.optString("source");
            // Only video_id is required; the live media type id is resolved later in dealAction
            // through mediaType2Id.
            return !TextUtils.isEmpty(video_id);
        }

        @Override
        public void dealAction(JSONObject dataJson, String source) {
            String autoConvert = "DALNORIX".equals(cpSource) ? "0" : "2";
            XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
            extInfo.appendChild("mediaId", DataModelUtils.buildMediaId(video_id, DataModelUtils.mediaType2Id("live"), "", "", autoConvert));
            extInfo.appendChild("cpSource", cpSource);
            XulLog.d(TAG, "openLive");
            UiManager.openUiPage("media_player", extInfo);
        }
    }

    /**
     * checkParams must be called and must return true before dealAction, which reads the fields
     * that checkParams stored.
     */
    private interface GeneralHelperIface {
        boolean checkParams(JSONObject dataJson);
        void dealAction(JSONObject dataJson, String source);
    }
}
