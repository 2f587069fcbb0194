/*
 * A pay report with event type start for the given product id.
 */
package com.dalnorix.aaa.app.report.datanode;

/**
 * 订购流程开始
 */
public class PurchaseStartDataNode extends PurchaseBaseDataNode {
    public PurchaseStartDataNode(String productId) {
        super("pay", "start");
        this.productId = productId;
    }
}
