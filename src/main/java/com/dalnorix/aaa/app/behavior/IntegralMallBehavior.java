/*
 * Shows the user's points balance and the list of exchangeable products for one points type, and
 * runs an exchange when the user confirms one. The points type id comes from the behavior params
 * in initData and is sent with every query and balance lookup. Confirming a product calls
 * exchangeProduct; for card goods the returned serial goes to RetryExchangeHelper, and its
 * tryResult callback shows the outcome dialog. All dialogs share the _errorDepth counter, so only
 * one exchange dialog is open at a time. Views are looked up in xulOnRenderIsReady before any
 * query starts, because every async callback writes to them.
 */
package com.dalnorix.aaa.app.behavior;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.UiManager;
import com.dalnorix.aaa.app.helper.RetryExchangeHelper;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.aaa.app.utils.BigDataUtils;
import com.dalnorix.aaa.app.utils.NetTools;
import com.dalnorix.aaa.app.widget.XulExchangeConfirmDialog;
import com.dalnorix.aaa.app.widget.XulExchangeDialog;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.Utils.XulQuery;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 积分商城页面的behavior
 */
public class IntegralMallBehavior extends BaseBehavior implements RetryExchangeHelper.RetryListener {
    /**
     * Key under which register() puts the factory in XulBehaviorManager.
     */
    public static final String NAME = "IntegralMallBehavior";
    public static final String PAGE_ID = "page_integral_mall";
    private XulView integralCountLabel;
    private XulView exchangeRecord;
    /**
     * Read from the behavior params in initData. It stays null if there are no params or no such
     * key, and is then sent as-is in the queries and the balance selector.
     */
    private String integralTypeId;
    /**
     * Last parsed balance. It is 0 until getIntegralCount succeeds, and on a failed lookup the
     * previous value is rendered again.
     */
    private int integralCount;
    private XulView emptyArea;
    /**
     * Card serial from the latest card-type exchange response; retryMsg reuses it to redo the card
     * exchange.
     */
    private String cardSn;
    /**
     * Number of open exchange dialogs, shared by showDialog and showBossDialog; 0 means none is
     * showing.
     */
    private AtomicInteger _errorDepth = new AtomicInteger(0);

    public IntegralMallBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    public static void register() {
        // Each createBehavior call builds a new instance bound to the given presenter.
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulActivity) {
                return new IntegralMallBehavior(xulActivity);
            }

            @Override
            public Class getBehaviorClass() {
                return IntegralMallBehavior.class;
            }
        });
    }

    @Override
    public void xulOnRenderIsReady() {
        // The offline check only shows a dialog. Loading still goes on, and each query's own
        // callbacks deal with failure.
        if (!NetTools.isConnected()) {
            showErrorDialog("101200404");
        }
        // Must run before initData, since the query callbacks dereference integralCountLabel,
        // exchangeRecord and emptyArea.
        initView();
        initData();
        BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_ACTION_PAGE_CREATE, null);
        BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_ACTION_PAGE_READY, null);
    }

    @Override
    protected XulDataNode prepareBigDataParams() {
        // Posts a pay event each time the params are built, then returns a node with fixed page_id
        // and page_type values.
        BigDataUtils.postEvent("", CommonMessage.COLLECT_ACTION_ON_EVENT_PAY, null);
        XulDataNode node = XulDataNode.obtainDataNode("bigDataParams");
        node.appendChild("page_id", "page_recharge");
        node.appendChild("page_type", "page_recharge");
        return node;
    }

    @Override
    public void xulDoAction(XulView view, String action, String type, String command, Object userdata) {
        // Only click events of type usr_cmd are handled here; every action, handled or not, is
        // still passed to the base class.
        if ("click".equals(action) && "usr_cmd".equals(type)) {
            if ("exchange_record_click".equals(command)) {
                XulDataNode extInfo = XulDataNode.obtainDataNode("ext");
                // The record page gets the same points type id in an "ext" node.
                extInfo.appendChild("integral_type_id", integralTypeId);
                XulLog.i(TAG, "open ExchangeRecordBehavior--->" + integralTypeId);
                UiManager.openUiPage("page_exchange_record", extInfo);
            } else if ("exchange_product_click".equals(command)) {
                showConfirmDialog(view);
            }
        }
        super.xulDoAction(view, action, type, command, userdata);
    }

    @Override
    protected void appOnStartUp(boolean result) {
    }

    private void initView() {
        integralCountLabel = xulGetRenderContext().findItemById("title_integral_count");
        exchangeRecord = xulGetRenderContext().findItemById("title_exchange_record");
        emptyArea = xulGetRenderContext().findItemById("empty_product_area");
    }

    private void initData() {
        Bundle bundle = xulGetBehaviorParams();
        if (bundle != null) {
            integralTypeId = bundle.getString("integral_type_id");
        }
        XulLog.i(TAG, "integralTypeId=" + integralTypeId);
        // The balance lookup and the product list query are both fired here, and neither waits for
        // the other.
        getIntegralCount();
        loadExchangeProductList();
    }

    private void loadExchangeProductList() {
        XulDataService.obtainDataService()
                .query(TestProvider.DP_EXCHANGE)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_EXCHANGE_PRODUCT_LIST)
                .where(TestProvider.DK_INTEGRAL_TYPE_ID).is(integralTypeId)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        if (data != null) {
                            String stateValue = data.getChildNodeValue("stateValue");
                            // "300000" binds the list and, if it has children, focuses the first
                            // product and hides the empty placeholder. "300700" focuses the record
                            // button and shows the placeholder. Any other value changes nothing.
                            if (stateValue.equals("300000")) {
                                _xulRenderContext.refreshBinding("exchange_product", data);
                                if (data.size() > 0) {
                                    XulArrayList<XulView> exchange_item = _xulRenderContext.findItemsByClass("exchange_product_item_class");
                                    _xulRenderContext.getLayout().requestFocus(exchange_item.get(0));
                                    // The hide class is only toggled when its state really
                                    // changes, so resetRender runs just on an actual change.
                                    if (!emptyArea.hasClass("hide")) {
                                        emptyArea.addClass("hide");
                                        emptyArea.resetRender();
                                    }
                                }
                            } else if (stateValue.equals("300700")) {
                                _xulRenderContext.getLayout().requestFocus(exchangeRecord);
                                if (emptyArea.hasClass("hide")) {
                                    emptyArea.removeClass("hide");
                                    emptyArea.resetRender();
                                }
                            }
                        }
                        super.onResult(clause, code, data);
                    }
                });
    }

    /**
     * Sends the goods id, fixed cp id and cp name values and the current points type id.
     */
    private void exchangeProduct(String goods_id) {
        XulDataService.obtainDataService()
                .query(TestProvider.DP_EXCHANGE)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_EXCHANGE_PRODUCT)
                .where(TestProvider.DK_EXCHANGE_ID).is(goods_id)
                .where(TestProvider.DK_CP_ID).is("nmlyj")
                .where(TestProvider.DK_CP_NAME).is("示例合作方")
                .where(TestProvider.DK_INTEGRAL_TYPE_ID).is(integralTypeId)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        if (data != null) {
                            String state = data.getChildNodeValue("state");
                            // "300700" shows the server's reason text. "300000" either starts a
                            // card exchange (goods type "5") or shows the fixed success text, and
                            // in both cases re-fetches the balance.
                            if (state.equals("300700")) {
                                showDialog(data.getChildNodeValue("reason"));
                            } else if (state.equals("300000")) {
                                if (!TextUtils.isEmpty(data.getChildNodeValue("exchangeGoodsType")) &&
                                        "5".equals(data.getChildNodeValue("exchangeGoodsType"))) {
                                    cardSn = data.getChildNodeValue("cardSn");
                                    // For card goods the result dialog comes later, from
                                    // tryResult, not from this callback.
                                    exchangeCard();
                                } else {
                                    showDialog("恭喜您，兑换成功！");
                                }
                                getIntegralCount();
                            }
                        }
                        super.onResult(clause, code, data);
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int code) {
                        // Only a lost connection produces a dialog; other errors are just passed
                        // to super.
                        if (!NetTools.isConnected()) {
                            showErrorDialog("101200404");
                        }
                        super.onError(clause, code);
                    }
                });
    }

    private void exchangeCard(){
        // Does nothing when cardSn is null or empty. Each call builds a new helper with this
        // behavior as its listener.
        if (!TextUtils.isEmpty(cardSn)) {
            RetryExchangeHelper retryExchangeHelper = new RetryExchangeHelper(this);
            retryExchangeHelper.exchangeCard(cardSn);
        }
    }

    public void showDialog(String msg) {
        // getAndIncrement returns the old count. With 0 no dialog is open, so one is shown and the
        // count stays at 1 until dismissal lowers it. Otherwise the increment is undone and the
        // message is dropped; for example, a second call goes 1→2→1 and returns.
        if (_errorDepth.getAndIncrement() != 0) {
            _errorDepth.decrementAndGet();
            return;
        }
        XulExchangeDialog dialog = new XulExchangeDialog(_presenter.xulGetContext(), msg);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                _errorDepth.decrementAndGet();
            }
        });
        dialog.show();
    }

    public void showBossDialog(String msg) {
        // Same gate and shared counter as showDialog, so a success dialog and this one never
        // stack; only the extra true flag passed to the dialog differs.
        if (_errorDepth.getAndIncrement() != 0) {
            _errorDepth.decrementAndGet();
            return;
        }
        XulExchangeDialog dialog = new XulExchangeDialog(_presenter.xulGetContext(), msg, true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                _errorDepth.decrementAndGet();
            }
        });
        dialog.show();
    }

    private void showConfirmDialog(XulView view) {
        // Only the first binding node of the clicked item is used, and nothing is shown if it is
        // null.
        final XulDataNode dataNode = view.getBindingData().get(0);
        if (dataNode != null) {
            String integralValue = dataNode.getChildNodeValue("integral_value");

            // integral_value is inserted verbatim into the markup title, wrapped in a colored font
            // tag.
            String title = "即将消耗 <font color=\"#ff9966\">" + integralValue + "</font> 积分兑换该产品";
            XulExchangeConfirmDialog dialog = new XulExchangeConfirmDialog(_presenter.xulGetContext(), title);
            dialog.setButtonListener(new XulExchangeConfirmDialog.ButtonListener() {
                @Override
                public void onPositiveClick() {
                    // The goods id is read from the same binding node when the confirm button is
                    // clicked.
                    String goods_id = dataNode.getChildNodeValue("nns_id");
                    exchangeProduct(goods_id);
                }

                @Override
                public void onNegativeClick() {
                }
            });
            dialog.show();
        }
    }

    private void getIntegralCount() {
        XulDataService.obtainDataService().query(TestProvider.DP_USERINFO)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_SYNC_USERINFO)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        if (data == null) {
                            XulLog.e(TAG, "getIntegralCount--->data is null");
                        } else {
                            // Selects the user_integral item whose type equals integralTypeId. For
                            // example, type id "2" picks the item with type=2.
                            XulQuery.XulQueryContext query = XulQuery.compile("userinfo", "user_integral", "item", "[type=" + integralTypeId + "]");
                            XulDataNode userIntegralItem = query.select(data);
                            if (userIntegralItem == null) {
                                XulLog.e(TAG, "getIntegralCount--->not find [" + integralTypeId + "] item");
                            }
                            // A missing item falls back to "0", so the label shows 0 rather than
                            // keeping an old value.
                            String s = userIntegralItem != null ? userIntegralItem.getChildNodeValue("integral") : "0";
                            integralCount = XulUtils.tryParseInt(s);
                            resetIntegralCount();
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int code) {
                        if (!NetTools.isConnected()) {
                            showErrorDialog("101200404");
                        }
                        // Re-renders the current integralCount even on failure, which is 0 if no
                        // lookup has ever succeeded.
                        resetIntegralCount();
                    }
                });
    }

    private void resetIntegralCount() {
        // Needs initView to have run, because integralCountLabel comes from there.
        integralCountLabel.setAttr("text", String.valueOf(integralCount));
        integralCountLabel.resetRender();
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_EXCHANGE_CANCEL)
    public void retryMsg(Object object){
        exchangeCard();
    }

    @Override
    public void tryResult(String checkCode, String errorMsg) {
        String data = "恭喜您，兑换成功！";
        if (!"0".equals(checkCode)){
            data = errorMsg;
            showBossDialog(data);
        }else
            showDialog(data);

    }
}
