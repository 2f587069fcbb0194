/*
 * Sends a points query with the watch time and integral type id and returns an empty string at
 * once, without waiting for the answer. The callback only logs when a result node arrives, then
 * hands over to the default XulDataCallback handling.
 */
package com.dalnorix.aaa.app.thirdprovider;

import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

public class IntegralProvider extends BaseProvider {
    public IntegralProvider() {
    }

    public String exchangeIntegral(String watchTime, String integralTypeId) {
        XulDataService.obtainDataService()
                .query(TestProvider.DP_WATCH_MOVIE)
                .where(TestProvider.DK_WATCH_TIME).is(watchTime)
                .where(TestProvider.DK_INTEGRAL_TYPE_ID).is(integralTypeId)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int status, XulDataNode result) {
                        if (result != null) {
                            XulLog.e("IntegralProvider", "aidi success");
                        }
                        super.onResult(clause, status, result);
                    }

                });

        return "";
    }
}
