/*
 * A pay report with event type exit for the given product.
 */
package com.dalnorix.aaa.app.report.datanode;

/**
 * 退出订购
 */
public class PurchaseExitDataNode extends PurchaseBaseDataNode {
    public PurchaseExitDataNode(String productId) {
        super("pay", "exit");
        this.productId = productId;
    }
}
