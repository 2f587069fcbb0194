/*
 * Runs the common activity setup, then gives the render container a fully transparent background
 * so the container itself paints nothing behind the page.
 */
package com.dalnorix.aaa.app;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.dalnorix.xulapp.utils.XulLog;

public class TransParentActivity extends CommonActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XulLog.i("TransParentActivity ", "onCreate");
		FrameLayout container = xulGetRenderContextView();
		//设置幕布背景为透明
		container.setBackgroundColor(Color.parseColor("#00FFFFFF"));
	}
}
