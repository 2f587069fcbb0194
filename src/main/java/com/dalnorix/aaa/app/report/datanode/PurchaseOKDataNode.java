/*
 * A pay report with event type ok for the given product.
 */
package com.dalnorix.aaa.app.report.datanode;

/**
 * 订购成功
 */
public class PurchaseOKDataNode extends PurchaseBaseDataNode {
    public PurchaseOKDataNode(String productId) {
        super("pay", "ok");
        this.productId = productId;
    }
}
