/*
 * Serves background-image queries. `execQueryClause` maps the `DK_TYPE` condition to an `nns_type`
 * value and passes it to `getBackground`. `getBackground` returns an operation that requests
 * `n36_a_2` with that type. It walks the returned children, removes those whose url ends in a gif
 * extension, and delivers the remaining node to the callback.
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
import com.dalnorix.xulapp.utils.XulLog;

public class BackgroundProvider extends TestProvider {
    public static final String TARGET_NAME = DP_BACKGROUND;

    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new BackgroundProvider());
    }

    @Override
    public XulDataOperation execQueryClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        // The default covers a clause with no `DK_TYPE` condition, or one matching none of the
        // three known values.
        String type = "topic_package";
        XulClauseInfo.Conditions actionCondition = clauseInfo.getCondition(DK_TYPE);
        if (actionCondition != null) {
            // Tests run in order and the first match wins; for example a screensaver condition
            // yields `screensaver_package`, a weather one `public_weather`.
            if (actionCondition.test(DKV_TYPE_BACKGROUND_SCREENSAVER)) {
                type = "screensaver_package";
            } else if (actionCondition.test(DKV_TYPE_BACKGROUND_TOPIC)) {
                type = "topic_package";
            } else if (actionCondition.test(DKV_TYPE_BACKGROUND_WEATHER)) {
                type = "public_weather";
            }
        }

        return getBackground(ctx, clauseInfo, type);
    }

    private XulDataOperation getBackground(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final String type) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                // The clause is fetched when `exec` runs, and the handler closes over it to
                // deliver the result.
                final XulDataService.Clause clause = clauseInfo.getClause();
                XulHttpStack.newTask("n36_a_2").addQuery("nns_type", type).get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        try {
                            XulDataNode serverData = XulDataNode.build(response.data);
                            if (serverData != null) {
                                /**
                                 * 去掉 gif 格式的背景图
                                 */
                                for (XulDataNode item = serverData.getFirstChild(); item != null;) {
                                    // The next sibling is read before `item` may be removed, so
                                    // the walk continues from the right place after a removal.
                                    XulDataNode temp = item.getNext();
                                    String url = item.getAttributeValue("url");
                                    if (!TextUtils.isEmpty(url)) {
                                        // Only the text after the last dot is compared,
                                        // case-sensitively. For example `bg.gif` gives `gif` and
                                        // is removed, while `bg.GIF` or `bg.gif?x=1` gives `GIF`
                                        // or `gif?x=1` and is kept.
                                        String[] split = url.split("\\.");
                                        if ("gif".equals(split[split.length - 1])) {
                                            XulLog.i(TAG, "skin url is " + url);
                                            serverData.removeChild(item);
                                        }
                                    }
                                    item = temp;
                                }
                            }
                            // The node is delivered even when `build` returned null, since only
                            // the filtering is guarded by the null check.
                            ctx.deliverResult(callback, clause, serverData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                });
                return true;
            }
        };
        return dataOperation;
    }

}
