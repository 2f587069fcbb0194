/*
 * Builds a purchase page-view report record holding a product id and page id, under the fixed pair
 * "pay"/"view".
 */
package com.dalnorix.aaa.app.report.datanode;

import com.dalnorix.aaa.app.report.FieldMapping;

public class PurchaseViewDataNode extends PurchaseBaseDataNode {
    @FieldMapping(name = "page_id")
    protected String pageId;

    public PurchaseViewDataNode(String productId, String pageId) {
        super("pay", "view");

        this.productId = productId;
        this.pageId = pageId;
    }
}
