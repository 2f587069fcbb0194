// Stand-in for the XUL engine's pending-task collector (opaque argument of
// XulViewRender.collectPendingItems; nothing is collected).
package com.dalnorix.xul;

public class XulTaskCollector {
}
