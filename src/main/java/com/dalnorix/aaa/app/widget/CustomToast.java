/*
 * Shows short messages through one shared Toast whose view is a single reused CustomToastView
 * inside a LinearLayout. All state is static, so the Context of the first call builds the Toast
 * and view used by every later call. Later calls refresh that view and show the toast again.
 */
package com.dalnorix.aaa.app.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulUtils;

/**
 * CustomToast 自定义的Toast用来显示短时间消息。<br>
 */
public class CustomToast {


	protected static Toast toast = null;
	/**
	 * Toast中显示的视图...
	 */
	private static CustomToastView view;

	/**
	 * 保存上一次显示的消息...
	 */
	private static String oldMsg;
	private static LinearLayout layout;

	/**
	 * 记录第一次点击时候的时间戳
	 */
	private static long oneTime = 0;
	/**
	 * 记录第二次点击时候的时间戳
	 */
	private static long twoTime = 0;

	public static void showToast(Context context, String msg, String iconUrl, int viewWitdh) {
		if (toast == null) {
			toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			toast.setView(getLayoutView(context, msg, iconUrl, viewWitdh));
			// Vertical offset is 310 design units scaled by the global Y scalar.
			toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0,
					XulUtils.roundToInt(XulManager.getGlobalYScalar() * 310));
			toast.show();
			// 代表首次显示...
			oneTime = System.currentTimeMillis();
		} else {
			// 说明不是第一次显示...
			twoTime = System.currentTimeMillis();
			// oldMsg is set only in the else branch, so the first call after the toast is created
			// always takes the new-message path. A null msg throws here.
			if (msg.equals(oldMsg)) {
				if (twoTime - oneTime > 0) {
					toast.setView(getLayoutView(context, msg, iconUrl, viewWitdh));
					toast.show();
				}
			} else {
				// 说明在显示新消息...
				oldMsg = msg;
				toast.setView(getLayoutView(context, msg, iconUrl, viewWitdh));
				toast.show();
			}
		}
		oneTime = twoTime;
	}

	public static void showToast(Context context, String msg, String iconUrl) {
		showToast(context, msg, iconUrl, 0);
	}
	public static void showToast(Context context, String msg) {
		showToast(context, msg, "", 0);
	}

	private static View getLayoutView(Context context, String msg, String iconUrl, int viewWidth) {
		// The layout and view are built once; later calls only update width and message.
		if (null == layout) {
			layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			view = new CustomToastView(context);
			view.setViewWidth(viewWidth);
			view.setMsg(msg, iconUrl);
			layout.addView(view);
		} else {
			view.setViewWidth(viewWidth);
			view.setMsg(msg, iconUrl);
		}
		return layout;
	}
}
