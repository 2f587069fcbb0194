/*
 * Asks the data service to activate an exchange card by serial number and hands the outcome to a
 * RetryListener as a code and message pair.
 */
package com.dalnorix.aaa.app.helper;

import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;

public class RetryExchangeHelper {

    public interface RetryListener{
        void tryResult(String code,String msg);

    }

    private RetryListener retryListener;

    public RetryExchangeHelper(RetryListener retryListener) {
        this.retryListener = retryListener;
    }

    public void exchangeCard(String cardSn){
        XulDataService.obtainDataService()
                .query(TestProvider.DP_CARDS)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_ACTIVATE_EXCHANGE_CARD)
                .where(TestProvider.DK_CARD_SN).is(cardSn)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        // On success the state and reason children are passed on; a null result
                        // produces no callback at all.
                        if (data != null){
                            String rstCode = data.getChildNodeValue("state");
                            String rstMsg = data.getChildNodeValue("reason");
                            retryListener.tryResult(rstCode,rstMsg);
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errorCode) {
                        // Errors reach the same listener with the numeric error code turned into a
                        // string and the clause message as text.
                        retryListener.tryResult(errorCode+"",clause.getMessage());
                    }
                });
    }
}
