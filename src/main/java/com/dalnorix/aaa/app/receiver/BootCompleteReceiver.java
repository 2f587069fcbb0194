/*
 * Runs startup initialisation after the boot broadcast, then syncs user info. The boot path runs
 * only when the boot-init flag is on: it queries the startup provider with restart=true and, on
 * success, asks the user-info provider to sync. The constructor subscribes the instance to
 * user-changed messages, so a login starts the same sync. The first successful sync unsubscribes
 * the instance. Errors are only logged.
 */
package com.dalnorix.aaa.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.config.AppFunction;
import com.dalnorix.aaa.app.exception.ApplicationException;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

public class BootCompleteReceiver extends BroadcastReceiver {
	private static final String TAG = BootCompleteReceiver.class.getSimpleName();

	/**
	 * Each instance the system creates subscribes here and stays subscribed until a user-info sync
	 * succeeds.
	 */
	public BootCompleteReceiver() {
		XulMessageCenter.getDefault().register(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		XulLog.d(TAG, "android.intent.action.BOOT_COMPLETED");

		// With the flag off no query runs. User info then syncs only when a user-changed message
		// reaches this instance.
		if (!AppFunction.FUNCTION_ENABLE_BOOT_INIT)
			return;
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

	private void onInitError(XulDataService.Clause clause) {
		XulLog.d(TAG, "onInitError clause " + ApplicationException.getErrorInfoWithErrorCode(clause.getMessage()));
	}

	private void onInitSuccess() {
		XulLog.d(TAG, "onInitSuccess()");
		initUserInfo();
	}

	/**
	 * Shares initUserInfo with the boot path, so a user change runs the same sync request.
	 */
	@XulSubscriber(tag = CommonMessage.EVENT_USER_CHANGED)
	public void onLoginSuccess(Object object) {
		XulLog.d(TAG, "onLoginSuccess()");
		this.initUserInfo();
	}

	private void initUserInfo() {
		XulLog.d(TAG, "initUserInfo() " + AppFunction.FUNCTION_ENABLE_BOOT_INIT_USER_INFO);
		if (AppFunction.FUNCTION_ENABLE_BOOT_INIT_USER_INFO) {
			XulDataService ds = XulDataService.obtainDataService();
			ds.query(TestProvider.DP_USERINFO).where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_SYNC_USERINFO).exec(new XulDataCallback() {
				@Override
				public void onResult(XulDataService.Clause clause, int arg1, XulDataNode result) {
					XulLog.d(TAG, "SYNC_USERINFO SUCCESS");
					// After the first successful sync this instance stops getting user-changed
					// messages, so later logins trigger no sync through it.
					XulMessageCenter.getDefault().unregister(BootCompleteReceiver.this);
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
