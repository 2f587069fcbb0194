/*
 * Drives the startup splash page: the XUL page is wrapped in a FrameLayout so a BootView can be
 * layered over it, the boot ad plays, and the main page opens once both app startup and the boot
 * view have finished. A two-count latch coordinates this: appOnStartUp and onBootViewShowFinish
 * each count it down once. Meanwhile a background thread waits on the latch, initializes the DRM
 * helper and posts startMainPage back to the main looper. A static flag lets a later splash
 * instance in the same process skip the ad and open the main page directly.
 */
package com.dalnorix.aaa.app.behavior;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.R;
import com.dalnorix.aaa.app.UiManager;
import com.dalnorix.aaa.app.helper.BootAdHelper;
import com.dalnorix.aaa.app.helper.UnitendDrmHelper;
import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.utils.BigDataUtils;
import com.dalnorix.aaa.app.utils.NetTools;
import com.dalnorix.aaa.app.widget.BootView;
import com.dalnorix.aaa.app.widget.SplashLoadingDialog;
import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Splash behavior
 * Handler splash page.
 *
 *
 */
public class SplashBehavior extends BaseBehavior {
	public static final String NAME = "SplashBehavior";
	public static final String PAGE_ID = "page_splash";

    /**
     * Registers a factory under NAME so the behavior manager can build a SplashBehavior for each
     * presenter that asks for it.
     */
    public static void register() {
	    XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {

		    @Override
		    public XulUiBehavior createBehavior(XulPresenter xulActivity) {
			    return new SplashBehavior(xulActivity);
		    }

		    @Override
		    public Class getBehaviorClass() {
			    return SplashBehavior.class;
		    }
	    });
    }

	/**
	 * Static, so it outlives this instance; only startMainPage sets it, after the main page has
	 * been opened.
	 */
	private static boolean isRan = false;

	private FrameLayout _viewRoot;
	private SplashLoadingDialog loadingDialog;
	private BootView bootView = null;

	// Released once by app startup and once when the boot view has finished
	private final CountDownLatch _latch = new CountDownLatch(2);

    public SplashBehavior(XulPresenter presenter) {
	    super(presenter);
    }

	@Override
	public View initRenderContextView(View contextView) {
		// The wrapper lets external views such as BootView be added above the XUL content; -1 is
		// MATCH_PARENT, so the content fills the frame.
		_viewRoot = new FrameLayout(_presenter.xulGetContext());
		_viewRoot.addView(contextView, -1, -1);
		return _viewRoot;
	}

	@Override
	public IXulExternalView xulCreateExternalView(String namespace, int left, int top, int width, int height, XulView parent) {
		IXulExternalView view;
		// Only the "BootView" namespace builds a BootView, and it is kept in the field because the
		// ad flow, startMainPage, xulOnDestroy and both listeners use it.
		if ("BootView".equals(namespace)) {
			BootView bootView = new BootView(_presenter.xulGetContext());
			view = bootView;
			// Sized by width and height only; left and top are not applied here.
			xulGetRenderContextView().addView(bootView, width, height);
			this.bootView = bootView;
		} else {
			view = super.xulCreateExternalView(namespace, left, top, width, height, parent);
		}
		return view;
	}


	@Override
	public void xulOnRenderIsReady() {
		super.xulOnRenderIsReady();
		BigDataUtils.postEvent(null, CommonMessage.COLLECT_DATA, new Pair<>("boot_app_start", System.currentTimeMillis() + ""));
		// On a repeat run the ad and the latch wait are skipped entirely.
		if (isRan) {
			startMainPage();
		} else {
			// Listeners are set before startBootAd so events fired during playback reach them.
			bootView.setBootViewDealEventListener(new BootViewDealEventListener());
			bootView.setOnPlayerEventListener(new BootVideoAdPlayerEventListener());
			bootView.startBootAd();
			XulDataNode rootData = bootView.getCacheBootAdInfo();
			// Ad statistics are posted only when cached ad info exists; without it the latch wait
			// still runs.
			if (rootData != null) {
				String ad_content_id = rootData.getChildNodeValue("ad_content_id");
				String ad_position_id = rootData.getChildNodeValue("ad_position_id");
				BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_DATA, new Pair<>("ad_process_status", String.valueOf(0)));
				BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_DATA, new Pair<>("ad_content_id", ad_content_id));
				BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_DATA, new Pair<>("ad_position_id", ad_position_id));
				BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_DATA, new Pair<>("page_id", PAGE_ID));
				BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_ACTION_ON_EVENT_AD, null);
				BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_DATA, new Pair<>("boot_ad_start", System.currentTimeMillis() + ""));
			}
			waitCompleted();
		}
	}

	private void waitCompleted() {
		// The wait runs off the UI thread so the ad keeps playing while await blocks.
		ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
		singleThreadExecutor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					_latch.await();
				} catch (InterruptedException e) {
					XulLog.w(TAG, "Wait splash video play completed failed!", e);
				}
				UnitendDrmHelper.getInstance().init();
				// startMainPage touches views, so it is posted back to the main looper.
				App.getAppInstance().postToMainLooper(new Runnable() {
					@Override
					public void run() {
						XulLog.d(TAG, "Start main page.");
						startMainPage();
					}
				});
			}
		});
	}

	@Override
	public void xulOnResume() {
		super.xulOnResume();
		// Runs on every resume; showLoadingView reuses a dialog that is already showing.
		showLoadingView();
	}

	private void startMainPage() {
		// The presenter may have died during the wait; then no page is opened.
		if (_presenter == null || !_presenter.xulIsAlive()) {
			return;
		}
		String mainPageId = ProviderCacheManager.loadPersistentString("main_page_id");

		// A null or empty persisted id falls back to "page_user_center".
		if (TextUtils.isEmpty(mainPageId)) {
			mainPageId = "page_user_center";
		}
		bootView.stopPlayer();
		// The boot ads shown next time are fetched once this boot's ad is over.
		new BootAdHelper(XulDataService.obtainDataService()).startDealBootView();
        XulDataNode dataNode = XulDataNode.obtainDataNode("extInfo");
		UiManager.openUiPage(mainPageId, dataNode);
		isRan = true;
		BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_DATA, new Pair<>("boot_app_end", System.currentTimeMillis() + ""));
		BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_ACTION_SEND_STARTUP_DATA, null);
		// The splash page closes itself once the main page has been opened.
		_presenter.xulDestroy();
	}

	private void startErrorPage(String errorCode) {
		if (_presenter == null || !_presenter.xulIsAlive()) {
			return;
		}
		XulDataNode dataNode = XulDataNode.obtainDataNode("root");
		// The error code reaches the error page as its "exceptionId" child.
		dataNode.appendChild("exceptionId", errorCode);
		UiManager.openUiPage("page_auth_error", dataNode);
		finish();
	}

	@Override
	protected void appOnStartUp(boolean isAuth) {
		XulLog.d(TAG, "Startup completed!");
		// First of the two latch countdowns; isAuth does not affect it.
		_latch.countDown();
	}

	@Override
	protected XulDataNode prepareBigDataParams() {
		XulDataNode bigDataParams = XulDataNode.obtainDataNode("bigDataParams");
		bigDataParams.appendChild("page_id", PAGE_ID);
		bigDataParams.appendChild("page_type", PAGE_ID);
		BigDataUtils.postEvent(null, CommonMessage.COLLECT_DATA, new Pair<>("sp_id", ""));
		return bigDataParams;
	}

	@Override
	public void xulOnDestroy() {
		bootView.stopPlayer();
		dismissLoadingView();
		super.xulOnDestroy();
	}

	@Override
	public boolean xulOnBackPressed() {
		// Consuming back keeps the user on the splash page until it hands over.
		return true;
	}

    @Override
    public void showErrorDialog(String code) {
	    // Example: offline with code "500" becomes "101200404"; online with "0" also becomes
	    // "101200404"; online with "500" stays "500".
	    if (!NetTools.isConnected() || "0".equals(code)) {
		    // Offline or code "0": report a local network error
		    code = "101200404";
	    }
        startErrorPage(code);
    }

    @Override
    public Dialog showLoadingView() {
	    // Returning the showing dialog avoids stacking several spinners.
	    if (loadingDialog != null && loadingDialog.isShowing()) {
		    return loadingDialog;
	    }

	    loadingDialog = new SplashLoadingDialog(_presenter.xulGetContext(), R.style.dialogNoTitle);
	    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    loadingDialog.setCancelable(false);
	    loadingDialog.setIndeterminate(false);
	    loadingDialog.show();
	    return loadingDialog;
    }

    @Override
    public void dismissLoadingView() {
	    // Dismissing only a showing dialog makes repeated calls harmless.
	    if (loadingDialog != null && loadingDialog.isShowing()) {
		    loadingDialog.dismiss();
	    }
    }

    private final class BootVideoAdPlayerEventListener implements BootView.BootVideoAdPlayerEvent{

		@Override
		public void onPrepared() {
			XulLog.d(TAG, "BootVideoAdPlayerEventListener onPrepared");
		}

		@Override
		public void onCompletion() {
			XulLog.d(TAG, "BootVideoAdPlayerEventListener onCompletion");
			XulDataNode rootData = bootView.getCacheBootAdInfo();
			if (rootData != null) {
				BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_DATA, new Pair<>("boot_ad_end", System.currentTimeMillis() + ""));
			}
		}

		@Override
		public void onError() {
			XulLog.d(TAG, "BootVideoAdPlayerEventListener onError");
			XulDataNode rootData = bootView.getCacheBootAdInfo();
			if (rootData != null) {
				BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_DATA, new Pair<>("boot_ad_end", System.currentTimeMillis() + ""));
			}
		}
    }

	private final class BootViewDealEventListener implements BootView.BootViewDealEvent{

		@Override
		public void onBootViewShowFinish() {
			XulDataNode rootData = bootView.getCacheBootAdInfo();
			if (rootData != null) {
				BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_DATA, new Pair<>("boot_ad_end", System.currentTimeMillis() + ""));
			}
			// Second latch countdown; together with appOnStartUp this releases the waiting thread.
			_latch.countDown();
		}
	}

}
