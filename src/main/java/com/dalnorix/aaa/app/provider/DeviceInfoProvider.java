/*
 * Answers data queries whose type condition asks for the smart card, and passes every other query
 * to the parent provider. The read runs when the returned operation is executed. It fetches the
 * card id and compares it with the id persisted by the last successful read. A changed or missing
 * card clears cached user data and the web token and user id common parameters, then raises the
 * user-changed event. A valid id is persisted and delivered, and a missing one removes the
 * persisted id and delivers an error.
 */
package com.dalnorix.aaa.app.provider;

import android.text.TextUtils;

import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.ottapi.OttApiRequestCompensator;
import com.dalnorix.aaa.app.utils.DeviceInfo;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.utils.XulLog;

public class DeviceInfoProvider extends TestProvider {
    public static final String TARGET_NAME = DP_DEVICE_INFO;

    public static void register() {
        // Registers one instance under this provider's target name, so queries to that target
        // reach execQueryClause.
        XulDataService.registerDataProvider(TARGET_NAME, 1, new DeviceInfoProvider());
    }

    @Override
    public XulDataOperation execQueryClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        String queryType = clauseInfo.getConditionValue(DK_TYPE);

        // Only an exact match of the type value selects the smart-card read; a null or different
        // value falls through to the parent.
        if (DKV_TYPE_READ_SMART_CARD.equals(queryType)) {
            return readSmartCard(ctx, clauseInfo);
        }
        return super.execQueryClause(ctx, clauseInfo);
    }

    private XulDataOperation readSmartCard(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                XulDataService.Clause clause = clauseInfo.getClause();
                String smartCardId = DeviceInfo.getSmartCardId();
                XulLog.d(TAG, "orignal smartCardId:" + smartCardId);

                // Both an empty id and the literal "0" count as no card.
                if (!TextUtils.isEmpty(smartCardId) && !"0".equals(smartCardId)) {
                    // 智能卡检查成功
                    String lastSmartCardId = ProviderCacheManager.loadPersistentString("smart_card_id");
                    // lastSmartCardId is null on the very first read, and after a failed read
                    // removed it, so that case is also handled as a card change and clears user
                    // state.
                    if (!smartCardId.equals(lastSmartCardId)) {
                        // smart card changed, cache reset, send event
                        XulLog.d(TAG, "smart card change, smartCardId:" + smartCardId + " lastSmartCardId:" + lastSmartCardId);
                        ProviderCacheManager.removeUserInfo();
                        OttApiRequestCompensator.removeCommonData("nns_webtoken");
                        OttApiRequestCompensator.removeCommonData("nns_user_id");
                        notifyEvent(CommonMessage.EVENT_USER_CHANGED);
                        // The state kept by StartUpProvider is also reset whenever the card
                        // differs.
                        StartUpProvider.resetState();
                    }
                    // Persisted on every successful read, so the next read compares against this
                    // card.
                    ProviderCacheManager.persistentString("smart_card_id", smartCardId);
                    XulDataNode result = XulDataNode.build("result");
                    result.appendChild("smart_card", smartCardId);
                    ctx.deliverResult(callback, clause, result);
                } else {
                    // 智能卡检查错误
                    XulLog.d(TAG, "smartCardId is empty");
                    ProviderCacheManager.removeUserInfo();
                    OttApiRequestCompensator.removeCommonData("nns_webtoken");
                    OttApiRequestCompensator.removeCommonData("nns_user_id");
                    notifyEvent(CommonMessage.EVENT_USER_CHANGED);
                    ProviderCacheManager.removePersistentCache("smart_card_id");
                    // The caller receives this code and message through deliverError.
                    clause.setError(-1, "101300205");
                    ctx.deliverError(callback, clause);
                }
                // True in both branches; the result or error has already been delivered
                // synchronously by this point.
                return true;
            }
        };
        return dataOperation;
    }
}
