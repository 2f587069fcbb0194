/*
 * Answers queries whose action condition asks for the integral count. It fetches the user's info
 * over HTTP and reduces the reply to one value. For any other action, or no action condition at
 * all, execQueryClause returns null and no operation exists. The handler delivers either a small
 * result node or an error on the clause.
 */
package com.dalnorix.aaa.app.provider;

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

public class IntegralProvider extends TestProvider {
	public final static String TARGET_NAME = DP_INTEGRAL;

	public static void register() {
		XulDataService.registerDataProvider(TARGET_NAME, 1, new IntegralProvider());
	}

	@Override
	public XulDataOperation execQueryClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
		XulClauseInfo.Conditions actionCondition = clauseInfo.getCondition(DK_ACTION);
		XulDataOperation operation = null;
		// Leaving operation null here is how every action other than DKV_ACT_INTEGRAL_COUNT is
		// declined.
		if (actionCondition != null && actionCondition.test(DKV_ACT_INTEGRAL_COUNT)) {
			operation = getIntegralCount(ctx, clauseInfo);
		}
		return operation;
	}

	private XulDataOperation getIntegralCount(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		return new XulDataOperation() {

			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				XulHttpStack.newTask("n217_a_1").addQuery("nns_func", "scaaa_get_user_info").get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						// The clause is fetched when the response arrives, so errors and results
						// attach to the clause the query info holds at that time.
						XulDataService.Clause clause = clauseInfo.getClause();
						if (response.code != 200 || response.data == null) {
							ctx.deliverError(callback, clause);
							return 0;
						}
						try {
							// The reply is reduced to a node named result with a single child,
							// integral, whose value is nns_integral found under user,
							// user_integral, sign_in_intergral.
							XulDataNode result = XulDataNode.obtainDataNode("result");
							XulDataNode dataNode = XulDataNode.build(response.data);
							if (dataNode != null) {
								result.appendChild("integral", dataNode.getChildNode("user", "user_integral")
										.getChildNode("sign_in_intergral")
										.getChildNodeValue("nns_integral"));
								ctx.deliverResult(callback, clause, result);
							} else {
								ctx.deliverError(callback, clause);
							}
						} catch (Exception e) {
							ctx.deliverError(callback, clause);
							e.printStackTrace();
						}
						return 0;
					}
				});
				return true;
			}
		};
	}
}
