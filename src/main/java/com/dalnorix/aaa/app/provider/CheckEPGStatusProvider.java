/*
 * Fetches a status document from a URL kept in persistent storage under spare_check_url and
 * delivers it as a node parsed from JSON. Every clause type is handled the same way through
 * execClause, and the request is sent only when the operation's exec runs.
 */
package com.dalnorix.aaa.app.provider;

import android.text.TextUtils;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;

public class CheckEPGStatusProvider extends TestProvider {
	public static final String TARGET_NAME = DP_CHECK_EPG_STATUS;

	public static void register() {
		XulDataService.registerDataProvider(TARGET_NAME, 1, new CheckEPGStatusProvider());
	}

	@Override
	public XulDataOperation execClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {

		return new XulDataOperation() {
			private XulDataService.Clause clause = clauseInfo.getClause();

			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final String URL = ProviderCacheManager.loadPersistentString("spare_check_url");
				// A missing, empty or spaces-only URL fails at once without any network call.
				if (!TextUtils.isEmpty(URL) && !TextUtils.isEmpty(URL.replaceAll(" ",""))) {
					// Adds NO-CACHE=1 to the query; the result arrives later in onResult, after
					// exec has already returned true.
					XulHttpStack.newTask(URL).addQuery("NO-CACHE", 1).get(new XulHttpStack.XulHttpResponseHandler() {
						@Override
						public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
							try {
								// Any exception while parsing the response body is turned into an
								// error delivery.
								ctx.deliverResult(callback, clause, XulDataNode.buildFromJson(response.data));
							} catch (Exception e) {
								e.printStackTrace();
								ctx.deliverError(callback, clause);
							}

							return 0;
						}
					});
				} else {
					ctx.deliverError(callback, clause);
				}
				return true;
			}
		};
	}
}
