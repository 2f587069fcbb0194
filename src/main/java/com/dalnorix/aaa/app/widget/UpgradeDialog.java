/*
 * Drives an upgrade dialog built on a XUL layout through its states: description, forced or normal
 * download, download error and download finished. Callers switch state with setForceUpdate,
 * setDownLoadStart, setDownloadError and setDownLoadFinish, each of which updates flags and calls
 * setUiStyle to restyle layout items. While the dialog is registered with the message center, a
 * repeating message lets updateDownloadProgress pull the percentage from DownLoadingIface and move
 * the bar; dismiss unregisters it. setForceUpdate must come before setDownLoadStart for the forced
 * download style to be chosen. Key handling scrolls the description area, and clicks route cancel,
 * retry and upgrade back to the caller.
 */
package com.dalnorix.aaa.app.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.render.LoadingBarRender;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.Wrapper.XulSliderAreaWrapper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.utils.XulLog;

public class UpgradeDialog extends XulBaseDialog {
	private final String TAG = getClass().getSimpleName();

	private final String UI_STYLE_FORCE_DESC = "force_desc";
	private final String UI_STYLE_NORMAL_DESC = "normal_desc";
	private final String UI_STYLE_FORCE_DOWNLOADING = "force_loading";
	private final String UI_STYLE_NORMAL_DOWNLOADING = "normal_loading";
	private final String UI_STYLE_ERROR_DOWNLOADING = "error_loading";
	private final String UI_STYLE_DOWNLOAD_FINISHED = "download_finish";

	/**
	 * Set only when the down_percent_bar item's render is a LoadingBarRender; progress updates are
	 * skipped while it is null.
	 */
	private LoadingBarRender _barRender = null;

	/**
	 * True from setDownLoadStart until setDownloadError; polling updates the bar only while it is
	 * set.
	 */
	private boolean _isStart = false;

	private boolean _isForceUpdate = false;

	private boolean _isDownloadError = false;

	private boolean _isDownloadFinished = false;

	/**
	 * Supplies the download fraction for polling, restarts a failed download on retry, and starts
	 * the install after the download finishes.
	 */
	private DownLoadingIface autoInstall;

	public interface DownLoadingIface {
		public void startInstall();

		public void onRestartDownload();

		public float getLoadingPercent();
	}

	private XulView percentItem = null;
	private XulView percentBar = null;

	public UpgradeDialog(Context context, String layoutName, DownLoadingIface autoInstall) {
		super(context, layoutName);
		this.autoInstall = autoInstall;
		init();
	}

	/**
	 * Called with which 0 for the upgrade button and 1 for the later and cancel buttons.
	 */
	DialogInterface.OnClickListener okListener;
	DialogInterface.OnClickListener cancelListener;

	private void init() {
		percentBar = _xulRenderContext.findItemById("down_percent_bar");
		if (percentBar != null) {
			XulViewRender render = percentBar.getRender();
			if (render instanceof LoadingBarRender) {
				_barRender = (LoadingBarRender) render;
			}
		}
		percentItem = _xulRenderContext.findItemById("percent_item");

		// Registering lets updateDownloadProgress receive the tag; the message first fires after
		// 1000 ms, then every 300 ms, up to Integer.MAX_VALUE times.
		XulMessageCenter.getDefault().register(this);
		// 定时刷新下载进度
		XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_UPDATE_DOWNLOAD_PERCENT).setRepeat(Integer.MAX_VALUE)
				.setInterval(300)
				.setDelay(1000)
				.post();
	}

	public void setDownLoadStart() {
		XulLog.d(TAG, "setDownLoadStart()");
		// Clearing the error and finished flags here lets a retry resume progress updates.
		_isStart = true;
		_isDownloadError = false;
		_isDownloadFinished = false;

		XulView areaDesc = _xulRenderContext.findItemById("area_desc");
		XulView areaLoading = _xulRenderContext.findItemById("area_loading");
		XulView parentArea = _xulRenderContext.findItemById("area_upgrade");
		XulView titleItem = _xulRenderContext.findItemById("title_item");
		// Grows the dialog to height 451 and moves the title to y 44, then swaps the description
		// area for the loading area.
		if (parentArea != null) {
			parentArea.setAttr("height", "451");
			parentArea.resetRender();
		}
		if (titleItem != null) {
			titleItem.setAttr("y", "44");
			titleItem.resetRender();
		}
		if (areaLoading != null) {
			areaLoading.removeClass("hide");
			areaLoading.resetRender();
		}
		if (areaDesc != null) {
			areaDesc.addClass("hide");
			areaDesc.resetRender();
		}
		// Chooses the download style from _isForceUpdate, which only setForceUpdate sets.
		if (_isForceUpdate) {
			setUiStyle(UI_STYLE_FORCE_DOWNLOADING);
		} else {
			setUiStyle(UI_STYLE_NORMAL_DOWNLOADING);
		}

	}

	public void setDownloadError() {
		XulLog.d(TAG, "setDownloadError()");
		_isDownloadError = true;
		// Clearing _isStart stops polling from overwriting the failure text that the error style
		// sets.
		_isStart = false;
		setUiStyle(UI_STYLE_ERROR_DOWNLOADING);
	}

	public void setDownLoadFinish() {
		XulLog.d(TAG, "setDownLoadFinish()");
		// Setting the flag before the style keeps polling from replacing the finished text.
		_isDownloadFinished = true;
		setUiStyle(UI_STYLE_DOWNLOAD_FINISHED);
		// new Handler() binds to the calling thread's Looper, so this must be called on a thread
		// that has one. After 1000 ms the dialog closes, which also unregisters polling, and then
		// the install starts.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				UpgradeDialog.this.dismiss();
				if (autoInstall != null) {
					autoInstall.startInstall();
				}
			}
		}, 1000);
	}

	@XulSubscriber(tag = CommonMessage.EVENT_UPDATE_DOWNLOAD_PERCENT)
	private void updateDownloadProgress(Object msg) {
		if (_isStart && !_isDownloadFinished && _barRender != null) {
			// percent is a fraction: 0.4567 is shown as 45.7% with one decimal.
			float percent = autoInstall.getLoadingPercent();
			_barRender.setLoadingPos(percent);

			percentItem.setAttr("text", String.format("正在下载...%.1f%%", percent * 100));
			percentItem.resetRender();
		}
	}

	public void refreshData(XulDataNode data) {
		if (data == null) {
			return;
		}
		// Adds an upgrade_title child built from app_version before rebinding, so the upgrade_info
		// binding sees the title.
		data.appendChild("upgrade_title", getUpgradeTitle(data.getChildNodeValue("app_version")));
		_xulRenderContext.refreshBinding("upgrade_info", data);
	}

	public void setForceUpdate() {
		_isForceUpdate = true;
		setUiStyle(UI_STYLE_FORCE_DESC);
		// 强制升级，禁止back等事件消息传递
		setCancelable(false);
	}

	public void setOkBtnClickListener(DialogInterface.OnClickListener listener) {
		okListener = listener;
	}

	public void setCancelBtnClickListener(DialogInterface.OnClickListener listener) {
		cancelListener = listener;
	}

	/**
	 * 重载，让滚动区域自动处理最后一次的按键事件
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();

		XulView areaUpgradeDesces = _xulRenderContext.findItemById("area_upgrade_desces");
		XulView areaUpgradeBtn = _xulRenderContext.findItemById("area_upgrade_btn");
		// Intercepts keys only while focus is in the button area; the description area scrolls
		// before a key may move focus.
		if (areaUpgradeBtn != null && areaUpgradeBtn.hasFocus() && areaUpgradeDesces != null) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && action == KeyEvent.ACTION_DOWN) {
				// 按下键时，描述区域还能向下滚动则消费此按键
				boolean finish = scrollBottomFinish(areaUpgradeDesces);
				if (!finish) {
					return true;
				}
			}

			if (keyCode == KeyEvent.KEYCODE_DPAD_UP && action == KeyEvent.ACTION_DOWN) {
				// 按上键时，描述区域还能向上滚动则消费此按键
				boolean finish = scrollTopFinish(areaUpgradeDesces);
				if (!finish) {
					return true;
				}
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Returns true when the area is already at the top or has no slider wrapper; otherwise scrolls
	 * up 100, e.g. from 150 to 50, and returns false so the key is consumed.
	 */
	private boolean scrollTopFinish(XulView areaUpgradeDesces) {
		XulSliderAreaWrapper xulSliderAreaWrapper = XulSliderAreaWrapper.fromXulView(areaUpgradeDesces);
		if (xulSliderAreaWrapper != null) {
			int scrollPos = xulSliderAreaWrapper.getScrollPos();
			if (scrollPos <= 0)
			// 已经滚到顶了，按键交给默认处理
				return true;

			// 自己消费按键，向上滚动
			xulSliderAreaWrapper.scrollTo(scrollPos - 100);
			// 告诉dispatchKeyEvent 滚动尚未结束
			return false;
		}

		return true;
	}

	/**
	 * Same as scrollTopFinish but downward, done once the position reaches getScrollRange; e.g. at
	 * 100 of 250 it scrolls to 200 and consumes the key.
	 */
	private boolean scrollBottomFinish(XulView areaUpgradeDesces) {
		XulSliderAreaWrapper xulSliderAreaWrapper = XulSliderAreaWrapper.fromXulView(areaUpgradeDesces);
		if (xulSliderAreaWrapper != null) {
			int scrollPos = xulSliderAreaWrapper.getScrollPos();
			int scrollRange = xulSliderAreaWrapper.getScrollRange();
			if (scrollPos >= scrollRange)
			// 已经滚到底了，按键交给默认处理
				return true;

			// 自己消费按键，向下滚动
			xulSliderAreaWrapper.scrollTo(scrollPos + 100);
			// 告诉dispatchKeyEvent 滚动尚未结束
			return false;
		}

		return true;
	}

	/**
	 * 处理升级对话框按钮的点击事件
	 */
	@Override
	protected boolean xulDoAction(XulView view, String action, String type, String command, Object userdata) {
		XulLog.d(TAG, "xulDoAction, action=%s, type=%s, command=%s, userdata=%s", action, type, command, userdata);
		if ("click".equals(action)) {
			// Leaves the dialog open and hands control to the ok listener.
			if ("upgrade_immediately".equals(command)) {
				// 立即升级
				if (okListener != null) {
					okListener.onClick(this, 0);
				}
				return true;
			} else if ("upgrade_next".equals(command)) {
				// Dismissing first also unregisters progress polling before the cancel listener
				// runs.
				dismiss();
				// 下次再说
				if (cancelListener != null) {
					cancelListener.onClick(this, 1);
				}
				return true;
			} else if ("onUpgradeCancel".equals(command)) {
				// 取消下载
				dismiss();
				if (cancelListener != null) {
					cancelListener.onClick(this, 1);
				}
				return true;
			} else if (_isDownloadError && "onUpgradeReTry".equals(command)) {
				if (autoInstall != null) {
					XulLog.d(TAG, "onRestartDownload()");
					autoInstall.onRestartDownload();
				}
				return true;
			}
		}
		return super.xulDoAction(view, action, type, command, userdata);
	}

	@Override
	public void show() {
		super.show();
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Stops the repeating progress message from reaching this dialog once it closes.
		XulMessageCenter.getDefault().unregister(this);
	}

	private void setUiStyle(String uiStyleName) {
		if (uiStyleName == null) {
			return;
		}

		// NORMAL_DESC and unknown names leave the layout unchanged; null is ignored above.
		switch (uiStyleName) {
		// 强制升级 描述
		case UI_STYLE_FORCE_DESC:
			setForceDescStyle();
			break;
		// 强制升级 下载中
		case UI_STYLE_FORCE_DOWNLOADING:
			setForceDownloadingStyle();
			break;
		case UI_STYLE_NORMAL_DESC:
			break;
		// 非强制升级 下载中
		case UI_STYLE_NORMAL_DOWNLOADING:
			setNormalDownloadingStyle();
			break;
		case UI_STYLE_ERROR_DOWNLOADING:
			setErrorDownloadStyle();
			break;
		case UI_STYLE_DOWNLOAD_FINISHED:
			setFinishDownLoadStyle();
			break;
		default:
			break;
		}
	}

	// 设置 强制升级描述 UI
	private void setForceDescStyle() {
		XulView cancelBtn = _xulRenderContext.findItemById("cancel_upgrade_btn");
		XulView okBtn = _xulRenderContext.findItemById("item_upgrade_btn");
		// Hides the cancel button and moves the upgrade button to x 110 with new text.
		cancelBtn.setStyle("display", "none");
		cancelBtn.resetRender();
		okBtn.setAttr("text", "升级");
		okBtn.setAttr("x", "110");
		okBtn.resetRender();
	}

	// 强制升级下载中
	private void setForceDownloadingStyle() {
		XulView downLoadingCancelBtn = _xulRenderContext.findItemById("down_loading_cancel");
		// The forced download hides the cancel button; the retry button is hidden only if it is
		// visible, to avoid an extra re-render.
		downLoadingCancelBtn.addClass("hide");
		downLoadingCancelBtn.resetRender();
		// 隐藏 重试按钮
		XulView downLoadingTryAgainBtn = _xulRenderContext.findItemById("down_loading_try_again");
		if (downLoadingTryAgainBtn != null && !downLoadingTryAgainBtn.hasClass("hide")) {
			downLoadingTryAgainBtn.addClass("hide");
			downLoadingTryAgainBtn.resetRender();
		}
		// 设置 进度条
		if (percentBar != null) {
			// Resets the bar fill colour, which the error style turns red.
			percentBar.setAttr("img.1", "@color:ff56b032");
			percentBar.resetRender();
		}
	}

	// 非强制升级下载中
	private void setNormalDownloadingStyle() {
		// 隐藏 重试按钮
		XulView downLoadingTryAgainBtn = _xulRenderContext.findItemById("down_loading_try_again");
		if (downLoadingTryAgainBtn != null && !downLoadingTryAgainBtn.hasClass("hide")) {
			downLoadingTryAgainBtn.addClass("hide");
			downLoadingTryAgainBtn.resetRender();
		}
		// 设置 进度条
		if (percentBar != null) {
			percentBar.setAttr("img.1", "@color:ff56b032");
			percentBar.resetRender();
		}
		// 可见取消
		XulView downLoadingCancelBtn = _xulRenderContext.findItemById("down_loading_cancel");
		if (downLoadingCancelBtn != null) {
			if (downLoadingCancelBtn.hasClass("hide")) {
				downLoadingCancelBtn.removeClass("hide");
				downLoadingCancelBtn.resetRender();
			}
			// 取消按钮获得焦点
			_xulRenderContext.scheduleLayoutFinishedTask(new Runnable() {
				@Override
				public void run() {
					downLoadingCancelBtn.getRootLayout().requestFocus(downLoadingCancelBtn);
				}
			});
		}
	}

	// 下载错误
	private void setErrorDownloadStyle() {
		// 隐藏取消此次下载
		XulView downLoadingCancelBtn = _xulRenderContext.findItemById("down_loading_cancel");
		if (downLoadingCancelBtn != null) {
			downLoadingCancelBtn.addClass("hide");
			downLoadingCancelBtn.resetRender();
			// 清除当前焦点
			downLoadingCancelBtn.getRootLayout().killFocus();
		}
		// 设置进度条条目 红色
		if (percentBar != null) {
			// rgb:(231,82,43,255)
			percentBar.setAttr("img.1", "@color:ffe7522b");
			percentBar.resetRender();
		}
		if (percentItem != null) {
			percentItem.setAttr("text", "下载失败");
			percentItem.resetRender();
		}
		// 显示重试按钮
		XulView downLoadingTryAgainBtn = _xulRenderContext.findItemById("down_loading_try_again");
		if (downLoadingTryAgainBtn != null) {
			downLoadingTryAgainBtn.removeClass("hide");
			downLoadingTryAgainBtn.resetRender();
			// 重试按钮获得焦点
			_xulRenderContext.scheduleLayoutFinishedTask(new Runnable() {
				@Override
				public void run() {
					downLoadingTryAgainBtn.getRootLayout().requestFocus(downLoadingTryAgainBtn);
				}
			});
		}
	}

	// 下载完成
	private void setFinishDownLoadStyle() {
		// Runs after setDownLoadFinish sets the finished flag, so polling no longer overwrites
		// this text.
		percentItem.setAttr("text", "下载完成");
		percentItem.resetRender();
	}

	private String getUpgradeTitle(String originVersion) {
		// A null or empty version gives only the fixed title suffix.
		if (TextUtils.isEmpty(originVersion)) {
			return "版本更新亮点";
		} else {
			String[] split = originVersion.split("\\.");
			StringBuilder _builder = new StringBuilder();
			if (split.length > 2) {
				for (int i = 0; i < split.length - 2; i++) {
					if (TextUtils.isDigitsOnly(split[i]) && TextUtils.isDigitsOnly(split[i + 1])
							&& TextUtils.isDigitsOnly(split[i + 2])) {
						_builder.append(split[i]).append(".").append(split[i + 1]).append(".").append(split[i + 2]);
						break;
					}
				}
			}
			_builder.append("版本更新亮点");
			return _builder.toString();
		}
	}
}
