/*
 * Wraps agent-proxy and account calls for a player. Loading the class fetches the LibUDRMPlayer
 * singleton, and the constructor configures logging and a local path on LibUDRM. startPlayerAgent
 * stores the play URL, sets authentication and starts background agent 0, polling until it reports
 * a port. makeUrl then turns the stored URL into a loopback proxy URL, so it belongs after
 * startPlayerAgent. Environment, bind and bind-status calls return native codes folded into groups
 * by mappedErrorNum, and stopPlayerAgent shuts agent 0 down.
 */
package com.quarolix.udrm.util;

import android.util.Log;

public class UDRMPlaylistProxy {
	private int port = 0;
	private String playUrl = null;
	/**
	 * Fetched once when the class loads; if getInstance throws, the exception is printed and the
	 * field stays null.
	 */
	private static LibUDRMPlayer sInstance = null;
	/**
	 * Static, so each new proxy replaces the reference set by the previous constructor.
	 */
	private static LibUDRM mLibUDRM;
	private static final String TAG = "UDRMPlaylistProxy";

	static {

		try {
			sInstance = LibUDRMPlayer.getInstance();

		} catch (LibUDRMException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param sdPath
	 *            UDRM库路径(初始化路径)
	 * */
	public UDRMPlaylistProxy(String sdPath) {
		// Sets log levels 3 and 3, a log file at sdPath/udrmagent.log and a local directory at
		// sdPath/.UDRM; a LibUDRMException is printed and construction still completes.
		try {
			mLibUDRM = LibUDRM.getInstance();
			mLibUDRM.UDRMAgentInitLog(3, 3, sdPath + "/udrmagent.log");
			mLibUDRM.UDRMAgentDeviceLocalPath(sdPath + "/.UDRM");
		} catch (LibUDRMException e) {
			e.printStackTrace();
		}

	}

	public String makeUrl() {
		if (port > 0) {
			playUrl = String.format("http://127.0.0.1:%d/proxy/%s", port, playUrl.substring(7, playUrl.length()));
		}

		return playUrl;

	}

	/**
	 * @param url
	 *            播放地址
	 * @param authenticationInfo
	 *            鉴权信息
	 * */
	public int startPlayerAgent(String url, String authenticationInfo) {

		this.playUrl = url;

		sInstance.BackgroundAgentSetAuthorizationURL(0, 1, authenticationInfo);

		port = StartBackgroundAgent(url);

		return port;
	}

	/**
	 * One port check follows init, then one more after each 50 ms sleep, about 2.5 s in total.
	 * Returns -1 if init failed, otherwise the last port read, which can be zero or negative after
	 * the timeout.
	 */
	private int StartBackgroundAgent(String pchPlayURl) {
		int port = -1;
		int time = 50;
		int returnResult = sInstance.BackgroundAgentInit(0, pchPlayURl, 8098);
		if (returnResult < 0) {
			port = -1;
		} else {

			// 轮询代理端口，最多等待50次，每次50毫秒
			port = sInstance.BackgroundAgentGetPort(0);
			while (true) {
				if (port > 0 || time <= 0) {
					break;
				}

				try {
					Thread.sleep(50);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				port = sInstance.BackgroundAgentGetPort(0);

				time--;
			}

		}
		return port;
	}

	/**
	 * 停止代理线程
	 * */
	public int stopPlayerAgent() {

		return sInstance.BackgroundAgentDeinit(0);

	}

	/**
	 * 保留接口，直接返回0
	 * */
	public int initUdrmAgent() {
		return 0;
	}

	/**
	 * 保留接口，直接返回0
	 * */
	public int destroyUdrmAgent() {
		return 0;
	}

	/**
	 * 设置UDRM引擎环境信息
	 * 
	 * @param userName
	 * 
	 * @param passWord
	 * 
	 * @param macAddress
	 * 
	 * @param deviceName
	 * 
	 * @param drmUrl
	 * */
	public int setUdrmAgentEnv(String userName, String passWord, String macAddress, String deviceName, String drmUrl) {

		int error;
		int state;
		Log.i(TAG, "setUdrmAgentEnv");

		state = sInstance.UDRMAgentSetEnv(userName, passWord, macAddress, deviceName, drmUrl);

		if (state == 0) {
			Log.i(TAG, "UDRMInit serenv :" + state + ",setenv succesful");
		}

		// Collapses the raw native code through mappedErrorNum; 0 passes through unchanged.
		error = mappedErrorNum(state);

		return error;
	}

	/**
	 * 检查绑定状态是否绑定
	 * @return 如果返回状态为0，则表示已经绑定，否则表示未绑定
	 * */
	public int checkUdrmAgentBindStatus() {
		int state = sInstance.UDRMAgentCheckBindStatus();

		state = mappedErrorNum(state);

		return state;
	}

	/**
	 * UDRM引擎绑定操作,绑定状态可以使用checkUdrmAgentBindStatus()检查
	 * 
	 * @param userName
	 * 
	 * @param password
	 * 
	 * @param macAddress
	 * 
	 * @param deviceName
	 * */
	public int bindUdrmAgent(String userName, String password, String macAddress, String deviceName) {
		int state;
		state = sInstance.UDRMAgentBindDevice(userName, password, macAddress, deviceName);
		// On failure the returned code comes from UDRMAgentGetDebugError, not from the bind call,
		// and is then mapped.
		if (state != 0) {
			state = getDebugError();
			state = mappedErrorNum(state);

		}
		return state;
	}

	private int getDebugError() {

		int[] u32ErrorMsgDebugLength = new int[2];
		byte[] pchErrorMsgDebug = new byte[1024];
		u32ErrorMsgDebugLength[0] = pchErrorMsgDebug.length;
		int newState = sInstance.UDRMAgentGetDebugError(pchErrorMsgDebug, u32ErrorMsgDebugLength);

		// Decodes with the platform default charset, up to the length the native call wrote into
		// slot 1.
		String debugErrorInfo = new String(pchErrorMsgDebug, 0, u32ErrorMsgDebugLength[1]);

		Log.i(TAG, "UDRMInit error : " + newState + ",debugErrorInfo : " + debugErrorInfo);
		return newState;
	}

	/**
	 * 注册UDRM 引擎工作状态监听器
	 * @param udrmNotifyListener 接收UDRM引擎工作状态
	 * */
	public int setOnUdrmAgentNotifyListener(UdrmPlayerListener.OnUdrmNotifyListener udrmNotifyListener) {
		
		return sInstance.setOnUDRMNotifyListener(udrmNotifyListener);
	}

	/**
	 * Folds native error codes into four groups: -1 (network), -4 (player), -3 (authentication)
	 * and -2. Any code not listed, including 0 and positives, is returned as is. Examples: -30
	 * gives -1, -1 gives -4, -9 gives -3, -4 gives -2. Raw -1 to -4 are all listed, so a result in
	 * that range is always a group code.
	 */
	private int mappedErrorNum(int errorNum) {
		Log.i(TAG, "mappedErrorNum errorNum : " + errorNum);
		int mapErrorNum = errorNum;
		switch (mapErrorNum) {

		case -157:
		case -156:
		case -148:
		case -147:

		case -125:
		case -124:
		case -77:
		case -76:
		case -75:
		case -74:
		case -73:
		case -72:

		case -71:
		case -69:
		case -67:
		case -66:

		case -55:
		case -53:
		case -52:

		case -47:

		case -44:
		case -43:
		case -42:

		case -39:

		case -33:
		case -32:
		case -31:
		case -30:
		case -29:
		case -28:
		case -27:
		case -26:
		case -25:
		case -24:
		case -23:

			mapErrorNum = -1;// 网络错误
			break;

		case -158:
		case -155:
		case -154:
		case -153:

		case -149:
		case -146:
		case -145:
		case -144:
		case -143:
		case -142:
		case -141:
		case -140:
		case -139:
		case -138:
		case -137:
		case -136:
		case -135:
		case -134:
		case -133:
		case -132:
		case -131:
		case -130:
		case -129:
		case -128:
		case -127:
		case -126:

		case -123:

		case -121:
		case -120:
		case -119:

		case -117:
		case -116:

		case -113:
		case -112:
		case -111:

		case -103:

		case -101:

		case -98:
		case -97:
		case -96:
		case -95:
		case -94:
		case -93:
		case -92:
		case -91:
		case -90:
		case -89:
		case -88:
		case -87:
		case -86:
		case -85:
		case -84:
		case -83:
		case -82:
		case -81:
		case -80:
		case -79:
		case -78:

		case -62:
		case -61:
		case -60:
		case -59:
		case -58:
		case -57:
		case -56:

		case -46:
		case -45:

		case -34:
		case -22:
		case -21:
		case -20:
		case -19:
		case -18:
		case -17:
		case -15:
		case -10:
		case -8:
		case -7:

		case -6:
		case -5:

		case -3:

		case -2:

		case -1:

			mapErrorNum = -4;// 播放器错误
			break;

		case -152:
		case -151:
		case -150:

		case -122:

		case -110:
		case -109:
		case -108:
		case -107:
		case -106:
		case -105:
		case -104:

		case -102:

		case -54:

		case -38:
		case -37:
		case -36:
		case -35:

		case -16:
		case -14:
		case -13:
		case -12:
		case -9:

			mapErrorNum = -3;// 鉴权错误
			break;

		case -118:
		case -115:
		case -114:

		case -100:
		case -99:

		case -70:
		case -68:
		case -65:
		case -64:
		case -63:

		case -51:
		case -50:
		case -49:
		case -48:

		case -41:
		case -40:

		case -11:
		case -4:

			// Fourth group, left without a label here.
			mapErrorNum = -2;
			break;

		default:
			break;
		}

		return mapErrorNum;
	}
}
