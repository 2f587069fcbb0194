/*
 * Activity that picks which XUL behavior, layout file and page to start, either from a recognized
 * intent action or by falling back to the splash page. dealExternalRequest runs during behavior
 * init and stores the matched page info, and the layout-loading and page-creation overrides then
 * read it. Each lifecycle step posts a tagged message carrying a PageEventInfo snapshot through
 * XulMessageCenter, between registration in onCreate and unregistration in onDestroy. It also
 * builds two native Android views when the base class returns none for a requested external view
 * library.
 */
package com.dalnorix.aaa.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.dalnorix.aaa.app.widget.XulExt_ExternalAndroidFrameLayout;
import com.dalnorix.aaa.app.widget.XulExt_ExternalEditBox;
import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.utils.XulTime;

import java.lang.ref.WeakReference;

public class SplashActivity extends AppBaseActivity {
	public static final String PAGE_SPLASH = "page_splash";
	public static final String BEHAVIOR_SPLASH = "SplashBehavior";

	/**
	 * Page info matched from the intent action. It stays null when the action is empty or
	 * unrecognized, and then layout and page creation use the arguments they were given.
	 */
	private UiManager.UiPageInfo pageInfo;

	@Override
	protected void xulOnInitXulBehavior(String behavior) {
		// A recognized intent action wins over both the given behavior and the intent page id.
		String behaviorName = dealExternalRequest();// 特定行为，则指定对应的behavior
		if (!TextUtils.isEmpty(behaviorName)) {
			super.xulOnInitXulBehavior(behaviorName);
			return;
		}

		// The intent counts as the splash page when it carries no page id. For example, page id
		// "page_user_center" makes this false and keeps the given behavior, while no page id plus
		// an empty behavior selects SplashBehavior.
		boolean isIntentPageIdSplash = true;
		String intentPageId = xulGetIntentPageId();
		if (!TextUtils.isEmpty(intentPageId)) {
			isIntentPageIdSplash = intentPageId.equals(PAGE_SPLASH);
		}
		if (isIntentPageIdSplash && TextUtils.isEmpty(behavior)) {
			behavior = BEHAVIOR_SPLASH;
		}

		super.xulOnInitXulBehavior(behavior);
	}


	/**
	 * Maps the intent action to a page registered in UiManager, saves its info in pageInfo and
	 * returns its behavior name. Returns an empty string when there is no intent, no action, or an
	 * action not listed below.
	 */
	private String dealExternalRequest() {
		final Intent intent = getIntent();
		if (intent == null) {
			return "";
		}

		// When no nested params bundle was sent, all intent extras are used instead and written
		// back under the same key, so the opened behavior reads its parameters from one key either
		// way.
		Bundle bundle = intent.getBundleExtra("xul_behavior_params");
		if (bundle == null) {
			bundle = intent.getExtras();
		}
		intent.putExtra("xul_behavior_params", bundle);
		if (TextUtils.isEmpty(intent.getAction())) {
			return "";
		} else if ("com.dalnorix.aaa.app.show.user.center".equals(intent.getAction())) { // 个人中心
			pageInfo = UiManager.getPageInfo("page_user_center");
			return pageInfo.behavior;
		} else if ("com.dalnorix.aaa.app.show.product.list".equals(intent.getAction())) { // 已订购产品列表
			pageInfo = UiManager.getPageInfo("page_product_order");
			return pageInfo.behavior;
		} else if ("com.dalnorix.aaa.app.show.my.card".equals(intent.getAction())) { // 我的影片券
			pageInfo = UiManager.getPageInfo("page_my_cards");
			return pageInfo.behavior;
		} else if ("com.dalnorix.aaa.app.show.recharge".equals(intent.getAction())) { //充值记录
			pageInfo = UiManager.getPageInfo("page_my_recharge");
			return pageInfo.behavior;
		} else if ("com.dalnorix.aaa.app.show.third.recharge".equals(intent.getAction())) { //第三方融合充值记录
			pageInfo = UiManager.getPageInfo("page_third_recharge_union");
			return pageInfo.behavior;
		} else if ("com.dalnorix.aaa.app.show.exchange.card".equals(intent.getAction())) { //兑换影片券
			pageInfo = UiManager.getPageInfo("page_exchange");
			return pageInfo.behavior;
		} else if ("com.dalnorix.aaa.app.show.consumption.history".equals(intent.getAction())) { //消费历史
			pageInfo = UiManager.getPageInfo("page_my_consumption");
			return pageInfo.behavior;
		} else if ("com.dalnorix.aaa.app.third.login".equals(intent.getAction())) { // 第三方登陆
			pageInfo = UiManager.getPageInfo("page_third_login");
			return pageInfo.behavior;
		} else if ("com.dalnorix.aaa.app.show.promotion.center".equals(intent.getAction())) { //优惠券
			pageInfo = UiManager.getPageInfo("page_promotion_center");
			return pageInfo.behavior;
		} else {
			return "";
		}
	}

	@Override
	public void xulLoadLayoutFile(String sourcePath) {
		// Uses the matched page's XUL file instead of the requested path only when pageInfo was
		// set by a recognized action.
		super.xulLoadLayoutFile(pageInfo != null ? pageInfo.xulFile : sourcePath);
	}


	@Override
	protected void xulCreatePage(String pageId) {
		// Order matters: the matched page id replaces the argument first, and only then does an
		// empty id fall back to page_splash.
		pageId = pageInfo != null ? pageInfo.pageId : pageId;
		pageId = TextUtils.isEmpty(pageId) ? SplashActivity.PAGE_SPLASH : pageId;
		super.xulCreatePage(pageId);
	}

	/**
	 * Snapshot of the presenter's current and intent page ids, the focused view and the creation
	 * time, sent as message data on lifecycle events. Presenter and focus are held through weak
	 * references, so a queued message does not keep them from being garbage-collected.
	 */
	public static class PageEventInfo {
		public final String pageId;
		public final String intentPageId;
		public final WeakReference<XulPresenter> presenter;
		public final long eventTime;
		public final WeakReference<XulView> focus;
		/**
		 * Optional list-page details, empty strings until a setter is called; the constructor
		 * never fills them.
		 */
		private String listPageTypeChild = "";
		private String listPageSourcePath = "";

		public PageEventInfo(XulPresenter presenter, XulView focus) {
			// Null when no focus was given, as with obtain(presenter).
			this.focus = focus != null ? focus.getWeakReference() : null;
			this.pageId = presenter.xulGetCurPageId();
			this.intentPageId = presenter.xulGetIntentPageId();
			this.presenter = new WeakReference<>(presenter);
			this.eventTime = XulTime.currentTimeMillis();
		}

		public static PageEventInfo obtain(XulPresenter presenter) {
			return new PageEventInfo(presenter, null);
		}

		public static PageEventInfo obtain(XulPresenter presenter, XulView focus) {
			return new PageEventInfo(presenter, focus);
		}

		public void setListPageTypeChild(String listPageTypeChild) {
			this.listPageTypeChild = listPageTypeChild;
		}

		public String getListPageTypeChild() {
			return listPageTypeChild;
		}

		public void setListPageSourcePath(String ListPageSourcePath) {
			this.listPageSourcePath = ListPageSourcePath;
		}

		public String getListPageSourcePath() {
			return listPageSourcePath;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy.
		XulMessageCenter.getDefault().register(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The created event is posted after the base onPostCreate returns, while the start through
		// destroy events below are posted before their base methods run.
		XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_ACTIVITY_CREATED).setData(PageEventInfo.obtain(this)).post();
	}

	@Override
	protected void onStart() {
		XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_ACTIVITY_STARTED).setData(PageEventInfo.obtain(this)).post();
		super.onStart();
	}

	@Override
	protected void onResume() {
		XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_ACTIVITY_RESUMED).setData(PageEventInfo.obtain(this)).post();
		super.onResume();
	}

	@Override
	protected void onPause() {
		XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_ACTIVITY_PAUSED).setData(PageEventInfo.obtain(this)).post();
		super.onPause();
	}

	@Override
	protected void onStop() {
		XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_ACTIVITY_STOPPED).setData(PageEventInfo.obtain(this)).post();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_ACTIVITY_DESTROYED).setData(PageEventInfo.obtain(this)).post();
		// Unregistration follows the destroyed post, so the activity is still registered while
		// that event is posted.
		XulMessageCenter.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public IXulExternalView xulCreateExternalView(String libName, int x, int y, int w, int h, XulView view) {
		IXulExternalView ret = super.xulCreateExternalView(libName, x, y, w, h, view);
		if (ret != null) {
			return ret;
		}

		if ("Android.FrameLayout".equals(libName)) {
			XulExt_ExternalAndroidFrameLayout layout = new XulExt_ExternalAndroidFrameLayout(this, view);
			FrameLayout container = xulGetRenderContextView();
			// The frame layout is sized w by h and offset by margins inside the render container.
			// For example, x=100 and y=50 put its top-left corner 100 px from the left and 50 px
			// from the top.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
			lp.topMargin = y;
			lp.leftMargin = x;
			container.addView(layout, lp);
			ret = layout;
		} else if ("Android.EditBox".equals(libName)) {
			XulExt_ExternalEditBox layout = new XulExt_ExternalEditBox(this, view);
			FrameLayout container = xulGetRenderContextView();
			// The edit box gets only its size and no margins, so it sits at the container's
			// top-left.
			container.addView(layout, w, h);
			ret = layout;
		}

		return ret;
	}
}
