/*
 * An error report; callers set the public code and reason fields, and either one is left out if it
 * is still null.
 */
package com.dalnorix.aaa.app.report.datanode;

import com.dalnorix.aaa.app.report.FieldMapping;

/**
 * An error code and its reason; the event type says where it arose, e.g. "service".
 */
public class ErrorDataNode extends BaseDataNode {
    @FieldMapping(name = "code")
    public String code;
    @FieldMapping(name = "reason")
    public String reason;

    public ErrorDataNode(String eventType) {
        super("error", eventType);
    }
}
