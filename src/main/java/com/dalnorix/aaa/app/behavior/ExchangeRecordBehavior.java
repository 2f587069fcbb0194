/*
 * Shows a list of exchange records for an integral type taken from the behavior parameters, and
 * lets the user retry failed card exchanges. Records are loaded from the data service. If any
 * record has exchange goods type "5", the list is bound only after a second query returns those
 * cards' states; otherwise it is bound at once with every record shown as exchanged. A retry click
 * stores the record's card serial in mCardSn, which RetryExchangeHelper submits. The helper
 * reports back through tryResult, which reloads the list on success. An atomic counter, shared by
 * the two dialog methods, keeps more than one result dialog from opening.
 */
package com.dalnorix.aaa.app.behavior;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.helper.RetryExchangeHelper;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.aaa.app.utils.BigDataUtils;
import com.dalnorix.aaa.app.utils.NetTools;
import com.dalnorix.aaa.app.widget.XulExchangeDialog;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;

import java.util.concurrent.atomic.AtomicInteger;

public class ExchangeRecordBehavior extends BaseBehavior implements RetryExchangeHelper.RetryListener {
    public static final String NAME = "ExchangeRecordBehavior";
    public static final String PAGE_ID = "page_exchange_record";
    /**
     * Read from the "integral_type_id" behavior parameter on each initData call. It is passed to
     * the query as is, even when no parameters were given.
     */
    private String integralTypeId;
    /**
     * Card serial of the last record whose retry was clicked. retryMsg reuses it.
     */
    private String mCardSn;
    /**
     * Zero when no result dialog is open. showDialog and showBossDialog raise it, and a dialog's
     * dismissal lowers it.
     */
    private AtomicInteger _errorDepth = new AtomicInteger(0);

    public ExchangeRecordBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulActivity) {
                return new ExchangeRecordBehavior(xulActivity);
            }

            @Override
            public Class getBehaviorClass() {
                return ExchangeRecordBehavior.class;
            }
        });
    }

    @Override
    public void xulOnRenderIsReady() {
        // Without a connection an error dialog is shown, but loading and the page events still go
        // ahead.
        if (!NetTools.isConnected()) {
            showErrorDialog("101200404");
        }
        initView();
        initData();
        BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_ACTION_PAGE_CREATE, null);
        BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_ACTION_PAGE_READY, null);
    }

    private void initView() {

    }

    /**
     * Also called again from tryResult after a successful retry, so the list is rebuilt from a
     * fresh query.
     */
    private void initData() {

        Bundle bundle = xulGetBehaviorParams();
        if (bundle != null) {
            integralTypeId = bundle.getString("integral_type_id");
        }

        XulDataService.obtainDataService().query(TestProvider.DP_EXCHANGE)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_EXCHANGE_PRODUCT_RECORD)
                .where(TestProvider.DK_INTEGRAL_TYPE_ID).is(integralTypeId)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        // Card exchanges are rendered after their card info arrives
                        if (null != data && !checkCardData(data)) {
                            // Each record's next sibling is saved before appendChild, so the walk
                            // over data continues even if appending relinks the node into
                            // resultNode.
                            XulDataNode dataNode = data.getFirstChild();
                            XulDataNode resultNode = XulDataNode.obtainDataNode("result");
                            while (dataNode != null) {
                                XulDataNode next = dataNode.getNext();
                                dataNode.appendChild("retry_btn_display", "none");
                                dataNode.appendChild("record_state_str", buildStateStr("1"));
                                resultNode.appendChild(dataNode);
                                dataNode = next;
                            }
                            _xulRenderContext.refreshBinding("exchange_list", resultNode);
                        }
                        // The base callback is reached whether or not anything was bound,
                        // including when data is null.
                        super.onResult(clause, code, data);
                    }
                });
    }


    /**
     * Joins the serial and card type id of every record with goods type "5" into comma lists. Each
     * value is prefixed with a comma and the first comma is then removed, e.g. serials "a" and "b"
     * give ",a,b" and then "a,b". It returns false when no record has type "5", so the caller
     * binds the list itself. It returns true after starting the card query, which binds the list
     * later.
     */
    private boolean checkCardData(XulDataNode data) {
        XulDataNode cardInfo = data.getFirstChild();
        String cardSns = "", cardTypeIds = "";
        while (cardInfo != null) {
            if ("5".equals(cardInfo.getChildNodeValue("exchange_goods_type"))) {
                cardSns += "," + cardInfo.getChildNodeValue("exchange_card_sn");
                cardTypeIds += "," + cardInfo.getChildNodeValue("exchange_goods_card_id");
            }
            cardInfo = cardInfo.getNext();
        }
        if (TextUtils.isEmpty(cardSns) || TextUtils.isEmpty(cardTypeIds)) {
            return false;
        }
        cardSns = cardSns.replaceFirst(",", "");
        cardTypeIds = cardTypeIds.replaceFirst(",", "");
        requestCardInfo(cardSns, cardTypeIds, data);
        return true;
    }

    /**
     * The card query's reply is merged into sourceData and bound to "exchange_list". On error this
     * callback does nothing, so no list is bound from it.
     */
    private void requestCardInfo(String cardSns, String cardTypeIds, final XulDataNode sourceData) {
        XulDataService.obtainDataService().query(TestProvider.DP_CARDS)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_MYCARDS)
                .where(TestProvider.DK_CARD_SN).is(cardSns)
                .where(TestProvider.DK_CARD_TYPE_ID).is(cardTypeIds)
                .where(TestProvider.DK_CARD_CLASS).is("external_exchange_card")
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        if (null != data) {
                            _xulRenderContext.refreshBinding("exchange_list", buildCardInfo(data, sourceData));
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int code) {
                    }
                });
    }

    /**
     * Every source record starts as state "1" with the retry button hidden, then takes the
     * record_state of any record_list entry with the same card serial. Example: a source record
     * with serial "A", matched by an entry with card_sn "A" and record_state "0", gets
     * record_state "0", the failed-exchange text, and retry_btn_display "block". Records without a
     * serial or a match keep state "1".
     */
    private XulDataNode buildCardInfo(XulDataNode data, XulDataNode sourceData) {
        XulDataNode resultNode = XulDataNode.obtainDataNode("result");
        XulDataNode sourceChildNode = sourceData.getFirstChild();
        XulDataNode iNode = data.getChildNode("record_list");
        while (sourceChildNode != null) {
            XulDataNode next = sourceChildNode.getNext();
            String sourceCardSn = sourceChildNode.getChildNodeValue("exchange_card_sn");
            sourceChildNode.appendChild("retry_btn_display", "none");
            sourceChildNode.appendChild("record_state_str", buildStateStr("1"));
            sourceChildNode.appendChild("record_state", "1");
            if (!TextUtils.isEmpty(sourceCardSn)) {
                XulDataNode dataChildNode = iNode.getFirstChild();
                while (dataChildNode != null) {
                    String dataCardSn = dataChildNode.getChildNodeValue("card_sn");
                    if (!TextUtils.isEmpty(sourceCardSn) && sourceCardSn.equals(dataCardSn)) {
                        String dataCardState = dataChildNode.getChildNodeValue("record_state");
                        sourceChildNode.getChildNode("record_state").setValue(dataCardState);
                        sourceChildNode.getChildNode("record_state_str").setValue(buildStateStr(dataCardState));
                        if (TextUtils.equals("0", dataCardState)) {
                            sourceChildNode.getChildNode("retry_btn_display").setValue("block");
                        }
                    }
                    dataChildNode = dataChildNode.getNext();
                }
            }
            resultNode.appendChild(sourceChildNode);
            sourceChildNode = next;
        }
        return resultNode;
    }

    /**
     * "0" gives the failed text and "1" the exchanged text. Any other value, including null, gives
     * the expired text.
     */
    private String buildStateStr(String dataCardState) {
        String dataCardStateStr;
        if ("0".equals(dataCardState)) {
            dataCardStateStr = "兑换失败";
        } else if ("1".equals(dataCardState)) {
            dataCardStateStr = "已兑换";
        } else {
            dataCardStateStr = "已过期";
        }
        return dataCardStateStr;
    }


    @Override
    protected XulDataNode prepareBigDataParams() {
        // Posts the pay event each time the analytics parameters are prepared, before building the
        // page identifiers.
        BigDataUtils.postEvent("", CommonMessage.COLLECT_ACTION_ON_EVENT_PAY, null);
        XulDataNode node = XulDataNode.obtainDataNode("bigDataParams");
        node.appendChild("page_id", "page_recharge");
        node.appendChild("page_type", "page_recharge");
        return node;
    }

    @Override
    protected void appOnStartUp(boolean success) {

    }

    @Override
    public void xulDoAction(XulView view, String action, String type, String command, Object userdata) {
        // Only a record whose goods type is "5" and whose record_state is "0" can be retried.
        // These are the records for which buildCardInfo shows the retry button. The record's data
        // is read from the first binding of the clicked view's parent.
        if ("click".equals(action) && "retry".equals(command)) {
            XulDataNode itemData = view.getParent().getBindingData(0);
            if (itemData != null && "5".equals(itemData.getChildNodeValue("exchange_goods_type")) && "0".equals(itemData.getChildNodeValue("record_state"))) {
                mCardSn = itemData.getChildNodeValue("exchange_card_sn");
                exchangeCard();
            }
        }
        super.xulDoAction(view, action, type, command, userdata);
    }

    /**
     * Does nothing when no serial has been stored yet, e.g. when the retry message arrives before
     * any retry click.
     */
    private void exchangeCard() {
        if (!TextUtils.isEmpty(mCardSn)) {
            new RetryExchangeHelper(this).exchangeCard(mCardSn);
        }
    }


    @Override
    public void tryResult(String state, String msg) {
        if ("0".equals(state)) {
            initData();
            showDialog("恭喜您，兑换成功！");
        } else {
            showBossDialog(msg);
        }
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_EXCHANGE_CANCEL)
    public void retryMsg(Object object) {
        exchangeCard();
    }


    /**
     * getAndIncrement returns 0 only when no dialog is open. Any other caller undoes its increment
     * and returns, and the dismiss listener brings the counter back to 0. showBossDialog follows
     * the same protocol, so the two methods also block each other.
     */
    public void showDialog(String title) {
        // Only one dialog is shown at a time
        if (_errorDepth.getAndIncrement() != 0) {
            _errorDepth.decrementAndGet();
            return;
        }
        XulExchangeDialog xulRetryDialog = new XulExchangeDialog(_presenter.xulGetContext(), title);
        xulRetryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ExchangeRecordBehavior.this._errorDepth.decrementAndGet();
            }
        });
        xulRetryDialog.show();
    }

    /**
     * Same counter protocol as showDialog, but builds the dialog with the extra true flag.
     */
    public void showBossDialog(String title) {
        if (_errorDepth.getAndIncrement() != 0) {
            _errorDepth.decrementAndGet();
            return;
        }
        XulExchangeDialog xulRetryDialog = new XulExchangeDialog(_presenter.xulGetContext(), title, true);
        xulRetryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ExchangeRecordBehavior.this._errorDepth.decrementAndGet();
            }
        });
        xulRetryDialog.show();
    }

}
