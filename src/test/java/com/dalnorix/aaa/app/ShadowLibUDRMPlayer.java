/*
 * Replaces LibUDRMPlayer's native methods under Robolectric with methods that record a line and
 * return 0, so the app's agent set-up always takes its success path. BackgroundAgentInit stores
 * the requested port, BackgroundAgentGetPort returns it and BackgroundAgentDeinit clears it, so a
 * port read back matches the last init until deinit. The reset method empties the record list and
 * zeroes the port, and Robolectric runs @Resetter methods of shadows between tests.
 */
package com.dalnorix.aaa.app;

import com.quarolix.udrm.util.LibUDRMPlayer;
import com.quarolix.udrm.util.UdrmPlayerListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the UDRM native library behind LibUDRMPlayer's native methods (registered for every
 * run in robolectric.properties): the agent calls the app makes succeed, the background agent
 * "listens" on the port it is asked for, and each call is kept in {@link #calls} ("name arg,arg").
 */
@Implements(LibUDRMPlayer.class)
public class ShadowLibUDRMPlayer {
    /**
     * CopyOnWriteArrayList lets app threads add records while a test iterates the list without a
     * concurrent modification error.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a port stored by an init on one thread is seen by a GetPort call on another.
     */
    private static volatile int agentPort;

    @Resetter
    public static void reset() {
        calls.clear();
        agentPort = 0;
    }

    /**
     * Builds the record with a space before the first argument and commas between the rest; for
     * example call("BackgroundAgentInit", 1, "u", 8080) records "BackgroundAgentInit 1,u,8080". A
     * null argument is appended as "null". It returns 0 for every call, which the int methods pass
     * on.
     */
    private static int call(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name);
        for (int i = 0; i < args.length; i++) {
            sb.append(i == 0 ? " " : ",").append(args[i]);
        }
        calls.add(sb.toString());
        return 0;
    }

    @Implementation
    protected void nativeInit(boolean manualTouch) {
        call("nativeInit", manualTouch);
    }

    @Implementation
    protected void nativeDestroy() {
        call("nativeDestroy");
    }

    @Implementation
    protected int UDRMAgentInit() {
        return call("UDRMAgentInit");
    }

    @Implementation
    protected int UDRMAgentDestroy() {
        return call("UDRMAgentDestroy");
    }

    @Implementation
    protected int UDRMAgentInitLog(int level, int mask, String filePath) {
        return call("UDRMAgentInitLog", level, mask, filePath);
    }

    @Implementation
    protected int UDRMAgentDeviceLocalPath(String localPath) {
        return call("UDRMAgentDeviceLocalPath", localPath);
    }

    @Implementation
    protected int setOnUDRMNotifyListener(UdrmPlayerListener.OnUdrmNotifyListener listener) {
        // The listener is not kept, so no UDRM notification ever reaches the app.
        return call("setOnUDRMNotifyListener");
    }

    @Implementation
    protected int UDRMAgentSetEnv(String user, String password, String mac, String deviceName, String drmUrl) {
        return call("UDRMAgentSetEnv", user, password, mac, deviceName, drmUrl);
    }

    @Implementation
    protected int UDRMAgentCheckBindStatus() {
        return call("UDRMAgentCheckBindStatus");
    }

    @Implementation
    protected int UDRMAgentBindDevice(String user, String password, String mac, String deviceName) {
        return call("UDRMAgentBindDevice", user, password, mac, deviceName);
    }

    @Implementation
    protected int UDRMAgentGetDebugError(byte[] buffer, int[] length) {
        length[1] = 0;
        return call("UDRMAgentGetDebugError");
    }

    @Implementation
    protected int BackgroundAgentSetAuthorizationURL(int id, int size, String authorization) {
        return call("BackgroundAgentSetAuthorizationURL", id, size, authorization);
    }

    @Implementation
    protected int BackgroundAgentInit(int id, String playUrl, int port) {
        agentPort = port;
        return call("BackgroundAgentInit", id, playUrl, port);
    }

    @Implementation
    protected int BackgroundAgentGetPort(int id) {
        // Records the call but returns the stored port instead of call's 0; before any init or
        // after a deinit that port is 0.
        call("BackgroundAgentGetPort", id);
        return agentPort;
    }

    @Implementation
    protected int BackgroundAgentDeinit(int id) {
        agentPort = 0;
        return call("BackgroundAgentDeinit", id);
    }
}
