/*
 * A pay report with event type success that sends both the product id and the pay channel used,
 * each left out if null.
 */
package com.dalnorix.aaa.app.report.datanode;

import com.dalnorix.aaa.app.report.FieldMapping;

/**
 * 订购成功, with the pay channel used.
 */
public class PurchaseSuccessDataNode extends PurchaseBaseDataNode {
    @FieldMapping(name = "pay_channel")
    private String payChannel;

    public PurchaseSuccessDataNode(String payChannel, String productId) {
        super("pay", "success");
        this.payChannel = payChannel;
        this.productId = productId;
    }
}
