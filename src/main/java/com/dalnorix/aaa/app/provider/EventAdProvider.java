/*
 * Maps a query's event-type and user-agent conditions to the short codes the event-ad HTTP request
 * expects. It then returns an operation that sends that request and delivers the parsed response
 * body. Conditions are tested in a fixed order and the first that passes wins. An absent or
 * unmatched condition leaves the defaults, app start ("1") and set-top box ("stb"). The request is
 * asynchronous, so exec returns before any result arrives.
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

public class EventAdProvider extends TestProvider {
    /**
     * Codes sent as nns_event_type; the test chain in execQueryClause picks one.
     */
    public static final String APP_START_EVENT_TYPE = "1";
    public static final String APP_EXIT_EVENT_TYPE = "2";
    public static final String SYS_START_EVENT_TYPE = "3";
    public static final String SYS_EXIT_EVENT_TYPE = "4";
    public static final String PLAYER_EXIT_EVENT_TYPE = "5";

    /**
     * Values sent as nns_user_agent.
     */
    public static final String USER_AGENT_STB = "stb";
    public static final String USER_AGENT_PC = "pc";
    public static final String USER_AGENT_PHONE = "phone";
    public static final String USER_AGENT_PAD = "pad";

    public static final String TARGET_NAME = DP_EVENT_AD;

    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new EventAdProvider());
    }

    @Override
    public XulDataOperation execQueryClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        XulClauseInfo.Conditions eventType = clauseInfo.getCondition(DP_EVENT_TYPE);
        XulClauseInfo.Conditions userAgent = clauseInfo.getCondition(DP_USER_AGENT);

        // Default used when the condition is missing or passes none of the five tests. For
        // example, an unknown event name still requests type "1".
        String eventTypeNum = "1";
        if (eventType != null) {
            if (eventType.test(DP_APP_START_EVENT_AD)) {
                eventTypeNum = APP_START_EVENT_TYPE;
            } else if (eventType.test(DP_APP_EXIT_EVENT_AD)) {
                eventTypeNum = APP_EXIT_EVENT_TYPE;
            } else if (eventType.test(DP_SYS_START_EVENT_AD)) {
                eventTypeNum = SYS_START_EVENT_TYPE;
            } else if (eventType.test(DP_SYS_EXIT_EVENT_AD)) {
                eventTypeNum = SYS_EXIT_EVENT_TYPE;
            } else if (eventType.test(DP_PLAYER_EXIT_EVENT_AD)) {
                eventTypeNum = PLAYER_EXIT_EVENT_TYPE;
            }
        }

        // The agent defaults the same way: no condition or no match gives "stb".
        String userAgentType = USER_AGENT_STB;
        if (userAgent != null) {
            if (userAgent.test(DP_STB_AGENT)) {
                userAgentType = USER_AGENT_STB;
            } else if (userAgent.test(DP_PC_AGENT)) {
                userAgentType = USER_AGENT_PC;
            } else if (userAgent.test(DP_PHONE_AGENT)) {
                userAgentType = USER_AGENT_PHONE;
            } else if (userAgent.test(DP_PAD_AGENT)) {
                userAgentType = USER_AGENT_PAD;
            }
        }

        // Both codes are resolved here, before the operation runs, and captured by it.
        return getEventAdPosInfo(ctx, clauseInfo, eventTypeNum, userAgentType);
    }

    private XulDataOperation getEventAdPosInfo(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final String eventType, final String userAgentType) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                // The task name selects the endpoint, and both codes go as query parameters.
                XulHttpStack.newTask("n7_a_4")
                        .addQuery("nns_event_type", eventType)
                        .addQuery("nns_user_agent", userAgentType)
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                // The whole response body is parsed and delivered as is. An
                                // exception is only printed, and then a null result is delivered
                                // for this clause.
                                XulDataNode serverData = null;
                                try {
                                    serverData = XulDataNode.build(response.data);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                ctx.deliverResult(callback, clause, serverData);
                                return 0;
                            }
                        });
                // Returns true at once; delivery happens later in onResult.
                return true;
            }
        };
        return dataOperation;
    }
}
