/*
 * Wraps the UDRM playlist proxy in a lazily created single instance, with every operation gated by
 * AppFunction.FUNCTION_ENABLE_DRM. init creates the proxy, initialises the agent, sets its
 * environment from DRM_URL and the device identity, and binds the device when the bind check
 * returns -1. getDrmUrl then rewrites play URLs through the proxy, and stop and destroy release
 * it. DRM_URL must be set before init; otherwise init logs and returns with the proxy created but
 * the agent not initialised.
 */
package com.dalnorix.aaa.app.helper;

import android.content.Context;
import android.text.TextUtils;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.config.AppFunction;
import com.dalnorix.aaa.app.utils.DeviceInfo;
import com.dalnorix.aaa.app.widget.CustomToast;
import com.dalnorix.xulapp.utils.XulLog;
import com.quarolix.udrm.util.UDRMPlaylistProxy;
import com.quarolix.udrm.util.UdrmPlayerListener;

public class UnitendDrmHelper {
    private static final String TAG = UnitendDrmHelper.class.getSimpleName();
    private UDRMPlaylistProxy UDRMplaylistProxy;
    private static UnitendDrmHelper instance;
    public static String DRM_URL;

    private UnitendDrmHelper() {}

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static UnitendDrmHelper getInstance() {
        if (instance == null) {
            instance = new UnitendDrmHelper();
        }
        return instance;
    }
    public void init() {
        if (AppFunction.FUNCTION_ENABLE_DRM) {
            Context context = App.getAppContext();
            String sdPath = context.getFilesDir().toString();
            UDRMplaylistProxy = new UDRMPlaylistProxy(sdPath);
            UDRMplaylistProxy.setOnUdrmAgentNotifyListener(new UdrmPlayerListener.OnUdrmNotifyListener() {
                @Override
                public void onUdrmNotify(int event, String message) {
                    XulLog.i(TAG, "onUdrmNotify, event : " + event + ",message : " + message);
                }
            });

            String userName = "aaa";
            String password = "bbb";
            String macAddress = DeviceInfo.getMac();
            String deviceName = DeviceInfo.getDeviceId();
            int ret;
            String drmUrl;
            if (!TextUtils.isEmpty(DRM_URL)) {
                drmUrl = DRM_URL;
            } else {
                XulLog.e(TAG, "DRM_URL is null !!!");
                return;
            }
            // Each setup step must return 0 before the next one runs. A non-zero code is shown in
            // a toast, logged, and ends init.
            ret = UDRMplaylistProxy.initUdrmAgent();
            if (ret != 0) {
                CustomToast.showToast(context, "initUdrmAgent error:" + ret);
                XulLog.e(TAG, "initUdrmAgent error, ret=" + ret);
                return;
            }

            ret = UDRMplaylistProxy.setUdrmAgentEnv(userName, password, macAddress, deviceName, drmUrl);
            if (ret != 0) {
                CustomToast.showToast(context, "setUdrmAgentEnv error:" + ret);
                XulLog.e(TAG, "setUdrmAgentEnv error, ret=" + ret);
                return;
            }

            ret = UDRMplaylistProxy.checkUdrmAgentBindStatus();
            XulLog.d(TAG, "checkUdrmAgentBindStatus, checkBind=" + ret);
            // 0 means the device is already bound and -1 triggers a bind attempt. Any other code
            // is only logged by the line above.
            if (ret == 0) {
                XulLog.i(TAG, "BindState:" + ret + ", 已经绑定");
            } else if (ret == -1) {
                int bindState = UDRMplaylistProxy.bindUdrmAgent(userName, password, macAddress, deviceName);
                XulLog.e(TAG, "bindUdrmAgent ret=" + bindState);
                if (bindState == 0) {
                    XulLog.i(TAG, "bind success");
                } else {
                    XulLog.i(TAG, "bind failed");
                }
            }
        }
    }

    /**
     * Returns oldPlayUrl unchanged when DRM is off, when init never created the proxy, or when
     * startPlayerAgent returns 0 or less. Only a positive result switches to the proxy's makeUrl.
     */
    public String getDrmUrl(String oldPlayUrl, String authenticationInfo) {
        String playUrl = oldPlayUrl;
        if(AppFunction.FUNCTION_ENABLE_DRM) {
            XulLog.d(TAG, "getDrmUrl, oldUrl=%s", playUrl);
            if (UDRMplaylistProxy == null) {
                XulLog.e(TAG, "UDRMplaylistProxy is null");
            } else {

                int ret = UDRMplaylistProxy.startPlayerAgent(oldPlayUrl, authenticationInfo);
                XulLog.d(TAG, "getDrmUrl, ret=" + ret);

                if (ret > 0) {
                    playUrl = UDRMplaylistProxy.makeUrl();
                    XulLog.d(TAG, "getDrmUrl, new playUrl=" + playUrl);
                } else {
                    XulLog.d(TAG, "getDrmUrl, return old PlayUrl=" + playUrl);
                }
            }
        }
        return playUrl;
    }

    public void stop() {
        if(AppFunction.FUNCTION_ENABLE_DRM) {
            if (UDRMplaylistProxy != null) {
                UDRMplaylistProxy.stopPlayerAgent();
            }
            XulLog.d(TAG, "stop");
        }
    }

    /**
     * Stops the player agent before destroying the agent itself.
     */
    public void destroy() {
        if(AppFunction.FUNCTION_ENABLE_DRM) {
            stop();
            if (UDRMplaylistProxy != null) {
                UDRMplaylistProxy.destroyUdrmAgent();
            }
            XulLog.d(TAG, "destroy");
        }
    }
}
