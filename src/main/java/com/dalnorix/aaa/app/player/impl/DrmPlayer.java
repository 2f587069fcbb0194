/*
 * Wraps another player and turns the play-info string it receives into a playable URL before
 * opening it. When the parsed info has drmFlag "1" and the DRM_UNITEND solution, it packs the
 * user, device, video, type, version and data fields into a JSON string and asks UnitendDrmHelper
 * for a DRM URL. Any other flagged solution only raises a toast and an error log. The resulting
 * URL, rewritten or not, goes to ProxyPlayer.open.
 */
package com.dalnorix.aaa.app.player.impl;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.helper.UnitendDrmHelper;
import com.dalnorix.aaa.app.player.XulMediaPlayer;
import com.dalnorix.aaa.app.provider.DataModelUtils;
import com.dalnorix.aaa.app.widget.CustomToast;
import com.dalnorix.xulapp.utils.XulLog;

import org.json.JSONException;
import org.json.JSONObject;

public class DrmPlayer extends ProxyPlayer {
	private static final String TAG = DrmPlayer.class.getSimpleName();
	public static final String DRM_UNITEND = "unitend";

	public DrmPlayer(XulMediaPlayer hostPlayer) {
		super(hostPlayer);
	}

	public DrmPlayer(boolean singlePlayer, boolean disposablePlayer) {
		super(new XulAndroidPlayer(singlePlayer, disposablePlayer));
	}

	public DrmPlayer(boolean singlePlayer) {
		this(singlePlayer, false);
	}

	/**
	 * Wraps a new XulAndroidPlayer with both singlePlayer and disposablePlayer false.
	 */
	public DrmPlayer() {
		this(false);
	}

	@Override
	public boolean open(String playInfoNew_str) {
		DataModelUtils.PlayInfo playInfoNew = DataModelUtils.parsePlayInfo(playInfoNew_str);

		if ("1".equals(playInfoNew.drmFlag)) {
			if (DRM_UNITEND.equals(playInfoNew.drmEncryptSolution)) {// Unitend_DRM
				String url = playInfoNew.url;

				String video_type = "";
				// Maps the content kind to the code sent as nns_video_type: vod becomes "0", live
				// "1" and playback "2"; any other value leaves the empty string.
				switch (playInfoNew.videoType) {
					case "vod"://点播
						video_type = "0";
						break;
					case "live":
						video_type = "1";//直播
						break;
					case "playback":
						video_type = "2";//回看
						break;
				}

				JSONObject jsonObject;
				jsonObject = new JSONObject();
				try {
					jsonObject.put("nns_user_id", playInfoNew.userId);
					jsonObject.put("nns_device_id", playInfoNew.deviceId);
					jsonObject.put("nns_video_id", playInfoNew.videoId);
					// 0-点播 1-直播 2-回看
					jsonObject.put("nns_video_type", video_type);
					jsonObject.put("nns_version", playInfoNew.version);
					jsonObject.put("nns_data", playInfoNew.data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String authenticationInfo = jsonObject.toString();
				playInfoNew.url = UnitendDrmHelper.getInstance().getDrmUrl(url, authenticationInfo);
			} else {
				CustomToast.showToast(App.getAppContext(), "上报DRM能力错误:" + playInfoNew.drmEncryptSolution);
				XulLog.e(TAG, "playInfo.drmEncryptSolution=" + playInfoNew.drmEncryptSolution);
			}
		}

		// Unflagged info, and flagged info with an unknown solution, reach the host with the URL
		// exactly as parsed.
		return super.open(playInfoNew.url);
	}
}
