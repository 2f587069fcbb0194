// Stand-in for the XUL app framework's page presenter: what a behavior may ask of the page that
// hosts it.
package com.dalnorix.xulapp;

import android.content.Context;
import android.os.Bundle;

import com.dalnorix.xul.XulRenderContext;

public interface XulPresenter {
	Context xulGetContext();

	Bundle xulGetBehaviorParams();

	void xulDestroy();

	boolean xulIsAlive();

	String xulGetCurPageId();

	String xulGetIntentPageId();

	XulRenderContext xulGetRenderContext();
}
