/*
 * Fills a virtualized list area with pages from a pull data source, keeping empty placeholder
 * items where pages have not arrived yet. The constructor clears the area, resets focus, registers
 * as an action filter and syncs the first data set. Each later result comes back through onResult
 * and is written into place by page number. After each sync, and on each "massiveUpdated" action,
 * the item at the middle visible child is checked. If it is empty, its page is pulled at once;
 * otherwise preLoad looks ahead and behind and schedules a delayed pull. cancel stops all further
 * handling.
 */
package com.dalnorix.aaa.app.helper;

import com.dalnorix.aaa.app.behavior.BaseBehavior;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulPullDataCollection;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;

public class VideoListUpdateHelper extends XulDataCallback implements XulUiBehavior.XulActionFilter, XulUiBehavior.XulCancelable, Runnable {
	private static final String TAG = VideoListUpdateHelper.class.getSimpleName();
	private final XulView _massiveView;
	private XulPullDataCollection _dataSource;
	private boolean _cancelFlag = false;
	private BaseBehavior _behavior;
	private XulUpdateDataHelper _dataHelper;
	final private XulMassiveAreaWrapper _massiveAreaWrapper;

	/**
	 * Number of pages preLoad checks on each side of the middle item; _totalItem is the slot count
	 * the area is padded to on the first load.
	 */
	private int _prefetchPage;
	private int _totalItem;

	/**
	 * Optional hook run on every incoming data set; what it returns replaces the data before it is
	 * written to the area.
	 */
	public interface XulUpdateDataHelper {
		XulDataNode getData(XulDataNode orgData);
	}

	public VideoListUpdateHelper(BaseBehavior behavior,
								 XulUpdateDataHelper helper,
								 XulView massiveView,
								 XulPullDataCollection pullDS,
								 XulDataNode data,
								 int prefetchPage,
								 int totalItem) {
		_dataHelper = helper;
		_massiveView = massiveView;
		_dataSource = pullDS;
		_prefetchPage = prefetchPage;
		_totalItem = totalItem;
		_behavior = behavior;
		_massiveAreaWrapper = XulMassiveAreaWrapper.fromXulView(_massiveView);
		_massiveAreaWrapper.clear();
		//清空之后，area焦点需要重设
		_massiveAreaWrapper.getAsArea().setDynamicFocus(null);
		//让焦点返回到slider，下一次进入massiveArea时默认解析第一个item
		massiveView.findParentByType("slider").setDynamicFocus(null);
		// Registers for view actions, then syncs the initial data; _dataSource and the wrapper
		// must already be assigned because doSyncData reads them.
		_behavior.xulAddActionFilter(this);
		doSyncData(data);
	}

	@Override
	public void cancel() {
		// The flag makes cancel run once; after it, doSyncData and accept ignore late results and
		// actions.
		if (!_cancelFlag) {
			_cancelFlag = true;
			_dataSource.cancel();
			if (_behavior != null) {
				_behavior.xulDelActionFilter(this);
				_behavior = null;
			}
		}
	}

	@Override
	public void onResult(XulDataService.Clause clause, int result, XulDataNode sync_data) {
		doSyncData(sync_data);
	}

	private void doSyncData(XulDataNode sync_data) {
		if (!_cancelFlag) { // 已取消时不再处理迟到的数据
			if (_dataHelper != null) {
				sync_data = _dataHelper.getData(sync_data);
			}
			// An area with items was filled before, so this result overwrites one page in place
			// instead of appending.
			if (_massiveAreaWrapper.itemNum() > 0) { // 已经加载过一次，按页更新
				int idx;
				try {
					// Example: cur_page "3" with a page size of 20 writes the nodes from slot 60
					// on.
					idx = Integer.parseInt(sync_data.getAttributeValue("cur_page")) * _dataSource.pageSize(); // source中带cur_page
					xulUpdateData(sync_data, idx, _massiveAreaWrapper);
				} catch (Exception e) {
					XulLog.e(TAG, "cur_page parseInt Failed");
					return;
				}
			} else {
				// First load: for example, _totalItem 100 with 20 received items appends those 20
				// and then 80 empty "item" placeholders, so the list has its full length at once.
				int addSize = _totalItem - sync_data.size();
				xulAppendData(sync_data, _massiveAreaWrapper);
				for (int i = 0; i < addSize; i++) {
					_massiveAreaWrapper.addItem(XulDataNode.obtainDataNode("item"));
				}
				_massiveAreaWrapper.syncContentView();
			}
			//判断当前可见区域中间的item是否有数据
			XulView directChild = _massiveAreaWrapper.getAsArea().getChild(_massiveAreaWrapper.getAsArea().getChildNum() / 2);
			int itemIdx = _massiveAreaWrapper.getItemIdx(directChild);
			XulDataNode focusedItemData = _massiveAreaWrapper.getItem(itemIdx);
			// An empty middle item means its page is missing, so the source is moved to that page
			// and pulled immediately, without the 300 ms delay preLoad uses.
			if (focusedItemData.size() <= 0) {
				_dataSource.reset(itemIdx / _dataSource.pageSize());
				this.run();
			}
			preLoad(itemIdx);
		}
	}

	/**
	 * Checks up to _prefetchPage pages before and after itemIndex and stops at the first empty
	 * slot, moving the source to that page and scheduling run after 300 ms. Example with page size
	 * 20, itemIndex 25 and _prefetchPage 2: it checks 5 and 45, then 0 (25-40 is clamped to 0) and
	 * 65; a target past the end is clamped to _totalItem - 1.
	 */
	private void preLoad(int itemIndex) {
		for (int i = 0; i < _prefetchPage; i++) {
			int offset = (i + 1) * _dataSource.pageSize();
			int preIndex = itemIndex - offset > 0 ? itemIndex - offset : 0;
			XulDataNode preData = _massiveAreaWrapper.getItem(preIndex);
			if (preData != null && preData.size() <= 0) {
				_dataSource.reset(preIndex / _dataSource.pageSize());
				XulApplication.getAppInstance().postDelayToMainLooper(this, 300);
				break;
			}
			int nextIndex = itemIndex + offset >= _totalItem ? _totalItem - 1 : itemIndex + offset;
			XulDataNode nextData = _massiveAreaWrapper.getItem(nextIndex);
			if (nextData != null && nextData.size() <= 0) {
				_dataSource.reset(nextIndex / _dataSource.pageSize());
				XulApplication.getAppInstance().postDelayToMainLooper(this, 300);
				break;
			}
		}
	}

	@Override
	public boolean accept(final XulView view, String action, final String filter_type, String filter_name, Object action_data) {
		// Always returns false; it only reacts to "massiveUpdated" while not cancelled.
		if (!_cancelFlag && "massiveUpdated".equals(action)) {
			XulLog.d(TAG, "_massiveAreaWrapper.getAsArea().getChildNum():" + _massiveAreaWrapper.getAsArea().getChildNum());
			XulView directChild = _massiveAreaWrapper.getAsArea().getChild(_massiveAreaWrapper.getAsArea().getChildNum() / 2);
			int itemIdx = _massiveAreaWrapper.getItemIdx(directChild);
			XulLog.d(TAG, "directChild:" + directChild);
			XulDataNode focusedItemData = _massiveAreaWrapper.getItem(itemIdx);
			if (focusedItemData.size() <= 0) {
				_dataSource.reset(itemIdx / _dataSource.pageSize());
				this.run();
			} else {
				preLoad(itemIdx);
			}
		}
		return false;
	}

	@Override
	public void run() {
		// The pull reports back through onResult; if the source refuses the pull, the helper
		// cancels itself.
		if (!_dataSource.pull(this)) {
			cancel();
		}
	}

	public static void xulAppendData(XulDataNode sync_data,
									 XulMassiveAreaWrapper massiveAreaWrapper) {
		if (sync_data != null) {
			for (XulDataNode n = sync_data.getFirstChild(); n != null; n = n.getNext()) {
				massiveAreaWrapper.addItem(n);
			}
			massiveAreaWrapper.syncContentView();
		}
	}

	public static void xulUpdateData(XulDataNode sync_data, int start_pos, XulMassiveAreaWrapper massiveAreaWrapper) {
		xulUpdateData(sync_data, 0, start_pos, massiveAreaWrapper);
	}

	/**
	 * Skips the first offset children of sync_data and writes the rest from start_pos on; for
	 * example, offset 2 with 5 children writes 3 nodes to start_pos, start_pos+1 and start_pos+2.
	 */
	public static void xulUpdateData(XulDataNode sync_data, int offset, int start_pos, XulMassiveAreaWrapper massiveAreaWrapper) {
		if (sync_data != null) {
			ArrayList<XulDataNode> dataNodes = new ArrayList<XulDataNode>();
			int i = 0;
			for (XulDataNode n = sync_data.getFirstChild(); n != null; n = n.getNext(), i++) {
				if (i >= offset) {
					dataNodes.add(n);
				}
			}
			massiveAreaWrapper.updateItems(start_pos, dataNodes);
		}
	}
}
