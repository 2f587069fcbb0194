/*
 * Handles three integral-exchange queries chosen by the action condition: listing exchangeable
 * products, exchanging one product, and listing the user's exchange record. Each returns an
 * operation whose exec sends an HTTP request, with the integral type id defaulting to
 * "sign_in_intergral" when absent. Each reply is parsed into a "result" node inside onResult. The
 * list query also fires one extra image request for each item whose goods type isn't "4". A shared
 * counter makes the finished list go out once, after the last of those requests returns. A missing
 * or unknown action yields null, with no fallback to the parent.
 */
package com.dalnorix.aaa.app.provider;

import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicInteger;

import com.dalnorix.aaa.app.config.AppVersion;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.utils.XulLog;

public class ExchangeProductProvider extends TestProvider {
    public static final String TARGET_NAME = DP_EXCHANGE;

    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new ExchangeProductProvider());
    }

    @Override
    public XulDataOperation execQueryClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        XulClauseInfo.Conditions action = clauseInfo.getCondition(DK_ACTION);
        if (action != null) {
            // Actions are tested in order and the first match wins.
            if(action.test(DKV_ACT_EXCHANGE_PRODUCT_LIST)){
                return getExchangeProductList(ctx, clauseInfo);
            }else if(action.test(DKV_ACT_EXCHANGE_PRODUCT)){
                // The exchange id is read now and captured by the operation; it is null if the
                // condition is absent.
                String exchangeId = clauseInfo.getConditionValue(DK_EXCHANGE_ID);
                return getExchangeProduct(ctx, clauseInfo, exchangeId);
            }else if(action.test(DKV_ACT_EXCHANGE_PRODUCT_RECORD)){
                return getExchangeProductRecord(ctx, clauseInfo);
            }
        }
        return null;
    }

    private XulDataOperation getExchangeProductList(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo){

        return new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                // Read at exec time, not when the operation is built.
                String integralTypeId = clauseInfo.getConditionValue(DK_INTEGRAL_TYPE_ID);
                // TextUtils.isEmpty treats both null and "" as missing, so either one falls back
                // to the default id.
                if (TextUtils.isEmpty(integralTypeId)){
                    integralTypeId = "sign_in_intergral";
                }
                XulHttpStack.newTask("n224_a_6")
                        .addQuery("nns_func", "scaaa_get_exchange_list")
                        .addQuery("nns_integral_type_id", integralTypeId)
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                // productResult is filled by this handler and by the image
                                // handlers below, and is delivered as a whole.
                                final XulDataNode productResult = XulDataNode.obtainDataNode("result");
                                final XulDataService.Clause clause = clauseInfo.getClause();
                                // A non-200 status or a missing body delivers an error with no
                                // message set on the clause.
                                if (response.code != 200 || response.data == null) {
                                    ctx.deliverError(callback, clause);
                                    return 0;
                                } else {
                                    try {
                                        final XulDataNode node = XulDataNode.build(response.data);
                                        if (node != null) {
                                            XulDataNode n224_result = node.getChildNode("result");
                                            // The server's state is copied as "stateValue", so the
                                            // caller can read the outcome even when the list is
                                            // empty.
                                            String stateValue = n224_result.getChildNodeValue("state");
                                            productResult.appendChild("stateValue", stateValue);
                                            XulDataNode integral_task = node.getChildNode("integral_task");
                                            // Without an integral_task node the result holds only
                                            // stateValue and is delivered at once.
                                            if (integral_task != null) {
                                                // Starts at 1 as a hold for the loop itself. An
                                                // image reply that arrives before the loop ends
                                                // therefore can't bring the count to zero and
                                                // deliver a partial list. Example: two non-"4" items
                                                // raise it to 3; each reply lowers it by one, and
                                                // whichever of the three decrements comes last (two
                                                // replies plus the one after the loop) reaches 0 and
                                                // delivers.
                                                final AtomicInteger pending = new AtomicInteger(1);
                                                for (XulDataNode tmpNode = integral_task.getFirstChild(); tmpNode != null; tmpNode = tmpNode.getNext()) {
                                                    // Appended before its fields are filled, so items
                                                    // keep the server's order; image handlers add "url"
                                                    // to this same node later.
                                                    final XulDataNode item = XulDataNode.obtainDataNode("item");
                                                    productResult.appendChild(item);
                                                    String nns_goods_name = "";
                                                    String nns_exchange_desc = "";
                                                    String nns_id = "";
                                                    String type = tmpNode.getChildNodeValue("nns_exchange_goods_type");
                                                    // Type "4" items carry their name, description and
                                                    // image in a nested nns_goods_info node, so no image
                                                    // request is needed for them.
                                                    if(type.equals("4")){
                                                        XulDataNode nns_goods_name_n = tmpNode.getChildNode("nns_goods_info");
                                                        nns_goods_name = nns_goods_name_n.getChildNodeValue("nns_name");
                                                        String nns_image_h = nns_goods_name_n.getChildNodeValue("nns_image_h");
                                                        nns_exchange_desc = nns_goods_name_n.getChildNodeValue("nns_desc");
                                                        item.appendChild("url", nns_image_h);
                                                    } else {
                                                        // Other types use flat fields, and their image url
                                                        // comes from a separate request below.
                                                        nns_goods_name = tmpNode.getChildNodeValue("nns_goods_name");
                                                        nns_exchange_desc = tmpNode.getChildNodeValue("nns_exchange_name");
                                                    }
                                                    String nns_integral_value = tmpNode.getChildNodeValue("nns_integral_value");
                                                    nns_id = tmpNode.getChildNodeValue("nns_id");
                                                    String nns_exchange_goods_product_id = tmpNode.getChildNodeValue("nns_exchange_goods_product_id");

                                                    item.appendChild("name", nns_goods_name);
                                                    item.appendChild("desc", nns_exchange_desc);
                                                    // Display label: the integral value followed by a
                                                    // fixed suffix, e.g. "100 积分兑换" for a value of 100.
                                                    item.appendChild("buy", nns_integral_value + " 积分兑换");
                                                    item.appendChild("integral_value", nns_integral_value);
                                                    item.appendChild("nns_id", nns_id);
                                                    item.appendChild("nns_exchange_goods_product_id", nns_exchange_goods_product_id);
                                                    item.appendChild("type", type);

                                                    // Final copy of nns_id, so the image handler can
                                                    // match against it.
                                                    final String finalNns_id = nns_id;
                                                    if(!type.equals("4")){
                                                        // Each image request is counted; the whole
                                                        // productResult is delivered once, after the loop
                                                        // and all image requests have finished.
                                                        pending.incrementAndGet();
                                                        // Fetches the public product image list for the
                                                        // current app version. The list isn't specific to
                                                        // this item, so the match is made by name below.
                                                        XulHttpStack.newTask("n36_a_3")
                                                                .addQuery("nns_version", AppVersion.getVersionNumber().toString())
                                                                .addQuery("nns_type", "public_product_image")
                                                                .get(new XulHttpStack.XulHttpResponseHandler() {
                                                                    @Override
                                                                    public int onResult(XulHttpStack.XulHttpTask xulHttpTask, XulHttpRequest xulHttpRequest, XulHttpResponse xulHttpResponse) {
                                                                        XulDataService.Clause clause = clauseInfo.getClause();
                                                                        if (xulHttpResponse.code != 200 || xulHttpResponse.data == null) {
                                                                            xulHttpResponse.code = -1;
                                                                            clause.setError(-1, "获取订购列表图片失败");
                                                                            ctx.deliverError(callback, clause);
                                                                        } else {
                                                                            try {
                                                                                XulDataNode node = XulDataNode.build(xulHttpResponse.data);
                                                                                if (node != null) {
                                                                                    // Each entry under "il" supplies a name and, from
                                                                                    // its "l" child, an "i" value used as the url.
                                                                                    XulDataNode il = node.getChildNode("il");
                                                                                    for (XulDataNode tmp = il.getFirstChild(); tmp != null; tmp = tmp.getNext()) {
                                                                                        String name = tmp.getChildNodeValue("name");
                                                                                        XulDataNode l = tmp.getChildNode("l", "il");
                                                                                        String url = l.getChildNodeValue("i");
                                                                                        XulLog.i("qingqing name", name);
                                                                                        XulLog.i("qingqing url", url);

                                                                                        // The first entry whose name equals the item's
                                                                                        // nns_id gives the item's url; an item with no
                                                                                        // matching entry gets none.
                                                                                        if (name.equals(finalNns_id)) {
                                                                                            item.appendChild("url", url);
                                                                                            break;
                                                                                        }
                                                                                    }
                                                                                }
                                                                            } catch (Exception e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                            // Counted as done even when parsing the image response
                                                                            // failed, so the list still arrives, lacking this
                                                                            // item's url.
                                                                            if (pending.decrementAndGet() == 0) {
                                                                                // Whichever decrement reaches zero delivers, and
                                                                                // once the loop's hold is released this is the last
                                                                                // outstanding image reply.
                                                                                ctx.deliverResult(callback, clause, productResult);
                                                                            }
                                                                        }
                                                                        return 0;
                                                                    }
                                                                });
                                                    }
                                                }
                                                // Releases the loop's hold. If no image requests
                                                // were started, or all have already returned, the
                                                // list is delivered here.
                                                if (pending.decrementAndGet() == 0) {
                                                    ctx.deliverResult(callback, clause, productResult);
                                                }
                                            } else {
                                                ctx.deliverResult(callback, clause, productResult);
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Any failure while reading the list body, such as a
                                        // missing "result" child, delivers an error instead.
                                        ctx.deliverError(callback, clause);
                                        e.printStackTrace();
                                    }
                                }
                                return 0;
                            }
                        });
                return true;
            }
        };
    }

    /**
     * Sends the exchange request for one exchange id, with the cp id and name taken from the
     * query. It delivers the server's state and reason together with any exchange and card
     * details.
     */
    private XulDataOperation getExchangeProduct(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final String exchangeId){
        return new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                // Cp id and cp name may be absent; they are passed exactly as read.
                String cpId = clauseInfo.getConditionValue(DK_CP_ID);
                String cpName = clauseInfo.getConditionValue(DK_CP_NAME);
                String integralTypeId = clauseInfo.getConditionValue(DK_INTEGRAL_TYPE_ID);
                if (TextUtils.isEmpty(integralTypeId)){
                    integralTypeId = "sign_in_intergral";
                }
                XulHttpStack.newTask("n224_a_7")
                        .addQuery("nns_func", "scaaa_exchange_goods")
                        .addQuery("nns_integral_type_id", integralTypeId)
                        .addQuery("nns_exchange_id", exchangeId)
                        .addQuery("nns_cp_id", cpId)
                        .addQuery("nns_cp_name", cpName)
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                final XulDataService.Clause clause = clauseInfo.getClause();
                                if (response.code != 200 || response.data == null) {
                                    ctx.deliverError(callback, clause);
                                } else {
                                    try {
                                        final XulDataNode result = XulDataNode.obtainDataNode("result");
                                        final XulDataNode epg = XulDataNode.build(response.data);
                                        if (epg != null) {
                                            // If the reply has no "result" child this throws, and
                                            // the catch delivers an error.
                                            String state = epg.getChildNode("result").getChildNodeValue("state");
                                            String reason = epg.getChildNode("result").getChildNodeValue("reason");
                                            XulDataNode exchangeInfo = epg.getChildNode("exchange_info");
                                            // exchange_info and card_info are optional, and their
                                            // fields are added only when present, so callers must
                                            // check for them.
                                            if(exchangeInfo != null){
                                                String exchangeGoodsType = exchangeInfo.getChildNodeValue("exchange_goods_type");
                                                result.appendChild("exchangeGoodsType", exchangeGoodsType);
                                                XulDataNode cardInfo = exchangeInfo.getChildNode("card_info");
                                                if(cardInfo != null){
                                                    String cardTypeId = cardInfo.getChildNodeValue("card_type_id");
                                                    String cardName = cardInfo.getChildNodeValue("card_name");
                                                    String cardId = cardInfo.getChildNodeValue("card_id");
                                                    String cardSn = cardInfo.getChildNodeValue("card_sn");
                                                    result.appendChild("cardTypeId", cardTypeId);
                                                    result.appendChild("cardName", cardName);
                                                    result.appendChild("cardId", cardId);
                                                    result.appendChild("cardSn", cardSn);
                                                }
                                            }
                                            // State and reason are appended after any card fields.
                                            result.appendChild("state", state);
                                            result.appendChild("reason", reason);
                                            // Delivered only when the body parsed to a node.
                                            ctx.deliverResult(callback, clause, result);
                                        }
                                    } catch (Exception e) {
                                        ctx.deliverError(callback, clause);
                                        e.printStackTrace();
                                    }
                                }
                                return 0;
                            }
                        });
                return true;
            }
        };
    }

    /**
     * Fetches the user's exchange record and turns each entry into an "item", renaming the
     * server's fields to the names the caller reads.
     */
    private XulDataOperation getExchangeProductRecord(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo){
        return new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                String integralTypeId = clauseInfo.getConditionValue(DK_INTEGRAL_TYPE_ID);
                if (TextUtils.isEmpty(integralTypeId)){
                    integralTypeId = "sign_in_intergral";
                }
                XulHttpStack.newTask("n224_a_8")
                        .addQuery("nns_func", "scaaa_get_exchange_record")
                        .addQuery("nns_integral_type_id", integralTypeId)
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                final XulDataService.Clause clause = clauseInfo.getClause();
                                if (response.code != 200 || response.data == null) {
                                    ctx.deliverError(callback, clause);
                                } else {
                                    try {
                                        final XulDataNode result = XulDataNode.obtainDataNode("result");
                                        final XulDataNode epg = XulDataNode.build(response.data);
                                        if (epg != null) {
                                            XulDataNode integral_task = epg.getChildNode("user_integral_record");
                                            // A reply without user_integral_record throws here,
                                            // and the catch turns that into an error.
                                            for(XulDataNode tmpNode = integral_task.getFirstChild(); tmpNode != null; tmpNode = tmpNode.getNext()){
                                                final XulDataNode item = XulDataNode.obtainDataNode("item");
                                                result.appendChild(item);
                                                String nns_desc = tmpNode.getChildNodeValue("nns_desc");
                                                String nns_create_time = tmpNode.getChildNodeValue("nns_create_time");
                                                String nns_integral = tmpNode.getChildNodeValue("nns_integral");
                                                String exchangeGoodsType = tmpNode.getChildNodeValue("exchange_goods_type");
                                                String exchangeGoodsProductId = tmpNode.getChildNodeValue("exchange_goods_product_id");
                                                String exchangeGoodsCardId = tmpNode.getChildNodeValue("exchange_goods_card_id");
                                                String exchangeGoodsGoodsId = tmpNode.getChildNodeValue("nns_exchange_goods_id");
                                                String exchangeGoodsCardSn = tmpNode.getChildNodeValue("nns_exchange_card_sn");

                                                // Renamed on the way out, e.g. nns_desc becomes
                                                // exchange_product_name and nns_create_time becomes
                                                // exchange_time.
                                                item.appendChild("exchange_product_name", nns_desc);
                                                item.appendChild("exchange_time", nns_create_time);
                                                item.appendChild("integral", nns_integral);
                                                item.appendChild("exchange_goods_type", exchangeGoodsType);
                                                item.appendChild("exchange_goods_product_id", exchangeGoodsProductId);
                                                item.appendChild("exchange_goods_card_id", exchangeGoodsCardId);
                                                item.appendChild("exchange_goods_goods_id", exchangeGoodsGoodsId);
                                                item.appendChild("exchange_card_sn", exchangeGoodsCardSn);
                                            }
                                            // Delivered once after all entries; an empty record
                                            // gives a result with no items.
                                            ctx.deliverResult(callback, clause, result);
                                        }
                                    } catch (Exception e) {
                                        ctx.deliverError(callback, clause);
                                        e.printStackTrace();
                                    }
                                }
                                return 0;
                            }
                        });
                return true;
            }
        };
    }
}
