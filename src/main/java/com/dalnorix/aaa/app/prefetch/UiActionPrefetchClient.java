/*
 * Prefetch client that reacts only to focus-change events. It reads the first binding data node of
 * the focused view and, when that node has an `action` child that itself has an `act` child, asks
 * `UiActionHandler` to prefetch data for that action.
 */
package com.dalnorix.aaa.app.prefetch;

import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.UiActionHandler;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulSmartDataPrefetch;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;

public class UiActionPrefetchClient implements XulSmartDataPrefetch.XulDataPrefetchClient {
	private static final String TAG = UiActionPrefetchClient.class.getSimpleName();
	@Override
	public boolean isPrefetchEvent(int _eventId, Object info) {
		return _eventId == CommonMessage.EVENT_ACTIVITY_FOCUS_CHANGED;
	}

	@Override
	public boolean doPrefetch(XulDataService dataService, int _eventId, Object info) {
		XulLog.d(TAG, "doPrefetch(focus) " + info);
		// The cast relies on `info` being the focused view, which is what
		// `SmartDataPrefetch.onFocusChanged` passes with this event id.
		XulView focusedView = (XulView) info;
		ArrayList<XulDataNode> bindingData = focusedView.getBindingData();
		if (bindingData == null || bindingData.isEmpty()) {
			return false;
		}
		XulDataNode dataNode = bindingData.get(0);
		if (dataNode == null) {
			return false;
		}
		XulDataNode actionNode = dataNode.getChildNode("action");
		if (actionNode == null) {
			return false;
		}
		if (actionNode.getChildNode("act") == null) {
			return false;
		}
		UiActionHandler.prefetchDataByUiAction(dataService, focusedView, actionNode);
		// Returns true only when a prefetch was requested; each missing piece checked above yields
		// false instead.
		return true;
	}
}
