/*
 * Base for pay reports; subclasses set the protected productId, which is sent as product_id when
 * it is not null.
 */
package com.dalnorix.aaa.app.report.datanode;

import com.dalnorix.aaa.app.report.FieldMapping;

/**
 * Reports about buying one product.
 */
public class PurchaseBaseDataNode extends BaseDataNode {
    @FieldMapping(name = "product_id")
    protected String productId;

    public PurchaseBaseDataNode(String type, String eventType) {
        super(type, eventType);
    }
}
