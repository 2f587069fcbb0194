/*
 * Java side of a native player and agent library. A static initializer reads /proc/cpuinfo and
 * loads one of two native library builds, and a lazily created singleton wraps the native
 * instance. getInstance() creates the object, runs init() (which calls nativeInit once) and then
 * UDRMAgentInit(). destroy() and setAout(..., true) tear down and reinitialize that same instance.
 * Surface changes reach native code through a SurfaceHolder callback registered by setDisplay(),
 * audio output is delegated to an Aout object, and native notifications come back through the
 * static onUDRMNotifyListener.
 */
package com.quarolix.udrm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

public class LibUDRMPlayer {

	private static final String TAG = "UDRM/LibUDRM";

	public final static int UDRM_AGENT_FORMAT_NONE = 0;
	public final static int UDRM_AGENT_FORMAT_MP4 = 1;

	/**
	 * Single shared instance, read and written under the LibUDRMPlayer class monitor; the static
	 * synchronized setAout locks that same monitor.
	 */
	private static LibUDRMPlayer sInstance = null;
	private static boolean sUseIomx = true;
	/**
	 * Selected audio output, one of the AOUT_* values below, assigned only by setAout(); it is
	 * static, so every caller shares it.
	 */
	private static int sAout = 0;

	private final static int AOUT_AUDIOTRACK = 0;
	private final static int AOUT_AUDIOTRACK_JAVA = 1;
	private final static int AOUT_OPENSLES = 2;

	/**
	 * Set by the static initializer: isv7 when an armv7 build was loaded, and isneon as well when
	 * the neon build was chosen.
	 */
	public static boolean isv7;
	public static boolean isneon;

	private Surface mSurface;
	private SurfaceHolder mSurfaceHolder;

	SurfaceHolder sHolder = null;
	public int mLibUDRMInstance = 0;
	private int mMediaPlayerInstance = 0;

	/**
	 * Makes init() run nativeInit at most once; destroy() clears it so a later init() calls
	 * nativeInit again.
	 */
	private boolean mIsInitialized = false;
	private Aout mAout = new Aout();

	static {
		isv7 = false;
		isneon = false;
		// Example: cpuinfo containing both 'armv7' and 'neon' loads the neon build, and 'armv7'
		// without 'neon' loads the v7 build. Without 'armv7' nothing is loaded, even if 'neon'
		// appears, and both flags stay false.
		try {
			int isV7_Neon[] = fetch_cpu_info();
			if (isV7_Neon[0] != -1 && isV7_Neon[1] != -1) {
				Log.i(TAG, "Load neon!!!!!!!!!!!");

				System.loadLibrary("udrm2w2_Android");
				System.loadLibrary("udrmplayer_neon");
				System.out.println("-------udrmplayer_neon");
				isv7 = true;
				isneon = true;
			} else if (isV7_Neon[0] != -1) {
				Log.i(TAG, "Load v7 no neon.!!!!!!");
				System.loadLibrary("udrm2w2_Android");
				System.loadLibrary("udrmplayer_v7");
				System.out.println("-------udrmplayer_v7");
				isv7 = true;
				isneon = false;
			}
		} catch (UnsatisfiedLinkError ule) {
			// A library that fails to load ends the whole process with exit status 1.
			Log.e(TAG, "Can't load udrmjni library: " + ule);
			System.exit(1);
		} catch (SecurityException se) {
			Log.e(TAG, "Encountered a security issue when loading vlcjni library: " + se);
			System.exit(1);
		}
	}

	/**
	 * Keeps native rendering pointed at the current surface: every size or format change passes
	 * the holder's surface again, and destruction passes null.
	 */
	private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (holder != null) {
				mSurface = holder.getSurface();
			} else {
				mSurface = null;
			}
			nativeSetSurface(mSurface);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {

			nativeSetSurface(null);
		}
	};

	/**
	 * Runs cat on /proc/cpuinfo through CMDExecute and returns the positions of 'armv7' and 'neon'
	 * in the lowercased text, with -1 meaning absent. Lowercasing lets 'ARMv7' or 'NEON' match
	 * too. An IOException is printed and leaves the text empty, so both entries are -1.
	 */
	public static int[] fetch_cpu_info() {
		String result = "";
		CMDExecute cmdexe = new CMDExecute();
		try {
			String[] args = { "/system/bin/cat", "/proc/cpuinfo" };

			result = cmdexe.run(args, "/system/bin/");
			Log.v("result", "result=" + result);

		} catch (IOException ex) {
			ex.printStackTrace();
		}
		result = result.toLowerCase();
		int[] ret = new int[2];
		ret[0] = result.indexOf("armv7");
		ret[1] = result.indexOf("neon");
		return ret;
	}

	/**
	 * Lazily creates the singleton under the class lock. If init() throws, the field is reset to
	 * null before rethrowing, so the next call starts over. UDRMAgentInit() runs only after a
	 * successful init(), and its result is not checked.
	 */
	public static LibUDRMPlayer getInstance() throws LibUDRMException {
		synchronized (LibUDRMPlayer.class) {
			if (sInstance == null) {

				sInstance = new LibUDRMPlayer();
				try {
					sInstance.init();
				} catch (LibUDRMException e) {
					sInstance = null;
					throw e;
				}

				sInstance.UDRMAgentInit();
			}
		}

		return sInstance;
	}

	/**
	 * Returns the singleton without creating it; null before the first successful getInstance().
	 */
	public static LibUDRMPlayer getExistingInstance() {
		synchronized (LibUDRMPlayer.class) {
			return sInstance;
		}
	}

	@Override
	public void finalize() {
		if (mLibUDRMInstance != 0) {
			Log.d(TAG, "libUDRM is was destroyed yet before finalize()");
			sInstance.UDRMAgentDestroy();

			destroy();
		}
	}

	// IOMX / AOUT accessors
	public boolean useIOMX() {
		return sUseIomx;
	}

	public static synchronized void useIOMX(boolean enable) {
		sUseIomx = enable;
	}

	public int getAout() {
		return sAout;
	}

	/**
	 * Reads both settings from the default shared preferences. 'enable_iomx' defaults to false,
	 * and a missing 'aout' yields 'error', which setAout maps to the Java AudioTrack output. Reset
	 * is false here, so nothing is reinitialized.
	 */
	public static synchronized void useIOMX(Context context) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		sUseIomx = pref.getBoolean("enable_iomx", false);
		setAout(context, pref.getString("aout", "error"), false);
	}

	/**
	 * Maps a preference label to an AOUT_* code: 'AudioTrack (native)' gives 0, and 'OpenSL ES'
	 * gives 2 only when Util.isGingerbreadOrLater() is true. Anything else, including 'OpenSL ES'
	 * on older systems, gives 1. With reset set and an instance present, it runs destroy() then
	 * init() on that instance; UDRMAgentInit is not run again, and an init failure is only logged.
	 */
	public static synchronized void setAout(Context context, String aoutPref, boolean reset) {
		context.getResources();
		if (aoutPref.equals("AudioTrack (native)")) {
			sAout = AOUT_AUDIOTRACK;
		} else if (aoutPref.equals("OpenSL ES") && Util.isGingerbreadOrLater()) {
			sAout = AOUT_OPENSLES;
		} else {
			sAout = AOUT_AUDIOTRACK_JAVA;
		}
		if (reset && sInstance != null) {
			try {
				sInstance.destroy();
				sInstance.init();
			} catch (LibUDRMException lve) {
				Log.e(TAG, "Unable to reinit UDRMPlayer: " + lve);
			}
		}
	}

	// NDK
	public void init() throws LibUDRMException {
		Log.v(TAG, "Initializing LibUDRM");
		if (!mIsInitialized) {
			// If nativeInit throws, the flag stays false and the exception propagates, so a later
			// call tries again.
			nativeInit(true);
			mIsInitialized = true;
		}
	}

	public void destroy() {
		Log.v(TAG, "Destroying UDRMPlayer instance");
		// nativeDestroy is called every time, whether or not init() succeeded, and the flag is
		// cleared afterwards.
		nativeDestroy();
		mIsInitialized = false;
	}

	/* audio output */
	public void initAout(int sampleRateInHz, int channels, int samples, int channel_layout) {
		Log.d(TAG, "Opening the java audio output");
		mAout.init(sampleRateInHz, channels, samples, channel_layout);
	}

	public void playAudio(byte[] audioData, int bufferSize) {
		mAout.playBuffer(audioData, bufferSize);
	}

	public void closeAout() {
		Log.d(TAG, "Closing the java audio output");
		mAout.release();
	}

	/**
	 * Set player display
	 * 
	 * @param sh
	 *            the SurfaceHolder
	 */
	public void setDisplay(final SurfaceHolder sh) {
		// Only registers the callback; the surface reaches native code on the next surfaceChanged,
		// because surfaceCreated does nothing.
		mSurfaceHolder = sh;
		sh.addCallback(mSurfaceCallback);
	}

	// called from native code to forward notifications to the registered listener
	public static void onUDRMNotifyListener(Object thisArg, int errorcode, String msg) {
		// thisArg must be an OnUdrmNotifyListener or the cast throws ClassCastException; a null
		// argument drops the notification.
		if (thisArg != null) {
			((UdrmPlayerListener.OnUdrmNotifyListener) thisArg).onUdrmNotify(errorcode, msg);
		}

	}

	/**
	 * Every method from here on is native and binds to whichever library the static initializer
	 * loaded; with none loaded, a call throws UnsatisfiedLinkError.
	 */
	public native static int GetM3u8TSSplitterServerUriState();

	public native void UDRMSearchLoadData(String path);

	public native void UDRMSearchSaveData(String path);

	public native static long GetNumberOfDataRecvFromWebServer();

	public native static int StartM3u8TSSplitterServer(String pchURL, String pchProxyServerURI, int s32ConnectTimeout,
			int s32SendTimeout, String pchM3uAuthorizationInfo);

	public native static int StopM3u8TSSplitterServer();

	public native static void nativeOnCreate();

	public native static void nativeOnResume();

	public native static void nativeOnPause();

	public native static void nativeOnStop();

	/**
	 * Static entry used by the surface callback; it receives null when the surface is destroyed.
	 */
	public native static void nativeSetSurface(Surface surface);

	/* JNI */
	private native void nativeDestroy();

	public native static int UDRMEPGLoadFromFile(String path);

	public native static int UDRMEPGSaveToFile(String path);

	public native static void UDRMEPGFilePath(String path);

	public native static void UDRMEPGGetPresentEventById(int channelId, byte[] pchBuffer, int[] pu32BufferLength);

	public native static void UDRMEPGGetFollowingEventById(int channelId, byte[] pchBuffer, int[] pu32BufferLength);

	public native static int UDRMImageEnhancement(int s32MainChnId, int s32Handle, int s32DeviceId, int s32Mode,
			double f32Brightness, int s32Contrast, int s32Satuation, double f32Sharpness,
									double f64Gamma, double f64Hue, double f64Noise);

	public native static int SetScaleMode(int mode);

	public native static int UDRMClientUnbindAllDevice(String pchUserName, String pchPassword);

	public native static int initVout();

	public native static int pauseVout(int surfaceWidth, int surfaceHeight);

	public native static int resumeVout(int surfaceWidth, int surfaceHeight);

	public native static int releaseVout();

	public native static int resizeVout(int surfaceWidth, int surfaceHeight);

	public native static int render();

	/**
	 * init() calls this with true, once per init/destroy cycle.
	 */
	public native void nativeInit(boolean manualTouch) throws LibUDRMException;

	/**
	 * UDRMPlaylistProxy registers its listener through this and returns the result unchanged.
	 */
	public native int setOnUDRMNotifyListener(UdrmPlayerListener.OnUdrmNotifyListener listener);

	public native void play();

	public native void stop();

	public native void pause();

	public native boolean isPlaying();

	public native long getState();

	public native long getTime();

	public native long setTime(long l);

	public native long getLength();

	public native float getPosition();

	public native void setPosition(float f);

	public native void setSurface(Surface s);

	public native void changeVerbosity(boolean verbose);

	public native int setVolume(int volume);

	public native int getVolume();

	public native int getVideoWidth();

	public native int getVideoHeight();

	public native boolean isSeekable();

	public native int UDRMAgentInitLog(int level, int mask, String filePath);

	public native int UDRMAgentDeviceLocalPath(String localpath);

	public native int UDRMAgentCheckDeviceStatus();

	public native int UDRMAgentCheckBindStatus();

	/**
	 * When this returns nonzero, UDRMPlaylistProxy returns the mapped code from
	 * UDRMAgentGetDebugError instead.
	 */
	public native int UDRMAgentBindDevice(String pchUsername, String pchPassword, String pchMac, String pchDeviceName);

	public native int UDRMAgentSetEnv(String pchUulv2, String pchMacAddr, String pchVendorInfo, String pchDeviceType,
			String pchClientName);

	/**
	 * UDRMPlaylistProxy passes a 1024-byte buffer, sets length[0] to that capacity beforehand and
	 * reads the message length from length[1] afterwards.
	 */
	public native int UDRMAgentGetDebugError(byte[] buffer, int[] length);

	public native int UDRMAgentGetDRMDeviceType();

	public native int UDRMAgentUnbindDevice(String uulv2, String dev_price, String deviceName,
			String user, String pwd);

	public native int UDRMBackgroundAgent(int nAutoSearch, String url);

	public native int UDRMAgentGetLastError(byte[] pchErrorMsg, int[] pu32Length);

	/**
	 * Run once by getInstance() right after the first successful init(); finalize() is the caller
	 * of UDRMAgentDestroy.
	 */
	public native int UDRMAgentInit();

	public native int UDRMAgentDestroy();

	public native int UDRMAgentOTTStart(String pchOTTUrl, String pchUulv2, String pchMacAddr, String pchVendorInfo,
			String pchDeviceType, String pchClientName, int u32Format);

	public native int UDRMAgentOTTStop();

	public native int UDRMAgentOTTpause();
	
	public native int UDRMAgentOTTGetPlayState();

	public native int UDRMAgentSetDeinterlace(int mode);

	public native int UDRMAgentOTTGetBufferingPostion();

	public native long UDRMClientOTTGetInitialPlaybackTime();

	public native long UDRMClientOTTGetCurrentPlaybackTime();

	public native long UDRMClientOTTGetDuration();

	public native int UDRMClientOTTSetInitialPlaybackTime(long u32PlayTime);

	public native int UDRMClientOTTSetCurrentPlaybackTime(long u32PlayTime);

	public native int UDRMClientOTTSetBackwardTime(long u32PlayTime);

	public native int UDRMM3u8RecvDataFlag();

	/********************** NetworkAdmin ************************/
	public native int UDRMNetworkAdminLinkSet(int eLinkType, String pchIPAddr, String pchMask);

	public native int UDRMNetworkAdminLinkGet(byte[] pu32State, int[] pu32States);

	public native int UDRMNetWorkAdminConfigRead(String pchFileName, byte[] pchLocalMac, int[] pu32LocalMacLen,
			byte[] pchGateWay, int[] pu32GateWayLen, byte[] pchDnsMain, int[] pu32DnsMainLen, byte[] pchDnsBackup,
			int[] pu32DnsBackupLen);

	public native int UDRMNetworkAdminConfigSave(String pchFileName);

	public native int UDRMNetworkAdminMulticastThreadExit();

	public native int UDRMNetworkAmdinLinkIsMCReady();

	// UDRMPlay
	public native int UDRMPlayGetCurrentContentID(byte[] pcgContentID, int u32ContentIDLen);

	// UDRMPlayer
	public native int UDRMPlayerGetLastError(byte[] p8LastErrorMsg, int[] pu32MsgLen);

	// UDRMAgent
	public native int UDRMAgentGetBindedDeviceList(String userId, byte[] pu8DeviceList);

	public native int UDRMAgentGetDRMMessage(byte[] pu8Buffer, int[] pu32BufferLen);

	public native int UDRMAgentGetDRMStage(byte[] pu8Buffer, int[] pu32BufferLen);

	public native int UDRMAgentGetDRMID(byte[] pu8Buffer, int[] pu32BufferLen);

	public native int UDRMAgentGetDRMVersion(byte[] pu8Buffer, int[] pu32BufferLen);

	public native int UDRMAgentGetCertCommonName(byte[] pu8Buffer, int[] pu32BufferLen);

	public native int UDRMAgentGetCertValidTime(byte[] pu8EndDate, int[] pu32EndDateLen, byte[] pu8StartDate,
							int[] pu32StartDateLen);

	public native int UDRMAgentGetContentPlayFlag(byte[] pchContentId);

	public native int UDRMAgentGetContentPlayTimeSpan(byte[] pchContentId, int[] pu32SpanCount, byte[] pchTimeSpan,
									int[] pu32SpanLen);

	public native int UDRMAgentGetContentPlayTime(byte[] pchContentId, int[] pTimes, int[] pu32SpanLen);

	public native int UDRMAgentGetContentPlayCount(byte[] pchContentId, int[] pTimes, int[] pu32SpanLen);

	public native int UDRMAgentGetContentPlayMethod(byte[] pchContentId);

	public native int UDRMAgentSetNetworkStatus(int networkStatus);
	
	
	//drm background agent
	public native int BackgroundAgentInit(int id,String pchPlayURl,int port);
	public native int BackgroundAgentDeinit(int id);
	public native long BackgroundAgentGetTotalData();
	public native int BackgroundAgentGetDRMStage(int id);
	/**
	 * UDRMPlaylistProxy uses agent id 0 throughout: it initializes with port 8098, then polls this
	 * until it returns a positive value or the polling runs out.
	 */
	public native int BackgroundAgentGetPort(int id);
	/**
	 * The proxy calls this with nsize 1 and the authentication string before starting the agent.
	 */
	public native int BackgroundAgentSetAuthorizationURL(int id,int nsize,String adddr);
	public native int BackgroundAgentGetVersion(String version,int id);
	public native int UDRMGetDRMPort();

	//m3u8 chunked agent
	public native int M3U8ChunkedAgentInit(String url,int port);
	public native int M3U8ChunkedAgentDeinit();
	public native int M3U8ChunkedAgentGetPort();
	public native long M3U8ChunkedAgentGetDuration();
	public native long M3U8ChunkedAgentGetInitialPlaybackTime();
	public native int M3U8ChunkedAgentSetInitialPlaybackTime(long playTime);
	public native long M3U8ChunkedAgentIsEOF();
	public native int M3U8ChunkedAgentSetAuthorizationURL(String addr);
	
	
	//program search
	public native int UDRMProgramSearchSetEnv(String client_name,String user_name,String passwd);
	public native float UDRMProgramSearchGetProcessingProgress();
	public native int UDRMProgramSearchStartup(String pchConfigPath,int flag,int flag1,int flag2,int s32SearchChnID,int s32SearchFlag,int s32SearchPri);
	public native int UDRMProgramSearchShutdown(int s32Timeout);
	public native int UDRMProgramSearchGetItemCount();
	public native int UDRMProgramSearchGetItemCountTotal();
	public native int UDRMProgramSearchGetItemsJson(int u32ItemIndex,int u32ItemCount,byte[] pchContentJsonBuffers,int[] pu32Len,String reserve);
	public native int UDRMProgramSearchGetItemsJsonTotal(int index,int count,byte[] json,int[] len,String attachment);
	public native int UDRMProgramSearchS2Startup(int eSystemType,String client_name,int surFreq);
	
	/**
	 * Not called by UDRMPlaylistProxy; stopPlayerAgent uses BackgroundAgentDeinit(0) instead.
	 */
	public native int UDRMStopAgentBackground();
}
