/*
 * Keeps a static registry of UI pages, each mapping a page id to a XUL layout, a behavior name and
 * an activity class, and opens a page by starting that activity with those values as intent
 * extras. It also routes requests to open third-party apps described by a XulDataNode: by package
 * name when installed, otherwise by a system action name, otherwise by downloading the app from
 * its address. initUiManager must run first, because it creates the list of live presenters that
 * lifecycle messages keep up to date and that the download path reads to pick a presenter for its
 * no-network error dialog. Error dialogs share one counter, so only one shows at a time.
 */
package com.dalnorix.aaa.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalnorix.aaa.app.behavior.AuthErrorBehavior;
import com.dalnorix.aaa.app.behavior.AutoRenewAgreementBehavior;
import com.dalnorix.aaa.app.behavior.BossErrorBehavior;
import com.dalnorix.aaa.app.behavior.ExtWebBehavior;
import com.dalnorix.aaa.app.exception.ApplicationException;
import com.dalnorix.aaa.app.helper.UpgradeHelper;
import com.dalnorix.aaa.app.utils.NetTools;
import com.dalnorix.aaa.app.widget.CustomToast;
import com.dalnorix.aaa.app.widget.XulTipsDialog;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.utils.XulLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class UiManager {


	private final static String TAG = "UiManager";
	/**
	 * Registration order matters: openUiPage and getPageInfo scan this list front to back and stop
	 * at the first matching page id, so a later entry with the same id is never reached.
	 */
	private static ArrayList<UiPageInfo> _uiPages = new ArrayList<UiPageInfo>();

	/**
	 * Weak references to presenters in creation order, added and removed by the lifecycle
	 * subscribers below; it stays null until initUiManager runs, and its last element is the
	 * presenter that hosts the download error dialog.
	 */
	private static ArrayList<WeakReference<XulPresenter>> activities;
	/**
	 * Holds the subscriber object that initUiManager registers with the message center.
	 */
	private static Object messageMonitor;

	/**
	 * One registry entry; an extIntentFlag of 0 means FLAG_ACTIVITY_NEW_TASK is used when opening,
	 * a negative value means no flags are added, and a null pageClass opens CommonActivity.
	 */
	public static class UiPageInfo {
		String pageId;
		String xulFile;
		public String behavior;
		Class<?> pageClass;
		int extIntentFlag = 0;

		/**
		 * The shorter constructors delegate here with a null pageClass and a flag of 0.
		 */
		public UiPageInfo(String pageId, String xulFile, String behavior,
				Class<?> pageClass, int extIntentFlag) {
			super();
			this.pageId = pageId;
			this.xulFile = xulFile;
			this.behavior = behavior;
			this.pageClass = pageClass;
			this.extIntentFlag = extIntentFlag;
		}

		public UiPageInfo(String pageId, String xulFile) {
			this(pageId, xulFile, null, null, 0);
		}

		public UiPageInfo(String pageId, String xulFile, String behavior) {
			this(pageId, xulFile, behavior, null, 0);
		}

		public UiPageInfo(String pageId, String xulFile, String behavior, Class<?> pageClass) {
			this(pageId, xulFile, behavior, pageClass, 0);
		}
	}

	static {
		// Runs once when the class loads, so every page below is registered before any openUiPage
		// call; several dialog-style pages reuse the user center layout and differ only by
		// behavior name and by TransParentActivity as their class.
		addUiPage("page_splash", "xul_layouts/pages/xul_splash_page.xml",
				"SplashBehavior", SplashActivity.class);

		addUiPage("page_user_center",
				"xul_layouts/pages/xul_user_center_page.xml",
				"UserCenterBehavior", UserCenterActivity.class);

		//discount_list
		addUiPage("page_usercenter_discount_list",
				"xul_layouts/pages/xul_discount_list_page.xml",
				"ProductDiscountListBehavior");
		//普通支付
		addUiPage("page_product_order",
				"xul_layouts/pages/xul_product_order_page.xml",
				"ProductOrderBehavior");

		addUiPage("page_payment", "xul_layouts/pages/xul_user_center_page.xml",
				"QRPayBehavior", TransParentActivity.class);
		addUiPage("pay_states", "xul_layouts/pages/xul_pay_states_page.xml",
				"PayStateBehavior");
		addUiPage("balance_pay_dialog", "xul_layouts/pages/xul_user_center_page.xml",
				"BossPayBehavior", TransParentActivity.class);
		addUiPage("page_pay_dialog",
				"xul_layouts/pages/xul_union_balance_pay_page.xml",
				"UnionPayBehavior", TransParentActivity.class);

		addUiPage("page_third_recharge_union",
				"xul_layouts/pages/xul_user_center_page.xml",
				"ThirdRechargeBehavior");

		addUiPage("page_upgrade_new",
				"xul_layouts/pages/xul_upgrade_page_new.xml", "upgrade_behavior");

		addUiPage("page_upgrade", "xul_layouts/pages/xul_upgrade_page.xml");

		//page_exchange
		addUiPage("page_exchange",
				"xul_layouts/pages/xul_page_exchange_card.xml",
				"ExchangeBehavior");

		addUiPage("page_my_cards",
				"xul_layouts/pages/xul_my_cards_page.xml",
				"MyCardsBehavior");
		//消费记录
		addUiPage("page_my_consumption",
				"xul_layouts/pages/xul_my_consumption_page.xml",
				"ConsumptionRecordBehavior");

		//充值记录
		addUiPage("page_my_recharge",
				"xul_layouts/pages/xul_recharge_page.xml",
				"RechargeBehavior");
		addUiPage(
				"page_ext_web",
				"xul_layouts/pages/xul_web_page.xml",
				ExtWebBehavior.NAME, ExtWebActivity.class);

		addUiPage("page_usercenter_product_list",
				"xul_layouts/pages/xul_product_list_page.xml",
				"UserCenterProductListBehavior", ProductListActivity.class);

		addUiPage("page_template", "xul_layouts/pages/xul_template.xml",
				"TemplateBehavior");

		addUiPage(
				"page_auth_error",
				"xul_layouts/pages/xul_page_auth_error.xml",
				AuthErrorBehavior.NAME, AuthErrorActivity.class);

		addUiPage("page_exchange",
				"xul_layouts/pages/xul_page_exchange_card",
				"ExchangeBehavior");

		//页面添加 登陆
		addUiPage("page_third_login",
				"xul_layouts/pages/xul_third_login_page.xml",
				"ThirdLoginBehavior");

		//添加签到dialog
		addUiPage("sign_in_dialog",
				"xul_layouts/pages/xul_user_center_page.xml",
				"SignInDialogBehavior", TransParentActivity.class);

		//添加签到状态dialog
		addUiPage("sign_state_dialog",
				"xul_layouts/pages/xul_user_center_page.xml",
				"SignStateDialogBehavior", TransParentActivity.class);

		addUiPage(
				"page_boss_error",
				"xul_layouts/pages/xul_boss_error_page.xml",
				BossErrorBehavior.NAME);

		addUiPage("page_self_check", "xul_layouts/pages/xul_self_check_page.xml", "SelfCheckBehavior");

		addUiPage(
				"page_auto_renew_agreement",
				"xul_layouts/pages/xul_auto_renew_agreement_page.xml",
				AutoRenewAgreementBehavior.NAME);

		addUiPage("page_promotion_center", "xul_layouts/pages/xul_promotion_center_page.xml", "PromotionCenterBehavior");

		addUiPage("page_integral_mall", "xul_layouts/pages/xul_integral_mall_page.xml", "IntegralMallBehavior");

		addUiPage("page_exchange_record", "xul_layouts/pages/xul_exchange_record_page.xml", "ExchangeRecordBehavior");
	}

	/**
	 * Creates the presenter list, so it must be called before downLoadApp or getAllActivities is
	 * used; the annotated methods of the anonymous object receive lifecycle events by tag once the
	 * object is registered.
	 */
	public static void initUiManager() {
		activities = new ArrayList<WeakReference<XulPresenter>>();
		messageMonitor = new Object() {

			@XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_RESUMED)
			public void onActivityResumed(CommonActivity.PageEventInfo pageInfo) {
				XulLog.i("EVENT/Activity/Resumed", pageInfo);
			}

			@XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_CREATED)
			public void onActivityCreated(CommonActivity.PageEventInfo pageInfo) {
				XulLog.i("EVENT/Activity/Created", pageInfo);
				// Stores the weak reference the event carries, so this list never keeps a
				// presenter alive by itself.
				activities.add(pageInfo.presenter);
			}

			@XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_DESTROYED)
			public void onActivityDestroyed(CommonActivity.PageEventInfo pageInfo) {
				XulLog.i("EVENT/Activity/Destroyed", pageInfo);
				// Matches by referent rather than by reference object and removes only the first
				// match; breaking right after the removal keeps the for-each iterator from
				// advancing over the changed list.
				for (WeakReference<XulPresenter> activity : activities) {
					if (activity.get() == pageInfo.presenter.get()) {
						activities.remove(activity);
						break;
					}
				}
			}

			@XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_STOPPED)
			public void onActivityStopped(CommonActivity.PageEventInfo pageInfo) {
				XulLog.i("EVENT/Activity/Stopped", pageInfo);
			}
		};

		// Subscriber methods receive nothing until this registration, so events sent before it
		// leave the list unchanged.
		XulMessageCenter.getDefault().register(messageMonitor);
	}

	/**
	 * Public overloads let other code append pages after the static registrations; these leave
	 * pageClass null, so such pages open in CommonActivity.
	 */
	public static void addUiPage(String pageId, String xulFile, String behavior) {
		_uiPages.add(new UiPageInfo(pageId, xulFile, behavior));
	}

	/**
	 * The last argument is stored as extIntentFlag with a null pageClass.
	 */
	static void addUiPage(String pageId, String xulFile, String behavior, int superParent) {
		_uiPages.add(new UiPageInfo(pageId, xulFile, behavior, null, superParent));
	}

	public static void addUiPage(String pageId, String xulFile) {
		_uiPages.add(new UiPageInfo(pageId, xulFile));
	}

	private static void addUiPage(String pageId, String xulFile, String behavior, Class<?> pageClass) {
		_uiPages.add(new UiPageInfo(pageId, xulFile, behavior, pageClass));
	}

	private static void addUiPage(String pageId, String xulFile, String behavior, Class<?> pageClass, int extIntentFlag) {
		_uiPages.add(new UiPageInfo(pageId, xulFile, behavior, pageClass, extIntentFlag));
	}

	/**
	 * Builds an explicit intent from the application context, which is why a task flag is added by
	 * default: an activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
	 */
	private static void _openUiPage(UiPageInfo pageInfo, XulDataNode extInfo) {
		Context appInstance = App.getAppInstance();
		int extIntentFlag = pageInfo.extIntentFlag;
		// Example: a flag of 0 becomes FLAG_ACTIVITY_NEW_TASK, a positive custom flag is used as
		// is, and -1 fails the check below so no flag is added at all.
		if (extIntentFlag == 0) {
			extIntentFlag = Intent.FLAG_ACTIVITY_NEW_TASK;
		}
		Class<?> pageClass = pageInfo.pageClass;
		if (pageClass == null) {
			pageClass = CommonActivity.class;
		}
		Intent intent = new Intent(appInstance, pageClass);
		if (extIntentFlag >=0 ) {
			intent.addFlags(extIntentFlag);
		}
		// The started activity gets the page id, layout file and behavior name through these three
		// extras.
		intent.putExtra("xul_page_id", pageInfo.pageId);
		intent.putExtra("xul_layout_file", pageInfo.xulFile);
		intent.putExtra("xul_page_behavior", pageInfo.behavior);
		// Params are built only when extInfo has at least one child; a null or childless node
		// opens the page without a params bundle.
		if (extInfo != null && extInfo.getFirstChild() != null) {
			_buildBehaviorParams(extInfo, intent);
		}
		appInstance.startActivity(intent);
	}

	/**
	 * Copies each direct child of extInfo into a Bundle as name to string value; grandchildren are
	 * ignored, and a repeated name keeps the later value because putString replaces it.
	 */
	private static void _buildBehaviorParams(XulDataNode extInfo, Intent intent) {
		Bundle bundle = null;
		for (XulDataNode node = extInfo.getFirstChild(); node != null; node = node.getNext()) {
			if (bundle == null) {
				bundle = new Bundle();
			}
			bundle.putString(node.getName(), node.getValue());
		}
		// With no children the bundle stays null, so no empty extra is attached.
		if (bundle != null && !bundle.isEmpty()) {
			intent.putExtra("xul_behavior_params", bundle);
		}
	}

	/**
	 * Takes a package name despite the parameter name; a NameNotFoundException is reported as not
	 * installed.
	 */
	public static boolean isAppInstalled(String uri) {
		PackageManager pm = XulApplication.getAppContext()
				.getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}

		return installed;
	}

	/**
	 * Chooses how to reach a third-party app from preLoadDataNode; missing fields read as empty
	 * strings, and a null node does nothing.
	 */
	public static void openThirdApp(String uiAction, XulDataNode preLoadDataNode) {
		if (preLoadDataNode != null) {
			String packageName = preLoadDataNode.getChildNodeValue("third_app_package_name", "");
			String terminalSystemActionName = preLoadDataNode.getChildNodeValue("terminal_system_action_name", "");
			String downLoadUrl = preLoadDataNode.getChildNodeValue("third_app_download_addr", "");
			if (TextUtils.isEmpty(packageName) && TextUtils.isEmpty(terminalSystemActionName) && TextUtils.isEmpty(downLoadUrl)) {
				XulLog.i(TAG, "packageName and terminalSystemActionName and downloadUrl are null");
			} else if (TextUtils.isEmpty(packageName)) {
				XulLog.e(TAG, "get third_app_package_name null");
				if (TextUtils.isEmpty(terminalSystemActionName)) {
					XulLog.i(TAG, "openThirdApp() terminalSystemActionName is null ");
					downLoadApp(preLoadDataNode);
				} else {
					if ("m_open_third_app".equals(uiAction)) {
						XulLog.i(TAG, "openThirdApp() terminalSystemActionName: " + terminalSystemActionName);
						openByAction(preLoadDataNode);
					}
				}
			} else {
				// A package name takes priority over both the action name and the download
				// address.
				openByPackageName(uiAction, preLoadDataNode);
			}
		}
	}

	private static void openByPackageName(String uiAction, XulDataNode preLoadDataNode) {
		String packageName = preLoadDataNode.getChildNodeValue("third_app_package_name", "");
		//判定安装后 再跳转
		if (isAppInstalled(packageName)) {
			if (!TextUtils.isEmpty(uiAction)) {
				if ("m_open_third_app_list_page".equals(uiAction)) {
					//打开列表页
					openThirdAppListPage(preLoadDataNode);
				} else if ("m_open_third_app_detail_page".equals(uiAction)) {
					//打开详情页
					openThirdAppDetailPage(preLoadDataNode);
				} else if ("m_open_third_app_play_video".equals(uiAction)) {
					//播放视频
					openThirdAppPlayVideo(preLoadDataNode);
				} else if ("m_open_third_app".equals(uiAction)) {//打开应用
					openThird(preLoadDataNode);
				} else if ("m_open_third_app_special".equals(uiAction
				)) {//专题页
					openThirdAppSpecial(preLoadDataNode);
				}
			}
		} else {
			openByAction(preLoadDataNode);
		}
	}

	private static void openByAction(XulDataNode preLoadDataNode) {
		String terminalSystemActionName = preLoadDataNode.getChildNodeValue("terminal_system_action_name", "");
		if (TextUtils.isEmpty(terminalSystemActionName)) {
			XulLog.i(TAG, "openByAction() terminalSystemActionName is null ");
			//下载
			downLoadApp(preLoadDataNode);
		} else {
			// FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the application
			// context.
			Intent intent = new Intent(terminalSystemActionName);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Context appInstance = App.getAppInstance();
			// Checks that some activity resolves the action before starting it, so an unhandled
			// action leads to a download; exceptions from startActivity itself are only logged.
			List<ResolveInfo> resolveInfoList = appInstance.getPackageManager().queryIntentActivities(intent, 0);
			if (resolveInfoList == null || resolveInfoList.isEmpty()) {
                XulLog.e(TAG, "openByAction resolveInfoList isEmpty: " + resolveInfoList + ",terminalSystemActionName: " + terminalSystemActionName);
                //下载
                downLoadApp(preLoadDataNode);
            } else {
				try {
					appInstance.startActivity(intent);
				} catch (Exception e) {
					XulLog.i(TAG, "openByAction error,message: " + e.getMessage());
				}
			}
		}

	}

	private static void downLoadApp(XulDataNode preLoadDataNode) {
		String downLoadUrl = preLoadDataNode.getChildNodeValue("third_app_download_addr", "");
		// Does nothing without a download address.
		if (!TextUtils.isEmpty(downLoadUrl)) {
            // The error dialog needs at least one tracked presenter and uses the most recently
            // created one; with no network and no presenter the download is still attempted.
            if (!NetTools.isConnected() && activities.size() > 0) {
                //no net work
                XulDataNode errorNode = XulDataNode.obtainDataNode("lines");
                errorNode.appendChild("line", "<![CDATA[<font color=\"#e55117\">" + ApplicationException.getErrorInfo("101200404") +
                        "</font>]]>").setAttribute("type", "spanned_label");
                errorNode.appendChild("line", "请联系客服！").setAttribute("type", "label");
                errorNode.appendChild("line", "错误码：101200404").setAttribute("type", "label");
                showErrorDialog(activities.get(activities.size() - 1).get(), errorNode);
            } else {
                CustomToast.showToast(XulApplication.getAppContext(), "应用正在安装！");
                UpgradeHelper.downloadAndInstallApk(downLoadUrl);
            }
        }
	}

	/**
	 * Each page-specific opener builds an implicit intent whose action is the package name plus a
	 * fixed suffix, for example pkg.name becomes pkg.name.show.special; if no activity handles it,
	 * the exception is caught and printed.
	 */
	private static void openThirdAppSpecial(XulDataNode preLoadDataNode) {
		String packageName = preLoadDataNode.getChildNodeValue("third_app_package_name","");
		String specialId = preLoadDataNode.getChildNodeValue("third_special_id","");
		String data = preLoadDataNode.getChildNodeValue("data","");
		XulLog.d(TAG,"openThirdApp SpecialPage:"+packageName+"::"+specialId+"::"+data);
		try {
			Context appInstance = App.getAppInstance();
			Intent intent = new Intent();
			intent.setAction(packageName+".show.special");
			intent.putExtra("special_id",specialId);      //专题ID
			intent.putExtra("cp_data",data);            //回传CP的数据
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appInstance.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void openThirdAppListPage(XulDataNode preLoadDataNode) {
		String firstCatId = preLoadDataNode.getChildNodeValue("third_app_first_cat_id","");
		String secondCatId = preLoadDataNode.getChildNodeValue("third_app_second_cat_id","");
		String packageName = preLoadDataNode.getChildNodeValue("third_app_package_name","");
		// The download address is read only for the log line; the first and second category ids
		// are sent as package_id and category_id.
		String downLoadUrl = preLoadDataNode.getChildNodeValue("third_app_download_addr","");
		String data = preLoadDataNode.getChildNodeValue("data","");
		XulLog.d(TAG,"openThirdApp ListPage:"+firstCatId+"::"+secondCatId+"::"+packageName+"::"+downLoadUrl+"::"+data);
		try {
			Context appInstance = App.getAppInstance();
			Intent intent = new Intent();
			intent.setAction(packageName+".show.category");
			intent.putExtra("package_id",firstCatId);      //首发ID
			intent.putExtra("category_id",secondCatId);    //二级分类ID
			intent.putExtra("cp_data",data);            //回传CP的数据
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appInstance.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the video id, cp_original_id and data are sent; video type, index and download address
	 * appear only in the log. cp_original_id is read without a default value, unlike the other
	 * fields.
	 */
	public static void openThirdAppDetailPage(XulDataNode preLoadDataNode) {
		String videoType = preLoadDataNode.getChildNodeValue("video_type","");
		String videoId = preLoadDataNode.getChildNodeValue("third_video_id","");
		//cp_original_id
		String cpOriginalId = preLoadDataNode.getChildNodeValue("cp_original_id");

		String videoIndex = preLoadDataNode.getChildNodeValue("video_index","");
		String packageName = preLoadDataNode.getChildNodeValue("third_app_package_name","");
		String downLoadUrl = preLoadDataNode.getChildNodeValue("third_app_download_addr","");
		String data = preLoadDataNode.getChildNodeValue("data","");
		XulLog.d(TAG,"openThirdApp DetailPage:"+videoType+"::"+videoId+"::"+videoIndex+"::"+packageName+"::"+downLoadUrl+"::"+data);

		try {
			Context appInstance = App.getAppInstance();
			Intent intent = new Intent();
			intent.setAction(packageName+".show.details");
			intent.putExtra("cp_video_id",videoId);        //视频ID(影片 频道等)
			intent.putExtra("cp_original_id",cpOriginalId);        //cp_original_id
			intent.putExtra("cp_data",data);            //回传CP的数据
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appInstance.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void openThirdAppPlayVideo(XulDataNode preLoadDataNode) {
		String videoType = preLoadDataNode.getChildNodeValue("video_type","");
		String videoId = preLoadDataNode.getChildNodeValue("third_video_id","");
		String videoIndex = preLoadDataNode.getChildNodeValue("video_index","");
		String packageName = preLoadDataNode.getChildNodeValue("third_app_package_name","");
		String downLoadUrl = preLoadDataNode.getChildNodeValue("third_app_download_addr","");
		String data = preLoadDataNode.getChildNodeValue("data","");
		XulLog.d(TAG,"openThirdApp PlayVideo:"+videoType+"::"+videoId+"::"+videoIndex+"::"+packageName+"::"+downLoadUrl+"::"+data);
		try {
			Context appInstance = App.getAppInstance();
			Intent intent = new Intent();
			// Type 0 gets the play.video suffix and type 1 gets play.channel; any other value
			// leaves the intent with no action.
			if("0".equals(videoType)){ //点播
				intent.setAction(packageName+".play.video");
			}else if("1".equals(videoType)){//直播
				intent.setAction(packageName+".play.channel");
			}
			intent.putExtra("cp_video_id",videoId);    //视频ID(影片 频道等)
			intent.putExtra("cp_data",data);            //回传CP的数据
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appInstance.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the package name is used; the download address and data are only logged.
	 */
	private static void openThird(XulDataNode preLoadDataNode) {
		String packageName = preLoadDataNode.getChildNodeValue("third_app_package_name","");
		String downLoadUrl = preLoadDataNode.getChildNodeValue("third_app_download_addr","");
		String data = preLoadDataNode.getChildNodeValue("data","");
		XulLog.d(TAG,"openThirdApp PlayVideo:"+packageName+"::"+downLoadUrl+"::"+data);
		start3rdApp(packageName);
	}

	/**
	 * Starts the package's launcher activity: confirms the package exists, queries launcher
	 * activities limited to that package and turns the first result into an explicit component.
	 */
	private static void start3rdApp(String packageName) {
		Context appInstance = App.getAppInstance();
		PackageInfo packageinfo = null;
		try {
			packageinfo = appInstance.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A missing package, or one with no launcher activity, is logged and ignored, with no
		// fallback to download.
		if (packageinfo == null) {
			XulLog.e(TAG, "start3rdApp app not install:" + packageName);
			return;
		}
		// 创建一个类别为CATEGORY_LAUNCHER的该包名的Intent
		Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
		resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resolveIntent.setPackage(packageinfo.packageName);
		// 通过getPackageManager()的queryIntentActivities方法遍历
		List<ResolveInfo> resolveinfoList = appInstance.getPackageManager().queryIntentActivities(resolveIntent, 0);
		if (resolveinfoList == null || resolveinfoList.isEmpty()) {
			XulLog.e(TAG, "start3rdApp app resolveInfoList isEmpty: " + resolveinfoList);
			return;
		}

		ResolveInfo resolveinfo = resolveinfoList.iterator().next();
		if (resolveinfo != null) {
			String name = resolveinfo.activityInfo.packageName;
			String className = resolveinfo.activityInfo.name;
			Intent intent = new Intent(Intent.ACTION_MAIN);
			// Combined with NEW_TASK, RESET_TASK_IF_NEEDED resets that app's task as needed when
			// an existing task is brought to the front.
			intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName cn = new ComponentName(name, className);
			intent.setComponent(cn);
			appInstance.startActivity(intent);
		}
	}

	/**
	 * Unknown page ids are ignored; with duplicate ids only the first registered entry is opened.
	 */
	public static void openUiPage(String pageId, XulDataNode extInfo) {
		for (UiPageInfo pageInfo : _uiPages) {
			if (pageInfo.pageId.equals(pageId)) {
				_openUiPage(pageInfo, extInfo);
				break;
			}
		}
	}

	/**
	 * Opens the page with no behavior params bundle.
	 */
	public static void openUiPage(String pageId) {
		openUiPage(pageId, null);
	}

	/**
	 * Counts callers inside showErrorDialog plus the dialog on screen; 0 means none is showing.
	 */
	private static AtomicInteger _errorDepth = new AtomicInteger(0);

	/**
	 * The overloads fill in defaults: empty code and message, positive button shown, neutral and
	 * negative hidden, and a show time of 0 passed to setShowTime.
	 */
	public static void showErrorDialog(XulPresenter activity, XulDataNode error) {
		showErrorDialog(activity, "", "", error, true, false);
	}

	public static void showErrorDialog(XulPresenter activity, String code, String message, XulDataNode error) {
		showErrorDialog(activity, code, message, error, true, false);
	}

	public static void showErrorDialog(XulPresenter activity, String code, String message, XulDataNode error,
									   boolean showPositiveBtn, boolean showNegativeBtn) {
		showErrorDialog(activity, code, message, error, showPositiveBtn, showNegativeBtn, 0);
	}

	/**
	 * Puts false for the neutral button between the positive and negative flags.
	 */
	public static void showErrorDialog(XulPresenter activity, String code, String message, XulDataNode error,
									   boolean showPositiveBtn, boolean showNegativeBtn, int ms) {
		showErrorDialog(activity, code, message, error, showPositiveBtn, false, showNegativeBtn, ms);
	}

	/**
	 * 错误提示框，同一时间只显示一个
	 */
	public static void showErrorDialog(XulPresenter activity, String code, String message, XulDataNode error,
									   boolean showPositiveBtn , boolean showNeutralBtn, boolean showNegativeBtn, int ms) {
		// Trace: the first call sees 0, leaves the counter at 1 and shows; a second call while
		// that dialog is up sees 1, raises it to 2, undoes back to 1 and returns; dismissing the
		// first dialog brings it back to 0.
		if (_errorDepth.getAndIncrement() != 0) {
			_errorDepth.decrementAndGet();
			return;
		}
		XulTipsDialog dlg = new XulTipsDialog(activity.xulGetContext(), code,
				message, error, showPositiveBtn , showNeutralBtn, showNegativeBtn);
		// Releasing the slot only on dismiss keeps later calls blocked for as long as this dialog
		// is visible.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				_errorDepth.decrementAndGet();
			}
		});
		dlg.setShowTime(ms);
		dlg.show();
	}

	/**
	 * Returns the shared registry entry itself, or null for an unknown id; changing its public
	 * behavior field changes what later openUiPage calls send for that page.
	 */
	public static UiPageInfo getPageInfo(String pageId) {
		for (UiPageInfo page : _uiPages) {
			if (page.pageId.equals(pageId)) {
				return page;
			}
		}
		return null;
	}

	/**
	 * Returns the live list rather than a copy, and null before initUiManager.
	 */
	public static ArrayList<WeakReference<XulPresenter>> getAllActivities() {
		return activities;
	}
}
