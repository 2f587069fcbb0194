/*
 * Immutable holder for a caller's details, kept by PaymentBroadcastReceiver between a payment
 * broadcast and returning to the caller; in the recharge path, products holds the single product
 * id.
 */
package com.dalnorix.aaa.app.payment;

/**
 * 用于传递cp传过来的参数，在支付操作时使用
 */
public class PaymentHelper {
    public final String cpId;
    public final String sessionId;
    public final String packageName;
    public final String products;
    public final String exData;

    public PaymentHelper(String cpId, String sessionId, String packageName, String products, String exData) {
        this.cpId = cpId;
        this.sessionId = sessionId;
        this.packageName = packageName;
        this.products = products;
        this.exData = exData;
    }
}
