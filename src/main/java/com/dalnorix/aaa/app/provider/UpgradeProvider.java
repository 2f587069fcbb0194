/*
 * Turns the verb-1 query of the upgrade data provider into an HTTP GET on task "n22_a_1" and
 * reshapes the reply into an upgrade_info node. register adds one instance to XulDataService, and
 * execClause hands verb 1 to doQuery, which builds an operation whose exec starts the request. The
 * response handler reads the attributes of the first child of the parsed reply and splits its desc
 * text into numbered items. It then delivers either that node or an error to the callback through
 * ctx.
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

public class UpgradeProvider extends TestProvider {
	public static final String TARGET_NAME = DP_UPGRADE;

	public static void register() {
		XulDataService.registerDataProvider(TARGET_NAME, 1, new UpgradeProvider());
	}

	@Override
	public XulDataOperation execClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
		// Only verb 1 gets an operation; any other verb falls through to null.
		switch (clauseInfo.getVerb()) {
			case 1:
				return doQuery(ctx, clauseInfo);
		}
		return null;
	}

	private XulDataOperation doQuery(XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
		return doCheckUpgrade(ctx, clauseInfo);
	}

	private XulDataOperation doCheckUpgrade(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		XulDataOperation dataCollection = new XulDataOperation() {
			// Captured once when the operation is built, so the handler below sets errors on and
			// delivers the same clause the operation was created for.
			public XulDataService.Clause clause = clauseInfo.getClause();

			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				XulHttpStack.XulHttpTask httpStack = XulHttpStack.newTask("n22_a_1");

				httpStack.get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						// A missing body is reported as error -1 without trying to parse.
						if (response.data == null) {
							clause.setError(-1, "response data is null");
							ctx.deliverError(callback, clause);
						} else {
							try {
								XulDataNode versionNode = XulDataNode.build(response.data);
								XulDataNode appVersionNode = versionNode.getFirstChild();
								XulDataNode upgradeInfo = XulDataNode.obtainDataNode("upgrade_info");
								// Each value is trimmed; if an attribute comes back null, trim
								// throws and the catch below reports error -2 instead of
								// delivering a partial node.
								upgradeInfo.appendChild("version_name", appVersionNode.getAttributeValue("ver").trim());
								upgradeInfo.appendChild("state", appVersionNode.getAttributeValue("state").trim());
								upgradeInfo.appendChild("type", appVersionNode.getAttributeValue("type").trim());
								upgradeInfo.appendChild("url", appVersionNode.getAttributeValue("url").trim());
								upgradeInfo.appendChild("app_version", appVersionNode.getAttributeValue("app_version").trim());
								XulDataNode descesNode = upgradeInfo.appendChild("desces");
								// The regex \n splits on line feeds, so desc "Fix A\nFix B" gives
								// two items; split drops trailing empty pieces, while an empty
								// desc still yields one item with empty text.
								String[] descArray = appVersionNode.getAttributeValue("desc").split("\\n");
								int size = descArray.length;
								for (int i = 0; i < size; i++) {
									XulDataNode itemNode = descesNode.appendChild("item");
									// i + 1 is added as an int before the string concatenation, so
									// i = 0 gives "1." rather than "01.".
									itemNode.appendChild("index", i + 1 + ".");
									itemNode.appendChild("desc", "" + descArray[i]);
								}
								ctx.deliverResult(callback, clause, upgradeInfo);
							} catch (Exception e) {
								e.printStackTrace();
								clause.setError(-2, "parse weather info error");
								ctx.deliverError(callback, clause);
							}
						}
						return 0;
					}
				});
				// Returns true as soon as the GET is issued; the outcome reaches the callback only
				// from onResult via ctx.
				return true;
			}
		};
		return dataCollection;
	}

}
