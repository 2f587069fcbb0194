/*
 * Repeats the startup initialisation whenever connectivity changes while the network is connected.
 * If the boot-init flag is on, it sends the startup query with restart=true. On success it syncs
 * user info, as the boot receiver does. It never registers with the message center, so success has
 * nothing to unsubscribe, and errors are only logged.
 */
package com.dalnorix.aaa.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalnorix.aaa.app.config.AppFunction;
import com.dalnorix.aaa.app.exception.ApplicationException;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.aaa.app.utils.NetTools;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

public class NetChangeReceiver extends BroadcastReceiver {
	private static final String TAG = "NetChangerReceiver";
	/**
	 * Matched against the intent action, so broadcasts with any other action start nothing.
	 */
	public static final String ACTION_NET_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
	public static final String NET_STATE_RECOVER = "RECOVER";
	public static final String NET_STATE_DISCONNECT = "DISCONNECT";
	public static final String NET_STATE_CONNECT = "CONNECT";
	public static final String NET_UNDEFINED = "UNDEFINED";
	private String netState;
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		XulLog.i(TAG, "net change receiver onReceive(), action = [" + action+"]"
				+ ",net state = [ "+netState+" ]" );
		// Both the action and the connected state must hold, so a disconnect broadcast starts no
		// query. Each connected change broadcast sends a new startup query, so repeated changes
		// send repeated queries.
		if(ACTION_NET_CHANGE.equals(action) && NetTools.isConnected()) {
			if (AppFunction.FUNCTION_ENABLE_BOOT_INIT) {
				// startup init
			XulDataService ds = XulDataService.obtainDataService();

			ds.query(TestProvider.DP_STARTUP).where("restart").is("true").exec(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int arg1, XulDataNode result) {
						onInitSuccess();
					}
					@Override
					public void onError(XulDataService.Clause clause, int arg1) {
						onInitError(clause);
					}
				});
			}
		}

	}

	private void onInitError(XulDataService.Clause clause) {
		XulLog.d(TAG, "onInitError clause " + ApplicationException.getErrorInfoWithErrorCode(clause.getMessage()));
	}

	private void onInitSuccess() {
		XulLog.d(TAG, "onInitSuccess()");
		this.initUserInfo();
	}

	/**
	 * Runs only after a successful startup query and only when the user-info flag is on. Success
	 * is only logged, so later network changes sync again.
	 */
	private void initUserInfo() {
		XulLog.d(TAG, "initUserInfo() " + AppFunction.FUNCTION_ENABLE_BOOT_INIT_USER_INFO);
		if (AppFunction.FUNCTION_ENABLE_BOOT_INIT_USER_INFO) {
			XulDataService ds = XulDataService.obtainDataService();
			ds.query(TestProvider.DP_USERINFO).where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_SYNC_USERINFO).exec(new XulDataCallback() {
				@Override
				public void onResult(XulDataService.Clause clause, int arg1, XulDataNode result) {
					XulLog.d(TAG, "SYNC_USERINFO SUCCESS");
				}
				@Override
				public void onError(XulDataService.Clause clause, int arg1) {
					XulLog.d(TAG, "SYNC_USERINFO ERROR");
					// Logs the failure, then leaves the rest of the error handling to the default
					// callback.
					super.onError(clause, arg1);
				}
			});
		}
	}

}
