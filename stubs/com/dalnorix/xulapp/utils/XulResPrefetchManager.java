// Stand-in for the XUL app framework's image prefetcher: there is no image cache to warm, so
// prefetching does nothing.
package com.dalnorix.xulapp.utils;

public class XulResPrefetchManager {
	public static void prefetchImage(String url, int width, int height, int flags) {
	}
}
