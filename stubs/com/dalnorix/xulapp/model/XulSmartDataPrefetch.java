// Stand-in for the XUL app framework's data prefetcher: passes events to the registered prefetch
// clients that accept them.
package com.dalnorix.xulapp.model;

import java.util.concurrent.CopyOnWriteArrayList;

public class XulSmartDataPrefetch {
	public interface XulDataPrefetchClient {
		boolean isPrefetchEvent(int eventId, Object info);

		boolean doPrefetch(XulDataService dataService, int eventId, Object info);
	}

	private final CopyOnWriteArrayList<XulDataPrefetchClient> _clients = new CopyOnWriteArrayList<XulDataPrefetchClient>();
	private final XulDataService _dataService = XulDataService.obtainDataService();

	public void registerPrefetchClient(XulDataPrefetchClient client) {
		_clients.addIfAbsent(client);
	}

	public void onPrefetchEvent(int eventId, Object info) {
		for (XulDataPrefetchClient client : _clients) {
			if (client.isPrefetchEvent(eventId, info)) {
				client.doPrefetch(_dataService, eventId, info);
			}
		}
	}
}
