/*
 * Base activity that starts a page-render performance check, registers itself in the shared
 * activity registry, and listens for the Home key for as long as it lives. The check tool gets
 * page data through callbacks that read the activity's behavior, render context and root view on
 * demand, and it is shut down in onStop. Destroying the last registered activity ends the app when
 * the kill-process switch is on. Every key event is converted through CustomKeyEvent before the
 * base dispatch sees it.
 */
package com.dalnorix.aaa.app;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.dalnorix.aaa.app.behavior.BaseBehavior;
import com.dalnorix.aaa.app.config.AppFunction;
import com.dalnorix.aaa.app.config.CustomKeyEvent;
import com.dalnorix.aaa.app.receiver.HomeListenReceiver;
import com.dalnorix.aaa.app.utils.ActivityUtils;
import com.dalnorix.aaa.app.utils.GeneralUtils;
import com.dalnorix.perfomance.PageRenderCheckManager;
import com.dalnorix.perfomance.XulPageCheckTool;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xulapp.XulBaseActivity;
import com.dalnorix.xulapp.utils.XulLog;

public abstract class AppBaseActivity extends XulBaseActivity {
	private XulPageCheckTool _pageCheckTool = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		_pageCheckTool = new XulPageCheckTool();
        // Each getter reads the activity's state only when the tool calls it, not at startUp, so
        // it can be registered before super.onCreate has built the render context and behavior.
        _pageCheckTool.startUp(new PageRenderCheckManager.IPerformanceCheckFace() {
			@Override
            public int getPageTAG() {
                return AppBaseActivity.this.hashCode();
            }

			@Override
            public Object getPageName() {
                return AppBaseActivity.this._xulBehavior;
            }

			@Override
            public XulRenderContext getRenderCxt() {
                return AppBaseActivity.this.xulGetRenderContext();
            }

			@Override
            public Context getContext() {
                return AppBaseActivity.this;
            }

			@Override
            public ViewGroup getRootView() {
                return AppBaseActivity.this.xulGetRenderContextView();
            }

			@Override
            public PageRenderCheckManager.IPageSpecialFace getSpecialPace() {
                // Assumes the current behavior is a BaseBehavior; any other behavior type makes
                // this cast throw ClassCastException.
                return (BaseBehavior)AppBaseActivity.this._xulBehavior;
            }
        });
		super.onCreate(savedInstanceState);
        // Registration here is paired with removeActivity in onDestroy, so the registry holds only
        // activities created and not yet destroyed.
        ActivityUtils.addActivity(this);
        initHomeListen();
        mHomeListen.startListen();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Removing this activity before the size check means the count excludes it, so a size of 0
        // means it was the last one.
        ActivityUtils.removeActivity(this);
        mHomeListen.stopListen();
        if(AppFunction.FUNCTION_KILLPROCESS && ActivityUtils.getActivitySet().size()==0){
        	XulLog.d("AppBaseActivity", "AppFunction.FUNCTION_KILLPROCESS:"+AppFunction.FUNCTION_KILLPROCESS+" ActivitySet size："+0);
        	GeneralUtils.exitApp();
        }
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The tool is created at the start of onCreate, and the check keeps onStop from failing if
		// that never happened.
		if (null != _pageCheckTool) {
			_pageCheckTool.shutDown();
		}
	}

	/**
	 * ### Home键被按下 ###
	 */
    private HomeListen mHomeListen;
    private void initHomeListen(){
        mHomeListen = new HomeListen(this);
        mHomeListen.setOnHomeBtnPressListener(new HomeListenReceiver.OnHomeBtnPressListener(){
            @Override
            public void onHomeBtnPress() {
                // With this switch on, Home finishes every registered activity; otherwise the main
                // test page opens only when getActivitySet returns null.
                if (AppFunction.FUNCTION_FINISH_ALL_ACTIVITY_ON_HOME_KEY_PRESSED) {
                    ActivityUtils.finishAllActivity();
                }else {
                    if(ActivityUtils.getActivitySet()==null){
                        UiManager.openUiPage("page_main_new_test");
                    }
                }
            }

            @Override
            public void onHomeBtnLongPress() {

            }

        });
    }

	/**
	 * The key is converted before it reaches XulBaseActivity, so the page and behavior only ever
	 * see the converted event.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 自定义事件处理
		return super.dispatchKeyEvent(CustomKeyEvent.convert(event));
	}
}
