/*
 * Manages the signed-in user for a data provider: query, invoke and update clauses are answered by
 * HTTP tasks such as n215_a_2 or n217_a_1, whose XML or JSON replies are parsed into XulDataNode
 * trees and handed back through the service context as a result node or a clause error. Login,
 * device authorization, token refresh and profile sync all write one cached user node kept by
 * ProviderCacheManager, plus the nns_webtoken and nns_user_id values registered with
 * OttApiRequestCompensator for later requests. Static fields tokenRefreshInterval and
 * lastRefreshTimeStamp drive a timed refresh started by a repeating message, and a failed refresh
 * falls back to device reauthorization or an offline notice. Startup enters through authorize with
 * a caller-owned XulHttpTaskBarrier, and every change to the cached user is announced as
 * EVENT_USER_CHANGED.
 */
package com.dalnorix.aaa.app.provider;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.config.AppFunction;
import com.dalnorix.aaa.app.config.AppVersion;
import com.dalnorix.aaa.app.config.VersionAdaptation;
import com.dalnorix.aaa.app.ottapi.OttApiRequestCompensator;
import com.dalnorix.aaa.app.utils.BigDataUtils;
import com.dalnorix.aaa.app.utils.DeviceInfo;
import com.dalnorix.aaa.app.utils.SystemPropProxy;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.http.XulHttpTaskBarrier;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.Locale;

/**
 * One instance is normally created by register(); its constructor both subscribes to messages and
 * restores the request parameters from the cache, so creating extra instances repeats those side
 * effects, including another repeating refresh message.
 */
public class UserInfoProvider extends TestProvider {
    /**
     * Name under which register() publishes this provider, taken from the DP_USERINFO constant
     * inherited from TestProvider.
     */
    public static final String TARGET_NAME = TestProvider.DP_USERINFO;
    private static String TAG = UserInfoProvider.class.getSimpleName();
    /**
     * Lower bound for the token refresh interval, in seconds; every place that reads a server
     * refresh_time uses Math.max with this value, so the interval is never shorter than 300
     * seconds.
     */
    public static final int DEFAULT_REFRESH_TOKEN_INTERVAL = 5 * 60;
    /**
     * Current refresh interval in seconds times 1000, shared by every instance because it is
     * static; it starts at 300000 and is replaced after each successful login, device
     * authorization or token refresh.
     */
    private static int tokenRefreshInterval = DEFAULT_REFRESH_TOKEN_INTERVAL * 1000;
    /**
     * Time of the last login or refresh attempt from XulUtils.timestamp(); -1 means none has
     * happened, which keeps refreshToken(Object) from starting a refresh until some authorization
     * path sets it.
     */
    private static long lastRefreshTimeStamp = -1;

    /**
     * Last sub_state returned while polling a login ticket; the poll loop in queryWechatLogin
     * reads it to decide whether to ask again ("300108") or stop and notify listeners.
     */
    private String loginState = "";
    /**
     * Moment the current ticket poll started; the poll loop stops once more than
     * WET_QUERY_TIME_LEN * 1000 has passed since this value.
     */
    private long queryStartTime = 0;
    /**
     * Ticket of the poll that is currently allowed to run; a newer exec overwrites it, and an
     * older poll loop sees the mismatch on its next round and stops.
     */
    private String queryTicket = "";
    private boolean isKeepTicketLogin;
    /**
     * Poll time limit in seconds: 20 * 60 = 1200, compared against elapsed timestamps as 1200000,
     * which the existing comment below calls twenty minutes.
     */
    public static final int WET_QUERY_TIME_LEN = 20 * 60;

    /**
     * Registration with the message center comes first so the EVENT_REFRESH_TOKEN subscriber below
     * can receive the repeating message posted on the next line.
     */
    public UserInfoProvider() {
        XulMessageCenter.getDefault().register(this);
        // Posts EVENT_REFRESH_TOKEN with an interval of 10000 and a repeat count of
        // Integer.MAX_VALUE; each delivery runs refreshToken(Object), which only acts once the
        // refresh interval has elapsed, so this acts as a polling clock rather than a refresh on
        // every tick.
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_REFRESH_TOKEN).setRepeat(Integer.MAX_VALUE).setInterval(10000).post();
        // If a user node survived in the cache, its web_token and id are put back as common
        // request data right away so requests made before any login still carry them.
        XulDataNode userInfo = ProviderCacheManager.loadUserInfo();
        if (userInfo != null) {
            OttApiRequestCompensator.addCommonData("nns_webtoken", userInfo.getChildNodeValue("web_token"));
            OttApiRequestCompensator.addCommonData("nns_user_id", userInfo.getChildNodeValue("id"));
        }
    }

    /**
     * Creates and registers a new provider instance; the 23 is passed through to XulDataService
     * unchanged.
     */
    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 23, new UserInfoProvider());
    }

    /**
     * Selects an operation by the clause's DK_TYPE condition, checked in a fixed order from QR
     * code through secondary auth; a missing or unmatched type falls through to an operation that
     * reports the cached login state without any network call.
     */
    @Override
    public XulDataOperation execQueryClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        final String queryType = clauseInfo.getConditionValue(DK_TYPE);

        return
                DKV_TYPE_QRCODE.equals(queryType)
                        ? getLoginQrCode(ctx, clauseInfo)
                        : DKV_TYPE_SYNC_USERINFO.equals(queryType)
                        ? getUserInfo(ctx, clauseInfo)
                        : DKV_TYPE_CHECK_TOKEN_VALID.equals(queryType)
                        ? checkTokenValid(ctx, clauseInfo)
                        : DKV_TYPE_REAUTH.equals(queryType)
                        ? reAuthDevice(ctx, clauseInfo)
                        : DKV_TYPE_AUTH.equals(queryType)
                        ? deviceAuthorize(ctx, clauseInfo)
                        : DKV_TYPE_VERIFY_CHILD_LOCK.equals(queryType)
                        ? verifyChildLock(ctx, clauseInfo)
                        : DKV_TYPE_SIGN_IN.equals(queryType)
                        ? signIn(ctx, clauseInfo)
                        : DKV_TYPE_SIGN_IN_RECORD.equals(queryType)
                        ? getSignInRecord(ctx, clauseInfo)
                        : DKV_TYPE_GET_BALANCE.equals(queryType)
                        ? getBalance(ctx, clauseInfo)
                        : DKV_TYPE_SEC_AUTH.equals(queryType)
                        ? secAuth(ctx, clauseInfo)
                        : new XulDataOperation() {
                    // Default branch: answers synchronously from the cache through
                    // deliverUserState, so a plain user query works even when offline.
                    @Override
                    public boolean exec(XulDataCallback callback) throws XulDataException {
                        deliverUserState(callback, ctx, clauseInfo);
                        return true;
                    }
                };
    }

    /**
     * Issues n215_a_17 with the auth type, CP id and area code taken from the clause conditions
     * and delivers only the "result" child of the reply; any parse failure is reported as error -1
     * with an empty message.
     */
    private XulDataOperation secAuth(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                String nnsType = clauseInfo.getConditionValue(DK_NNS_TYPE);
                String cpId = clauseInfo.getConditionValue(DK_CP_ID);
                String areaCode = clauseInfo.getConditionValue(DK_AREA_CODE);

                // The task starts only when exec runs, not when the operation is built, so
                // condition values read above reflect the clause at execution time.
                XulHttpStack.newTask("n215_a_17")
                        .addQuery("nns_auth_type", nnsType)
                        .addQuery("nns_cp_id", cpId)
                        .addQuery("nns_area_code", areaCode)
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                try {
                                    // A null or malformed response body makes build or
                                    // getChildNode throw, and the catch below turns that into the
                                    // clause error instead of letting the handler fail.
                                    XulDataNode authInfoDataRoot = XulDataNode.build(response.data);
                                    XulDataNode result = authInfoDataRoot.getChildNode("result");
                                    ctx.deliverResult(callback, clauseInfo.getClause(), result);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    clauseInfo.getClause().setError(-1, "");
                                    ctx.deliverError(callback, clauseInfo.getClause());
                                }
                                return 0;
                            }
                        });
                return true;
            }
        };
        return dataOperation;
    }

    /**
     * Fetches n217_a_53 for the given nns_type and delivers the whole parsed reply, not just its
     * "result" child, so callers see the full response tree.
     */
    private XulDataOperation getBalance(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                String nnsType = clauseInfo.getConditionValue(DK_NNS_TYPE);
                XulHttpStack.newTask("n217_a_53").addQuery("nns_type", nnsType).get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        try {
                            XulDataNode record = XulDataNode.build(response.data);
                            ctx.deliverResult(callback, clauseInfo.getClause(), record);
                        } catch (Exception e) {
                            e.printStackTrace();

                            clauseInfo.getClause().setError(-1, "");
                            ctx.deliverError(callback, clauseInfo.getClause());
                        }
                        return 0;
                    }
                });
                return true;
            }
        };

        return dataOperation;
    }

    /**
     * Requests sign-in records for a date range and search type via n217_a_43; unlike the
     * neighbouring operations this reply is parsed as JSON with buildFromJson.
     */
    private XulDataOperation getSignInRecord(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                // 查询时间段
                String beginDateStr = clauseInfo.getConditionValue(DK_BEGIN_DATE);
                String endDateStr = clauseInfo.getConditionValue(DK_END_DATE);
                // 查询类型
                String searchType = clauseInfo.getConditionValue(DK_SEARCH_TYPE);
                // Condition values are passed through as given; a missing begin or end date is
                // sent as whatever getConditionValue returned for it.
                XulHttpStack.newTask("n217_a_43")
                        .addQuery("nns_search_type", searchType)
                        .addQuery("nns_begin_time", beginDateStr)
                        .addQuery("nns_end_time", endDateStr)
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                try {
                                    XulDataNode record = XulDataNode.buildFromJson(response.data);
                                    ctx.deliverResult(callback, clauseInfo.getClause(), record);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    clauseInfo.getClause().setError(-1, "");
                                    ctx.deliverError(callback, clauseInfo.getClause());
                                }
                                return 0;
                            }
                        });
                return true;
            }
        };
        return dataOperation;
    }

    /**
     * Calls n217_a_42 with no parameters of its own and delivers the parsed reply unchanged; any
     * request data beyond that comes from the common parameters registered elsewhere.
     */
    private XulDataOperation signIn(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                XulHttpStack.newTask("n217_a_42")
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                try {
                                    XulDataNode record = XulDataNode.build(response.data);
                                    ctx.deliverResult(callback, clauseInfo.getClause(), record);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    clauseInfo.getClause().setError(-1, "");
                                    ctx.deliverError(callback, clauseInfo.getClause());
                                }
                                return 0;
                            }
                        });
                return true;
            }
        };
        return dataOperation;
    }

    /**
     * Verifies a child-lock password by sending only its digest to n217_a_38, then delivers the
     * parsed reply as is.
     */
    private XulDataOperation verifyChildLock(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                String psw = clauseInfo.getConditionValue(DK_CHILD_LOCK_PSW);
                // The password is hashed with MD5 and lowercased with a fixed locale so the hex
                // string has the same form on every device regardless of the system language.
                psw = XulUtils.calMD5(psw).toLowerCase(Locale.CHINA);
                XulHttpStack.newTask("n217_a_38")
                        .addQuery("nns_passwd", psw)
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                try {
                                    XulDataNode result = XulDataNode.build(response.data);
                                    ctx.deliverResult(callback, clause, result);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    clause.setError(-1, "");
                                    ctx.deliverError(callback, clause);
                                }
                                return 0;
                            }
                        });
                return true;
            }
        };
        return dataOperation;
    }

    /**
     * Starts a device reauthorization and delivers an empty "result" node at once, without waiting
     * for the reply; the outcome arrives later through EVENT_USER_CHANGED or EVENT_DEVICE_OFFLINE
     * from the static reAuthDevice.
     */
    private XulDataOperation reAuthDevice(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                // Resolves to the static no-argument reAuthDevice, which returns immediately when
                // the device is not in device-auth mode.
                reAuthDevice();
                XulDataNode result = XulDataNode.build("result");
                ctx.deliverResult(callback, clauseInfo.getClause(), result);
                return true;
            }
        };
        return dataOperation;
    }

    /**
     * Runs device authorization for a clause and turns the barrier's outcome into a clause result:
     * onOk delivers an empty "result" node, onError delivers error -1 with the message "response
     * onError".
     */
    private static XulDataOperation deviceAuthorize(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                XulHttpTaskBarrier authBarrier = new XulHttpTaskBarrier();
                // Both callbacks are attached before deviceAuthorize starts the wrapped task, so
                // the barrier already knows what to run when that task finishes.
                authBarrier.onOk(new Runnable() {
                    @Override
                    public void run() {
                        XulDataNode result = XulDataNode.build("result");
                        ctx.deliverResult(callback, clause, result);
                    }
                });
                authBarrier.onError(new Runnable() {
                    @Override
                    public void run() {
                        clause.setError(-1, "response onError");
                        ctx.deliverError(callback, clause);
                    }
                });
                // The "user-pwd" condition is forwarded as the password; the static
                // deviceAuthorize only sends it when both AppFunction smartcard-related flags are
                // on.
                deviceAuthorize(authBarrier, clause, clauseInfo.getConditionValue("user-pwd"));
                return true;
            }
        };
        return dataOperation;
    }

    /**
     * Asks n215_a_4 whether the current token is still accepted and delivers the "result" child of
     * the reply; a null body or a parse failure is reported as error -1.
     */
    private XulDataOperation checkTokenValid(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();

                XulHttpStack.newTask("n215_a_4").get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        // A null body is checked before parsing so it gets its own error path
                        // instead of going through the exception handler.
                        if (response.data == null) {
                            clause.setError(-1, "response data is null");
                            ctx.deliverError(callback, clause);
                        } else {
                            try {
                                XulDataNode result = XulDataNode.build(response.data).getChildNode("result");
                                ctx.deliverResult(callback, clause, result);
                            } catch (Exception e) {
                                e.printStackTrace();
                                clause.setError(-1, "response data is null");
                                ctx.deliverError(callback, clause);
                            }
                        }
                        return 0;
                    }
                });
                return true;
            }
        };
        return dataOperation;
    }

    /**
     * Dispatches invoke functions such as register, password recovery, phone verification, phone
     * change, logout and the three login styles; an unknown function yields null, so the caller
     * gets no operation to run.
     */
    @Override
    public XulDataOperation execInvokeClause(final XulDataServiceContext ctx, String func, final XulClauseInfo clauseInfo) throws XulDataException {

        XulDataOperation xulDataOperation = null;
        // Registration reads its inputs with getDataItemString here, when the operation is built,
        // while some other branches read them later inside exec.
        if (DF_USER_REGISTER.equals(func)) {
            String telephone = clauseInfo.getDataItemString(DK_CELL_PHONE);
            String verifyCode = clauseInfo.getDataItemString(DK_VERIFY_CODE);
            String password = clauseInfo.getDataItemString(DK_USER_PASS);
            xulDataOperation = doRegisterUser(telephone, verifyCode, password, ctx, clauseInfo);
        } else if (DF_RECOVER_USER_PASSWORD.equals(func)) {
            xulDataOperation = resetUserPsw(ctx, clauseInfo);
        } else if (DF_VERIFY_TELEPHONE.equals(func)) {
            String telephone = clauseInfo.getDataItemString(DK_CELL_PHONE);
            xulDataOperation = doGetTelPhoneVerifyCode(telephone, ctx, clauseInfo);
        } else if (DF_USER_MODIFY.equals(func)) {
            xulDataOperation = doModifyUserPhoneNum(ctx, clauseInfo);
        } else if (DF_LOGOUT.equals(func)) {
            xulDataOperation = new XulDataOperation() {
                @Override
                public boolean exec(XulDataCallback callback) throws XulDataException {
                    userLogout(callback, ctx, clauseInfo);
                    return true;
                }
            };
        } else if (DF_LOGIN.equals(func)) {
            xulDataOperation = new XulDataOperation() {
                @Override
                public boolean exec(XulDataCallback callback) throws XulDataException {
                    userLogin(callback, ctx, clauseInfo);
                    return true;
                }
            };
        } else if (DF_AAA_LOGIN.equals(func)) {
            // The AAA and ticket logins read conditions rather than data items, unlike
            // DF_USER_REGISTER and DF_LOGIN, so callers must supply them as clause conditions.
            final String code = clauseInfo.getConditionValue(DK_VERIFY_CODE);
            final String telephone = clauseInfo.getConditionValue(DK_CELL_PHONE);
            xulDataOperation = AAALogin(ctx, clauseInfo, code, telephone);
        } else if (DF_TICKET_LOGIN.equals(func)) {
            final String ticket = clauseInfo.getConditionValue(DK_TICKET);
            xulDataOperation = ticketLogin(ctx, clauseInfo, ticket);
        }
        return xulDataOperation;
    }

    /**
     * Logs in through n215_a_2 with login type "aaa", the phone number as user id, the
     * verification code and the app version number, delivering the whole parsed reply.
     */
    private XulDataOperation AAALogin(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final String code, final String telephone) {
        return new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                XulHttpStack.newTask("n215_a_2")
                        .addQuery("nns_login_type", "aaa")
                        .addQuery("nns_user_id", telephone)
                        .addQuery("nns_code", code)
                        .addQuery("nns_version", AppVersion.getVersionNumber().toString())
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                try {
                                    // A non-null parse result is delivered and the handler returns
                                    // early; a null result or an exception falls through to the
                                    // single error delivery below, so each path reports exactly
                                    // once.
                                    XulDataNode data = XulDataNode.build(response.data);
                                    if (data != null) {
                                        ctx.deliverResult(callback, clauseInfo.getClause(), data);
                                        return 0;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                clauseInfo.getClause().setError(-1, "");
                                ctx.deliverError(callback, clauseInfo.getClause());
                                return 0;
                            }
                        });
                return true;
            }
        };
    }

    /**
     * Same flow as AAALogin but with login type "ticket" and the ticket value; the reply is
     * delivered as received and the cached user is not touched here.
     */
    private XulDataOperation ticketLogin(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final String ticket) {
        return new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                XulHttpStack.newTask("n215_a_2")
                        .addQuery("nns_login_type", "ticket")
                        .addQuery("nns_ticket", ticket)
                        .addQuery("nns_version", AppVersion.getVersionNumber().toString())
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                try {
                                    XulDataNode data = XulDataNode.build(response.data);
                                    if (data != null) {
                                        ctx.deliverResult(callback, clauseInfo.getClause(), data);
                                        return 0;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                clauseInfo.getClause().setError(-1, "");
                                ctx.deliverError(callback, clauseInfo.getClause());
                                return 0;
                            }
                        });
                return true;
            }
        };
    }

    /**
     * Changes the account phone number through n217_a_6; the new number is sent as both user name
     * and telephone, with the verification code from the clause data items.
     */
    private XulDataOperation doModifyUserPhoneNum(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        // Clause and data items are captured when the operation is built, so later edits to the
        // clause data do not affect the request.
        final XulDataService.Clause clause = clauseInfo.getClause();
        final String newTelephone = clauseInfo.getDataItemString(DK_CELL_PHONE);

        final String verifyCode = clauseInfo.getDataItemString(DK_VERIFY_CODE);

        return new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                XulHttpStack.newTask("n217_a_6")
                        .addQuery("nns_user_name", newTelephone)
                        .addQuery("nns_telephone", newTelephone)
                        .addQuery("nns_verify_code", verifyCode)
                        .get(new XulHttpStack.XulHttpResponseHandler() {

                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                // A null body sets response.code to -1 and reports the fixed
                                // message "n217_a_6 failed" on the clause.
                                if (response.data == null) {
                                    response.code = -1;
                                    clause.setError(-1, "n217_a_6 failed");
                                    ctx.deliverError(callback, clause);
                                } else {
                                    try {
                                        XulDataNode epg = XulDataNode.build(response.data);
                                        XulDataNode result = XulDataNode.obtainDataNode("result");

                                        // If result, state, sub_state or reason is absent,
                                        // getChildNode returns null and getValue throws, which
                                        // lands in the catch below rather than this branch.
                                        if (epg != null) {
                                            String state = epg.getChildNode("result", "state").getValue();
                                            String subState = epg.getChildNode("result", "sub_state").getValue();
                                            String info = epg.getChildNode("result", "reason").getValue();
                                            // The delivered node carries code "0" only when state
                                            // is "300000" and sub_state is "300009"; any other
                                            // pair, for example state "300000" with sub_state
                                            // "300001", yields "-1" together with the server's
                                            // reason as errMsg.
                                            result.appendChild("code", "300000".equals(state) && "300009".equals(subState) ? "0" : "-1");
                                            result.appendChild("errMsg", info);
                                        } else {
                                            result.appendChild("code", "-1");
                                            result.appendChild("errMsg", "修改手机号码失败！！！");
                                        }
                                        ctx.deliverResult(callback, clause, result);
                                    } catch (Exception e) {
                                        XulLog.e(TAG, e);
                                        ctx.deliverError(callback, clause);
                                    }
                                }

                                return 0;
                            }
                        });
                return true;
            }
        };
    }

    /**
     * Requests a login QR code through n217_a_16 with type "weixin_mp" and delivers a new "result"
     * node holding url, ticket and code "0" copied from the reply's "data" child.
     */
    private XulDataOperation getLoginQrCode(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                XulHttpStack.newTask("n217_a_16")
                        .addQuery("nns_type", "weixin_mp")
                        .get(new XulHttpStack.XulHttpResponseHandler() {

                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                if (response.data == null) {
                                    response.code = -1;
                                    clause.setError(-1, "n217_a_16 failed");
                                    ctx.deliverError(callback, clause);
                                } else {
                                    try {
                                        // If the reply has no "data" child, or parsing throws,
                                        // control drops to the shared failure lines after the try,
                                        // which set response.code to -1 and report "n217_a_16
                                        // failed".
                                        XulDataNode data = XulDataNode.build(response.data).getChildNode("data");
                                        if (data != null) {
                                            XulDataNode dataNode = XulDataNode.obtainDataNode("result");
                                            dataNode.appendChild("url", data.getChildNodeValue("url"));
                                            dataNode.appendChild("ticket", data.getChildNodeValue("ticket"));
                                            dataNode.appendChild("code", "0");
                                            ctx.deliverResult(callback, clause, dataNode);
                                            return 0;
                                        }
                                    } catch (Exception e) {
                                        XulLog.e(TAG, e);
                                    }
                                    response.code = -1;
                                    clause.setError(-1, "n217_a_16 failed");
                                    ctx.deliverError(callback, clause);
                                }

                                return 0;
                            }
                        });
                return true;
            }
        };
        return dataOperation;
    }

    /**
     * Builds the user-state answer from the cache only: the cached user node is appended under a
     * new "result" node, followed by a "state" child of "online" or "offline".
     */
    private void deliverUserState(XulDataCallback callback, XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
        XulDataNode info = XulDataNode.obtainDataNode("result");
        XulDataNode dataNode = ProviderCacheManager.loadUserInfo();
        String bossState = "";
        // With no cached user, the answer is an empty "result" with state "offline" and an empty
        // boss_state.
        if (dataNode != null) {
            info.appendChild(dataNode);
            String state = dataNode.getChildNodeValue("state");
            bossState = dataNode.getChildNodeValue("boss_state", "");
            // Only a cached state of "300000" counts as online; any other value, including an
            // empty one, takes the offline branch, which also copies the cached boss_state
            // (default "") to the top level.
            if ("300000".equals(state)) {
                info.appendChild("state", "online");
                ctx.deliverResult(callback, clauseInfo.getClause(), info);
                return;
            }
        }
        info.appendChild("state", "offline");
        info.appendChild("boss_state", bossState);
        ctx.deliverResult(callback, clauseInfo.getClause(), info);
    }

    /**
     * Only an update clause whose DK_ACTION condition tests true for DKV_ACT_QUERY_LOGIN_STATE
     * gets an operation, the ticket poll; every other update returns null.
     */
    @Override
    public XulDataOperation execUpdateClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        XulClauseInfo.Conditions dkAction = clauseInfo.getCondition(DK_ACTION);
        if (dkAction != null && dkAction.test(DKV_ACT_QUERY_LOGIN_STATE)) {
            return queryWechatLogin(ctx, clauseInfo);
        }
        return null;
    }

    /**
     * Logs in with a phone number and password through n215_a_2 using login type "boss", then
     * either delivers the server's failure codes or stores a full user node in the cache and
     * delivers the cached copy.
     */
    private static void userLogin(XulDataCallback callback, final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        final XulDataService.Clause clause = clauseInfo.getClause();
        String userId = clauseInfo.getDataItemString(DK_CELL_PHONE);
        String userPsw = clauseInfo.getDataItemString(DK_USER_PASS);
        // The same DK_CELL_PHONE item is read twice, so the request's nns_user_id and
        // nns_telephone always carry the same value.
        String userTel = clauseInfo.getDataItemString(DK_CELL_PHONE);
        String bossAuth = "boss";
        if ((TextUtils.isEmpty(bossAuth) || bossAuth.equalsIgnoreCase("AAA")) && !TextUtils.isEmpty(userPsw)) {
            userPsw = XulUtils.calMD5(userPsw).toLowerCase(Locale.CHINA);
        }

        // nns_encry_mode is always "MD5" and nns_from and nns_code are always empty in this
        // request.
        XulHttpStack.newTask("n215_a_2")
                .addQuery("nns_user_id", userId)
                .addQuery("nns_user_password", userPsw)
                .addQuery("nns_encry_mode", "MD5")
                .addQuery("nns_login_type", "boss")
                .addQuery("nns_from", "")
                .addQuery("nns_code", "")
                .addQuery("nns_telephone", userTel)
                .get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        // A null body sets response.code to -1 and reports "n215_a_2 failed"
                        // without touching the cache.
                        if (response.data == null) {
                            response.code = -1;
                            clause.setError(-1, "n215_a_2 failed");
                            ctx.deliverError(callback, clause);
                        } else {
                            try {
                                XulDataNode data = XulDataNode.build(response.data);
                                XulDataNode result = data.getChildNode("result");
                                XulDataNode auth = data.getChildNode("auth");
                                XulDataNode user = data.getChildNode("user");
                                // When the server returns a state other than "300000", only state,
                                // substate and reason are delivered in a node named "userInfo";
                                // nothing is written to the cache and the existing cached user is
                                // left in place.
                                if (result != null) {
                                    String state = result.getChildNodeValue("state");
                                    String subState = result.getChildNodeValue("sub_state");
                                    String reason = result.getChildNodeValue("reason");

                                    //鉴权失败只存几个错误值
                                    if (!"300000".equals(state)) {
                                        XulDataNode userinfo = XulDataNode.obtainDataNode("userInfo");
                                        updateXulDataNodeValue(userinfo, "state", state);
                                        updateXulDataNodeValue(userinfo, "substate", subState);
                                        updateXulDataNodeValue(userinfo, "reason", reason);
                                        ctx.deliverResult(callback, clause, userinfo);
                                        return 0;
                                    }
                                }
                                // All three children result, auth and user are required to build a
                                // cached user; if any is missing, execution skips to the shared
                                // cleanup after the try, which clears the cache.
                                if (auth != null && user != null && result != null) {
                                    String state = result.getChildNodeValue("state");
                                    String subState = result.getChildNodeValue("sub_state");
                                    String reason = result.getChildNodeValue("reason");
                                    XulDataNode userinfo = XulDataNode.obtainDataNode("userinfo");
                                    updateXulDataNodeValue(userinfo, "state", state);
                                    updateXulDataNodeValue(userinfo, "substate", subState);
                                    updateXulDataNodeValue(userinfo, "reason", reason);
                                    String name = user.getChildNodeValue("name");
                                    updateXulDataNodeValue(userinfo, "name", name);
                                    String userId = user.getChildNodeValue("id");
                                    updateXulDataNodeValue(userinfo, "id", userId);
                                    XulDataNode imageList = XulDataNode.obtainDataNode("image_list");
                                    // The portrait is rebuilt as an image_list holding one image
                                    // of type "main" from headimgurl, replacing any previous one
                                    // through updateXulDataNode.
                                    imageList.appendChild(XulDataNode.obtainDataNode("image", user.getChildNodeValue("headimgurl")).setAttribute("type", "main"));
                                    updateXulDataNode(userinfo, "portrait", imageList);
                                    updateXulDataNodeValue(userinfo, "rank", user.getChildNodeValue("rank"));
                                    String webToken = auth.getChildNodeValue("web_token");
                                    updateXulDataNodeValue(userinfo, "web_token", webToken);
                                    updateXulDataNodeValue(userinfo, "valid_time", auth.getChildNodeValue("expires_in"));
                                    updateXulDataNodeValue(userinfo, "valid_time_data", auth.getChildNodeValue("valid_time"));
                                    String refreshTime = auth.getChildNodeValue("refresh_time");
                                    updateXulDataNodeValue(userinfo, "refresh_interval_time", refreshTime);

                                    // The attr child is removed and recreated so items from an
                                    // earlier login do not mix with the new arg_list.
                                    XulDataNode attrNode = userinfo.getChildNode("attr");
                                    XulLog.d(TAG, "n215_a_2  refresh_time = " + refreshTime + ",  userName = " + name);
                                    if (attrNode != null) {
                                        userinfo.removeChild(attrNode);
                                    }
                                    attrNode = userinfo.appendChild("attr");
                                    // Each child of arg_list becomes an item whose key attribute
                                    // is the child's name and whose value is the child's value;
                                    // for example <vip>1</vip> becomes <item key="vip">1</item>. A
                                    // missing arg_list leaves attr empty.
                                    XulDataNode attrNode_item = user.getChildNode("arg_list");
                                    attrNode_item = attrNode_item == null ? null : attrNode_item.getFirstChild();
                                    while (attrNode_item != null) {
                                        attrNode.appendChild("item").setAttribute("key", attrNode_item.getName()).setValue(attrNode_item.getValue());
                                        attrNode_item = attrNode_item.getNext();
                                    }
                                    // The second argument is expires_in times 1000, so an
                                    // expires_in of "7200" is passed as 7200000.
                                    ProviderCacheManager.saveUserInfo(userinfo, XulUtils.tryParseLong(userinfo.getChildNodeValue("valid_time")) * 1000);

                                    if (!"300000".equals(state)) {
                                        removeUserInfo();
                                        ctx.deliverResult(callback, clause, ProviderCacheManager.loadUserInfo());
                                        return 0;
                                    }
                                    // The refresh interval follows the server's refresh_time but
                                    // never drops below the default: "600" gives 600000, while
                                    // "120" is raised to 300 and gives 300000.
                                    tokenRefreshInterval = Math.max(XulUtils.tryParseInt(refreshTime), DEFAULT_REFRESH_TOKEN_INTERVAL) * 1000;
                                    // Stamping the time here starts the countdown that the
                                    // periodic refreshToken(Object) check compares against.
                                    lastRefreshTimeStamp = XulUtils.timestamp();
                                    // The new token and user id become common request data so
                                    // later requests carry them.
                                    OttApiRequestCompensator.addCommonData("nns_webtoken", webToken);
                                    OttApiRequestCompensator.addCommonData("nns_user_id", userId);
                                    BigDataUtils.postEvent(null, CommonMessage.COLLECT_DATA, new Pair<String, String>("user_id", userId));

                                    // Listeners are notified before the result is delivered, so
                                    // anything reacting to EVENT_USER_CHANGED already sees the
                                    // newly cached user.
                                    notifyEvent(CommonMessage.EVENT_USER_CHANGED);
                                    ctx.deliverResult(callback, clause, ProviderCacheManager.loadUserInfo());
                                    return 0;
                                }
                            } catch (Exception e) {
                                XulLog.e(TAG, e);
                            }
                            // Failure cleanup for missing nodes or parse errors: the cache is
                            // cleared (removeUserInfo clears it again and notifies), and whatever
                            // the cache then returns is delivered as the result rather than as a
                            // clause error.
                            ProviderCacheManager.removeUserInfo();
                            removeUserInfo();
                            ctx.deliverResult(callback, clause, ProviderCacheManager.loadUserInfo());
                        }
                        return 0;
                    }
                });
    }

    /**
     * Polls ticket login state until a user is cached, the ticket is replaced, or the time limit
     * passes; queryStartTime is set here, when the operation is built, and exec then records the
     * ticket and sends the first query.
     */
    private XulDataOperation queryWechatLogin(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        queryStartTime = XulUtils.timestamp();
        return new XulDataOperation() {
            // Sends one n215_a_2 ticket query through the given barrier; on a "300000" reply with
            // auth and user present it caches the user exactly as the phone login does, and
            // otherwise only records sub_state in loginState.
            private void query(XulHttpTaskBarrier queryBarrier, final String ticket) {
                XulHttpStack.newTask("n215_a_2")
                        .addQuery("nns_login_type", "ticket")
                        .addQuery("nns_ticket", ticket)
                        .get(queryBarrier.wrap(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                // The code is set to 200 before parsing, so the barrier receives
                                // this task as finished with 200 whatever the server body
                                // contains.
                                response.code = 200;
                                try {
                                    XulDataNode data = XulDataNode.build(response.data);
                                    XulDataNode result = data.getChildNode("result");
                                    if (result != null) {
                                        String state;
                                        state = result.getChildNodeValue("state");
                                        String subState = result.getChildNodeValue("sub_state");
                                        // loginState is written before the state check so the
                                        // barrier's onOk runnable can decide whether to poll again
                                        // even when the login has not finished.
                                        loginState = subState;
                                        XulLog.d(TAG, "state = " + state + ",   subState = " + subState + ",   ticket = " + ticket);
                                        // Any state other than "300000" ends this round with
                                        // nothing cached; the onOk runnable then decides whether
                                        // to poll again.
                                        if (!"300000".equals(state)) {
                                            return 0;
                                        }
                                    }
                                    XulDataNode auth = data.getChildNode("auth");
                                    XulDataNode user = data.getChildNode("user");
                                    // If result is missing, the state check above is skipped, but
                                    // this condition still requires result, so nothing is cached
                                    // for such a reply.
                                    if (auth != null && user != null && result != null) {
                                        String state = result.getChildNodeValue("state");
                                        String subState = result.getChildNodeValue("sub_state");
                                        String reason = result.getChildNodeValue("reason");
                                        XulDataNode userinfo = XulDataNode.obtainDataNode("userinfo");
                                        updateXulDataNodeValue(userinfo, "state", state);
                                        updateXulDataNodeValue(userinfo, "substate", subState);
                                        updateXulDataNodeValue(userinfo, "reason", reason);

                                        String name = user.getChildNodeValue("name");
                                        updateXulDataNodeValue(userinfo, "name", name);
                                        String userId = user.getChildNodeValue("id");
                                        updateXulDataNodeValue(userinfo, "id", userId);
                                        XulDataNode imageList = XulDataNode.obtainDataNode("image_list");
                                        imageList.appendChild(XulDataNode.obtainDataNode("image", user.getChildNodeValue("headimgurl")).setAttribute("type", "main"));
                                        updateXulDataNode(userinfo, "portrait", imageList);
                                        updateXulDataNodeValue(userinfo, "rank", user.getChildNodeValue("rank"));
                                        String webToken = auth.getChildNodeValue("web_token");
                                        updateXulDataNodeValue(userinfo, "web_token", webToken);
                                        updateXulDataNodeValue(userinfo, "valid_time", auth.getChildNodeValue("expires_in"));
                                        updateXulDataNodeValue(userinfo, "valid_time_data", auth.getChildNodeValue("valid_time"));
                                        String refreshTime = auth.getChildNodeValue("refresh_time");
                                        updateXulDataNodeValue(userinfo, "refresh_interval_time", refreshTime);

                                        XulDataNode attrNode = userinfo.getChildNode("attr");
                                        if (attrNode != null) {
                                            userinfo.removeChild(attrNode);
                                        }
                                        attrNode = userinfo.appendChild("attr");
                                        XulDataNode attrNode_item = user.getChildNode("arg_list");
                                        attrNode_item = attrNode_item == null ? null : attrNode_item.getFirstChild();
                                        while (attrNode_item != null) {
                                            attrNode.appendChild("item").setAttribute("key", attrNode_item.getName()).setValue(attrNode_item.getValue());
                                            attrNode_item = attrNode_item.getNext();
                                        }
                                        ProviderCacheManager.saveUserInfo(userinfo, XulUtils.tryParseLong(userinfo.getChildNodeValue("valid_time")) * 1000);

                                        if (!"300000".equals(state)) {
                                            removeUserInfo();
                                            return 0;
                                        }
                                        // Same interval rule as the other login paths:
                                        // max(refresh_time, 300) seconds times 1000.
                                        tokenRefreshInterval = Math.max(XulUtils.tryParseInt(refreshTime), DEFAULT_REFRESH_TOKEN_INTERVAL) * 1000;
                                        lastRefreshTimeStamp = XulUtils.timestamp();
                                        OttApiRequestCompensator.addCommonData("nns_webtoken", webToken);
                                        OttApiRequestCompensator.addCommonData("nns_user_id", userId);
                                        BigDataUtils.postEvent(null, CommonMessage.COLLECT_DATA, new Pair<String, String>("user_id", userId));

                                        // No result is delivered to a callback in this path;
                                        // listeners learn of the successful scan only through
                                        // EVENT_USER_CHANGED.
                                        notifyEvent(CommonMessage.EVENT_USER_CHANGED);
                                        return 0;
                                    }
                                } catch (Exception e) {
                                    XulLog.e(TAG, e);
                                }
                                return 0;
                            }
                        }));
            }

            // A fresh barrier is created per exec, so each poll sequence has its own onOk handler
            // tied to the ticket it started with.
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                XulHttpTaskBarrier queryBarrier = new XulHttpTaskBarrier();
                // Writing the instance field here makes this ticket the current one; any poll loop
                // still running for an older ticket stops at its next mismatch check.
                queryTicket = clauseInfo.getDataItemString("ticket");
                queryLoginState(queryBarrier, queryTicket);
                return true;
            }

            // Registers the decision logic on the barrier and then sends the first query; later
            // rounds reuse the same barrier, so the runnable runs again after each query.
            private void queryLoginState(XulHttpTaskBarrier queryBarrier, final String queryTicket) {
                queryBarrier.onOk(new Runnable() {
                    @Override
                    public void run() {
                        // Compares the ticket captured for this loop against the provider's
                        // current ticket; a new scan request replaces the field, so only the
                        // newest loop keeps going.
                        if (!queryTicket.equals(UserInfoProvider.this.queryTicket)) {
                            XulLog.e(TAG, "ticket 不匹配，不再查询！！！");
                            //ticket 不一致，不再查询
                            return;
                        }
                        // With a limit of 1200000, a loop started at time T stops at the first
                        // round after T + 1200000, which is about 600 rounds at the 2-second
                        // spacing below.
                        long curTime = XulUtils.timestamp();
                        //扫码超过20分钟，不再扫码
                        if (curTime - queryStartTime > WET_QUERY_TIME_LEN * 1000) {
                            return;
                        }
                        // Polling continues only while the cache has no user; once a query has
                        // cached one, the next onOk does nothing and the loop ends.
                        if (ProviderCacheManager.loadUserInfo() == null) {
                            // A last sub_state of "300108" means poll again; any other value,
                            // including the initial empty string, stops polling and posts
                            // EVENT_USER_CHANGED so the screen can react.
                            if (!"300108".equals(loginState)) {
                                notifyEvent(CommonMessage.EVENT_USER_CHANGED);
                            } else {
                                // The next query is delayed 2 * 1000 through a Handler on the main
                                // looper, so rounds are spaced out and scheduled on the main
                                // thread.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        query(queryBarrier, queryTicket);
                                    }
                                }, 2 * 1000);
                            }
                        }
                    }
                });
                query(queryBarrier, queryTicket);
            }
        };
    }

    /**
     * Logs out through n215_a_3; the local cache is cleared and a "dummy" node with attribute
     * userLogout="success" is delivered from the barrier's onOk, not from the HTTP handler.
     */
    private void userLogout(XulDataCallback callback, final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        // Any missing argument makes this a silent no-op, with nothing delivered.
        if (callback == null || ctx == null || clauseInfo == null) {
            return;
        }
        final XulHttpTaskBarrier logoutBarrier = new XulHttpTaskBarrier();
        final XulDataService.Clause clause = clauseInfo.getClause();
        // The error runnable is empty, so on the barrier's error path neither the cache nor the
        // callback is touched.
        logoutBarrier.onError(new Runnable() {
            @Override
            public void run() {
            }
        });
        logoutBarrier.onOk(new Runnable() {
            @Override
            public void run() {
                ProviderCacheManager.removeUserInfo();
                removeUserInfo();
                XulDataNode dummy = XulDataNode.obtainDataNode("dummy");
                dummy.setAttribute("userLogout", "success");
                ctx.deliverResult(callback, clause, dummy);
            }
        });

        // The handler itself does nothing with the reply; the barrier wrapping it is what triggers
        // the callbacks registered above.
        XulHttpStack.newTask("n215_a_3").get(logoutBarrier.wrap(new XulHttpStack.XulHttpResponseHandler() {
            @Override
            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                return 0;
            }
        }));
    }

    /**
     * Startup authorization on the caller's barrier: a cached user gets a change report and a
     * token check, otherwise device-auth mode triggers a device authorization, and with neither no
     * task is added to the barrier.
     */
    public static void authorize(final XulHttpTaskBarrier startUpBarrier, final XulDataService.Clause clause) {
        XulDataNode userInfo = ProviderCacheManager.loadUserInfo();
        if (userInfo != null) {
            // The cached id is reported first so the change event is posted before the token check
            // result is known.
            reportUserChange(ProviderCacheManager.loadUserInfo().getChildNodeValue("id"));
            checkTokenValid(startUpBarrier, clause, userInfo);
        } else {
            if (DeviceInfo.isDeviceAuthMode()) {
                deviceAuthorize(startUpBarrier, clause, null);
            }
        }
    }

    /**
     * Sends n215_a_1 with nns_user_id chosen by two AppFunction flags: the smartcard id plus the
     * given password when both are on, the device id when only the first is on, and an empty id
     * when the first is off.
     */
    private static void deviceAuthorize(final XulHttpTaskBarrier startUpBarrier, final XulDataService.Clause clause, String password) {
        XulLog.i("dalnorix_startup", ">>>>>>>>>>>>>>> N215_A_1 start.");
        XulHttpStack.XulHttpTask xulHttpTask = XulHttpStack.newTask("n215_a_1");
        if (AppFunction.FUNCTION_DEVICE_AUTH_WITH_USER) {
            if (AppFunction.FUNCTION_DEVICE_AUTH_WITH_SMARTCARD_TO_USER) {
                xulHttpTask.addQuery("nns_user_id", DeviceInfo.getSmartCardId()).addQuery("nns_user_password", password);
            } else {
                xulHttpTask.addQuery("nns_user_id", DeviceInfo.getDeviceId());
            }
        } else {
            xulHttpTask.addQuery("nns_user_id", "");
        }
        // Wrapped in the startup barrier so the caller's barrier waits on this task and any
        // chained login it starts.
        xulHttpTask.get(startUpBarrier.wrap(
                new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        // A null body sets response.code to -1 and the clause error message
                        // "101200402"; a body is handed to handlerDeviceAuthorize, which sets its
                        // own error codes.
                        if (response.data == null) {
                            response.code = -1;
                            clause.setError(-1, "101200402");
                            XulLog.i("dalnorix_startup", ">>>>>>>>>>>>>>> N215_A_1 finish(Failed)." + clause.getMessage());
                        } else {
                            handlerDeviceAuthorize(response, clause, startUpBarrier);
                        }
                        return 0;
                    }
                }));
    }

    /**
     * Checks the cached token with n215_a_4 on the startup barrier; a "300000" state chains into a
     * token refresh on the same barrier, anything else clears the user and, in device-auth mode,
     * falls back to device authorization.
     */
    private static void checkTokenValid(final XulHttpTaskBarrier startUpBarrier, final XulDataService.Clause clause, final XulDataNode userInfo) {
        XulLog.i("dalnorix_startup", ">>>>>>>>>>>>>>> N215_A_4 start.");
        XulHttpStack.newTask("n215_a_4").get(startUpBarrier.wrap(new XulHttpStack.XulHttpResponseHandler() {
            @Override
            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                // The do/while(false) lets each failure break out to the shared invalid-token
                // handling below, while the success path returns from inside.
                do {
                    if (response.data == null) {
                        break;
                    }
                    try {
                        XulDataNode data = XulDataNode.build(response.data);
                        XulDataNode result = data.getChildNode("result");

                        if (result != null) {
                            String state = result.getChildNodeValue("state");
                            if ("300000".equals(state)) {
                                XulLog.i(TAG, "token is valid,will be refreshed");
                                XulLog.i("dalnorix_startup", ">>>>>>>>>>>>>>> n215_a_4 finish(Success).");
                                // The refresh is wrapped by the same barrier, so startup continues
                                // to track it after this check has returned.
                                refreshWebTokenTask(startUpBarrier);
                                return 0;
                            }
                        }
                    } catch (Exception e) {
                        break;
                    }
                } while (false);
                XulLog.i(TAG, "token is invalid,need auth");
                XulLog.i("dalnorix_startup", ">>>>>>>>>>>>>>> n215_a_4 finish(Failed).Reason: " + clause.getMessage());
                // The cache is cleared directly and again through removeUserInfo, which also
                // reports an empty user id, drops the common request data and posts
                // EVENT_USER_CHANGED.
                ProviderCacheManager.removeUserInfo();
                removeUserInfo();
                if (DeviceInfo.isDeviceAuthMode()) {
                    // An empty string is passed as password, unlike the null used by authorize
                    // when nothing was cached.
                    deviceAuthorize(startUpBarrier, clause, "");
                }
                return 0;
            }
        }));
    }

    /**
     * Interprets an n215_a_1 reply: a failing state clears the user and sets a clause error, a
     * passing state either chains a smartcard login or caches the user from this reply, and every
     * other path ends in the shared failure lines below.
     */
    private static void handlerDeviceAuthorize(XulHttpResponse response, final XulDataService.Clause clause, final XulHttpTaskBarrier startUpBarrier) {
        try {
            XulDataNode data = XulDataNode.build(response.data);
            final XulDataNode result = data.getChildNode("result");
            if (result != null) {
                String state = result.getChildNodeValue("state");
                String subState = result.getChildNodeValue("sub_state");
                String reason = result.getChildNodeValue("reason");

                // On failure, the server's sub_state becomes the clause error code only when
                // AppVersion.isNeiMengGu() is true and sub_state is "300201", "300207" or
                // "300301"; for example sub_state "300207" gives code 300207 with the server
                // reason, while any other case gives -1 with "101100202".
                if (!"300000".equals(state)) {
                    removeUserInfo();
                    response.code = -1;

                    //鉴权失败只存几个错误值
                    if (AppVersion.isNeiMengGu() &&
                            (TextUtils.equals("300201", subState) || TextUtils.equals("300207", subState) || TextUtils.equals("300301", subState))) {

                        clause.setError(XulUtils.tryParseInt(subState), reason);
                    } else {
                        clause.setError(-1, "101100202");
                    }
                    XulLog.i(TAG, "deviceAuthorize filed(first)");
                    XulLog.i("dalnorix_startup", ">>>>>>>>>>>>>>> N215_A_1 finish(Failed)." + clause.getMessage());
                    return;
                }
                // With FUNCTION_USER_LOGIN on, the device authorization only opens the way and the
                // cached user comes from the follow-up login on the same barrier.
                if (AppFunction.FUNCTION_USER_LOGIN) {
                    userLogin(startUpBarrier, clause);
                    return;
                }
                // A true return means the user node was built and cached from this reply; a false
                // return continues to the lines after the if.
                if (updateUserInfo(data)) return;
                XulLog.i("dalnorix_startup", ">>>>>>>>>>>>>>> N215_A_1 finish(Success).");
            }
        } catch (Exception e) {
            XulLog.e(TAG, e);
        }
        // Reached for a missing result node, a thrown exception, or a reply that updateUserInfo
        // could not use.
        response.code = -1;
        clause.setError(-1, "101100202");
        XulLog.i(TAG, "deviceAuthorize filed(second)");
        XulLog.i("dalnorix_startup", ">>>>>>>>>>>>>>> N215_A_1 finish(Failed)." + clause.getMessage());
        removeUserInfo();
    }

    /**
     * Follow-up login after device authorization, using the smartcard id as user id with empty
     * password and telephone, through n215_a_2 on the startup barrier.
     */
    private static void userLogin(XulHttpTaskBarrier startUpBarrier, final XulDataService.Clause clause) {
        String userId = DeviceInfo.getSmartCardId();
        String userPsw = "";
        String userTel = "";
        String bossAuth = "boss";
        if ((TextUtils.isEmpty(bossAuth) || bossAuth.equalsIgnoreCase("AAA")) && !TextUtils.isEmpty(userPsw)) {
            userPsw = XulUtils.calMD5(userPsw).toLowerCase(Locale.CHINA);
        }

        XulHttpStack.newTask("n215_a_2")
                .addQuery("nns_user_id", userId)
                .addQuery("nns_user_password", userPsw)
                .addQuery("nns_encry_mode", "MD5")
                .addQuery("nns_login_type", "boss")
                .addQuery("nns_from", "")
                .addQuery("nns_code", "")
                .addQuery("nns_telephone", userTel)
                .get(startUpBarrier.wrap(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        // A null body sets response.code to -1 and clause error "101300201" but
                        // leaves the cache alone.
                        if (response.data == null) {
                            response.code = -1;
                            clause.setError(-1, "101300201");
                        } else {
                            try {
                                XulDataNode data = XulDataNode.build(response.data);
                                XulDataNode result = data.getChildNode("result");
                                if (result != null) {
                                    String state = result.getChildNodeValue("state");
                                    String subState = result.getChildNodeValue("sub_state");
                                    String reason = result.getChildNodeValue("reason");
                                    // On "300000" the user is cached by updateUserInfo; if that
                                    // fails because auth or user is missing, execution falls to
                                    // the cleanup after the try.
                                    if ("300000".equals(state)) {
                                        if (updateUserInfo(data)) return 0;
                                    } else {
                                        // On failure, the server's sub_state becomes the clause
                                        // error code only when AppVersion.isHeBei() is true and
                                        // sub_state is "300201", "300207" or "300202"; every other
                                        // case gets -1 with "101300201".
                                        ProviderCacheManager.removeUserInfo();
                                        response.code = -1;
                                        if (AppVersion.isHeBei() &&
                                                (TextUtils.equals("300201", subState) || TextUtils.equals("300207", subState) || TextUtils.equals("300202", subState))) {
                                            clause.setError(XulUtils.tryParseInt(subState), reason);
                                        } else {
                                            clause.setError(-1, "101300201");
                                        }
                                        return 0;
                                    }
                                }
                            } catch (Exception e) {
                                XulLog.e(TAG, e);
                            }
                            // Shared failure for missing nodes or parse errors: the user is
                            // cleared with notification and the clause gets "101300201".
                            removeUserInfo();
                            response.code = -1;
                            clause.setError(-1, "101300201");
                        }
                        return 0;
                    }
                }));
    }

    /**
     * Builds a fresh user node from a reply's result, auth and user children, caches it and
     * updates the refresh timing and request data; returns false, changing nothing, when any of
     * the three children is missing.
     */
    private static boolean updateUserInfo(XulDataNode data) {
        XulDataNode result = data.getChildNode("result");
        XulDataNode auth = data.getChildNode("auth");
        XulDataNode user = data.getChildNode("user");
        if (auth != null && result != null && user != null) {
            String state = result.getChildNodeValue("state");
            String subState = result.getChildNodeValue("sub_state");
            String reason = result.getChildNodeValue("reason");
            XulDataNode userinfo = XulDataNode.obtainDataNode("userinfo");
            updateXulDataNodeValue(userinfo, "state", state);
            updateXulDataNodeValue(userinfo, "substate", subState);
            updateXulDataNodeValue(userinfo, "reason", reason);
            String name = user.getChildNodeValue("name");
            updateXulDataNodeValue(userinfo, "name", name);
            String userId = user.getChildNodeValue("id");
            // An empty user id in the reply is replaced by the smartcard id, so the cached id, the
            // request parameter and the COLLECT_DATA event all use that value.
            if (TextUtils.isEmpty(userId)) {
                userId = DeviceInfo.getSmartCardId();
            }
            updateXulDataNodeValue(userinfo, "id", userId);
            XulDataNode imageList = XulDataNode.obtainDataNode("image_list");
            imageList.appendChild(XulDataNode.obtainDataNode("image", user.getChildNodeValue("headimgurl")).setAttribute("type", "main"));
            updateXulDataNode(userinfo, "portrait", imageList);
            updateXulDataNodeValue(userinfo, "rank", user.getChildNodeValue("rank"));
            String webToken = auth.getChildNodeValue("web_token");
            updateXulDataNodeValue(userinfo, "web_token", webToken);
            updateXulDataNodeValue(userinfo, "valid_time", auth.getChildNodeValue("expires_in"));
            updateXulDataNodeValue(userinfo, "valid_time_data", auth.getChildNodeValue("valid_time"));
            String refreshTime = auth.getChildNodeValue("refresh_time");
            updateXulDataNodeValue(userinfo, "refresh_interval_time", refreshTime);

            XulDataNode attrNode = userinfo.getChildNode("attr");
            XulLog.d(TAG, "refresh_time = " + refreshTime + ",  userName = " + name);
            if (attrNode != null) {
                userinfo.removeChild(attrNode);
            }
            attrNode = userinfo.appendChild("attr");
            XulDataNode attrNode_item = user.getChildNode("arg_list");
            attrNode_item = attrNode_item == null ? null : attrNode_item.getFirstChild();
            while (attrNode_item != null) {
                attrNode.appendChild("item").setAttribute("key", attrNode_item.getName()).setValue(attrNode_item.getValue());
                attrNode_item = attrNode_item.getNext();
            }
            // Saved with expires_in times 1000, as in the other login paths.
            ProviderCacheManager.saveUserInfo(userinfo, XulUtils.tryParseLong(userinfo.getChildNodeValue("valid_time")) * 1000);
            // Interval = max(refresh_time, 300) * 1000, for example "900" gives 900000.
            tokenRefreshInterval = Math.max(XulUtils.tryParseInt(refreshTime), DEFAULT_REFRESH_TOKEN_INTERVAL) * 1000;
            lastRefreshTimeStamp = XulUtils.timestamp();

            OttApiRequestCompensator.addCommonData("nns_webtoken", webToken);
            OttApiRequestCompensator.addCommonData("nns_user_id", userId);
            BigDataUtils.postEvent(null, CommonMessage.COLLECT_DATA, new Pair<String, String>("user_id", userId));
            notifyEvent(CommonMessage.EVENT_USER_CHANGED);
            return true;
        }
        return false;
    }

    /**
     * Posts EVENT_REPORT_USER_CHANGED carrying the given id; removeUserInfo calls it with "" to
     * report that no user is signed in.
     */
    private static void reportUserChange(String userId) {
        XulLog.i(TAG, "need bigData report: user change");
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_REPORT_USER_CHANGED).setData(userId).post();
    }

    /**
     * Full sign-out of the local state: cache cleared, empty user reported, both common request
     * parameters removed, and EVENT_USER_CHANGED posted last so listeners see the cleared state.
     */
    private static void removeUserInfo() {
        ProviderCacheManager.removeUserInfo();
        reportUserChange("");
        OttApiRequestCompensator.removeCommonData("nns_webtoken");
        OttApiRequestCompensator.removeCommonData("nns_user_id");
        notifyEvent(CommonMessage.EVENT_USER_CHANGED);
    }

    /**
     * Runs on every EVENT_REFRESH_TOKEN tick posted by the constructor; it refreshes only when a
     * refresh time is set, the interval has passed and a user is cached.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_REFRESH_TOKEN)
    public void refreshToken(Object obj) {
        long time = XulUtils.timestamp();
        // With lastRefreshTimeStamp = T and interval 300000, a tick at T + 290000 does nothing and
        // the first tick at or after T + 300000 refreshes; because ticks come every 10000, a
        // refresh can start up to that much late.
        if (lastRefreshTimeStamp >= 0 && lastRefreshTimeStamp + tokenRefreshInterval <= time) {
            XulDataNode userInfo = ProviderCacheManager.loadUserInfo();
            if (userInfo != null) {
                refreshToken();
            }
        }
    }

    /**
     * Each call uses its own new barrier, so the refresh is not tied to any startup barrier.
     */
    public static void refreshToken() {
        XulHttpTaskBarrier newBarrier = new XulHttpTaskBarrier();
        refreshWebTokenTask(newBarrier);
    }

    /**
     * Called when a token refresh fails: the user is cleared with notification, then device-auth
     * mode tries a new device authorization while other modes post EVENT_USER_OFFLINE.
     */
    private static void refreshTokenError() {
        XulLog.i("dalnorix_startup", ">>>>>>>>>>>>>>> N215_A_5 finish(Failed).");
        ProviderCacheManager.removeUserInfo();
        removeUserInfo();
        if (DeviceInfo.isDeviceAuthMode()) {
            reAuthDevice();
        } else {
            notifyUserOffline();
        }
    }

    /**
     * Re-runs n215_a_1 outside any barrier with an empty user id and the persisted "user-pwd"
     * value; a usable reply replaces the cached user and then fetches profile details with
     * doQueryUserInfo.
     */
    private static void reAuthDevice() {
        if (!DeviceInfo.isDeviceAuthMode()) {
            return;
        }
        XulLog.i("dalnorix_startup", ">>>>>>>>>>>>>>> N215_A_1 start.");

        XulHttpStack.newTask("n215_a_1")
                .addQuery("nns_user_id", "")
                .addQuery("nns_user_password", ProviderCacheManager.loadPersistentString("user-pwd"))
                .get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        // The do/while(false) makes break the exit for both the success path and
                        // the failing-state path, while missing nodes or an exception fall to the
                        // failure logs below.
                        do {
                            try {
                                XulDataNode data = XulDataNode.build(response.data);
                                XulDataNode result = data.getChildNode("result");
                                XulDataNode auth = data.getChildNode("auth");
                                XulDataNode user = data.getChildNode("user");
                                if (auth != null && user != null && result != null) {
                                    String state = result.getChildNodeValue("state");
                                    XulDataNode userinfo = XulDataNode.obtainDataNode("userinfo");
                                    updateXulDataNodeValue(userinfo, "state", state);
                                    String subState = result.getChildNodeValue("sub_state");
                                    updateXulDataNodeValue(userinfo, "substate", subState);
                                    String reason = result.getChildNodeValue("reason");
                                    updateXulDataNodeValue(userinfo, "reason", reason);
                                    String name = user.getChildNodeValue("name");
                                    updateXulDataNodeValue(userinfo, "name", name);
                                    String userId = user.getChildNodeValue("id");
                                    // The user change is reported as soon as an id is read, before
                                    // the state is checked, so it is posted even when the state
                                    // turns out to be a failure.
                                    reportUserChange(userId);
                                    updateXulDataNodeValue(userinfo, "id", userId);
                                    XulDataNode imageList = XulDataNode.obtainDataNode("image_list");
                                    imageList.appendChild(XulDataNode.obtainDataNode("image", user.getChildNodeValue("headimgurl")).setAttribute("type", "main"));
                                    updateXulDataNode(userinfo, "portrait", imageList);
                                    updateXulDataNodeValue(userinfo, "rank", user.getChildNodeValue("rank"));
                                    String webToken = auth.getChildNodeValue("web_token");
                                    updateXulDataNodeValue(userinfo, "web_token", webToken);
                                    updateXulDataNodeValue(userinfo, "valid_time", auth.getChildNodeValue("expires_in"));
                                    updateXulDataNodeValue(userinfo, "valid_time_data", auth.getChildNodeValue("valid_time"));
                                    String refreshTime = auth.getChildNodeValue("refresh_time");
                                    updateXulDataNodeValue(userinfo, "refresh_interval_time", refreshTime);

                                    XulDataNode attrNode = userinfo.getChildNode("attr");
                                    XulLog.d(TAG, "n215_a_1  refresh_time = " + refreshTime + ",  userName = " + name);
                                    if (attrNode != null) {
                                        userinfo.removeChild(attrNode);
                                    }
                                    attrNode = userinfo.appendChild("attr");
                                    XulDataNode attrNode_item = user.getChildNode("arg_list");
                                    attrNode_item = attrNode_item == null ? null : attrNode_item.getFirstChild();
                                    while (attrNode_item != null) {
                                        attrNode.appendChild("item").setAttribute("key", attrNode_item.getName()).setValue(attrNode_item.getValue());
                                        attrNode_item = attrNode_item.getNext();
                                    }
                                    ProviderCacheManager.saveUserInfo(userinfo, XulUtils.tryParseLong(userinfo.getChildNodeValue("valid_time")) * 1000);

                                    // A failing state clears the user and posts
                                    // EVENT_DEVICE_OFFLINE with the state and sub_state, after the
                                    // node was briefly saved above.
                                    if (!"300000".equals(state)) {
                                        removeUserInfo();
                                        notifyDeviceAuthError(state, subState);
                                        XulLog.i(TAG, "reAuthDevice filed(first)");
                                        XulLog.i("dalnorix_startup", ">>>>>>>>>>>>>>> N215_A_1 finish(Failed).Reason: " + subState);
                                        break;
                                    }
                                    // Same interval rule as elsewhere: max(refresh_time, 300) *
                                    // 1000.
                                    tokenRefreshInterval = Math.max(XulUtils.tryParseInt(refreshTime), DEFAULT_REFRESH_TOKEN_INTERVAL) * 1000;
                                    lastRefreshTimeStamp = XulUtils.timestamp();
                                    TestProvider.notifyEvent(CommonMessage.EVENT_USER_CHANGED);

                                    BigDataUtils.postEvent(null, CommonMessage.COLLECT_DATA, new Pair<String, String>("user_id", userId));

                                    // Profile details are fetched only after the new user node is
                                    // cached, because doQueryUserInfo returns at once when the
                                    // cache is empty.
                                    doQueryUserInfo();
                                    XulLog.i("dalnorix_startup", ">>>>>>>>>>>>>>> N215_A_1 finish(Success).");

                                    break;
                                }
                            } catch (Exception e) {
                                XulLog.e(TAG, e);
                            }
                            XulLog.i(TAG, "reAuthDevice filed(second)");
                            XulLog.i("dalnorix_startup", ">>>>>>>>>>>>>>> N215_A_1 finish(Failed).");
                            return 0;
                        } while (false);
                        return 0;
                    }
                });
    }

    /**
     * Posts EVENT_USER_OFFLINE and clears the cache and both common request parameters; unlike
     * removeUserInfo it posts no EVENT_USER_CHANGED and no user-change report.
     */
    public static void notifyUserOffline() {
        XulLog.d(TAG, "notifyUserOffline");
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_USER_OFFLINE).post();
        ProviderCacheManager.removeUserInfo();
        OttApiRequestCompensator.removeCommonData("nns_webtoken");
        OttApiRequestCompensator.removeCommonData("nns_user_id");
    }

    /**
     * Posts EVENT_BOSS_ERROR before clearing the user, so that event precedes the
     * EVENT_USER_CHANGED posted by removeUserInfo.
     */
    public static void notifyBossError() {
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_BOSS_ERROR).post();
        removeUserInfo();
    }

    /**
     * Posts EVENT_DEVICE_OFFLINE with a "data" node holding state and subState, then clears the
     * cache and common request parameters without posting EVENT_USER_CHANGED.
     */
    private static void notifyDeviceAuthError(String state, String subState) {
        XulDataNode dataNode = XulDataNode.obtainDataNode("data");
        dataNode.appendChild("state", state);
        dataNode.appendChild("subState", subState);
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_DEVICE_OFFLINE).setData(dataNode).post();
        ProviderCacheManager.removeUserInfo();
        OttApiRequestCompensator.removeCommonData("nns_webtoken");
        OttApiRequestCompensator.removeCommonData("nns_user_id");
    }

    /**
     * Refreshes the token with n215_a_5 through the given barrier; on success it updates the
     * cached user node in place, on a BOSS error it posts EVENT_BOSS_ERROR, and in every other
     * case it calls refreshTokenError.
     */
    private static void refreshWebTokenTask(final XulHttpTaskBarrier refreshTokenBarrier) {
        XulHttpStack.XulHttpTask xulHttpTask;
        // Stamping the time before the request means the periodic check waits a full interval
        // again, so ticks arriving while this request is pending do not start a second refresh.
        lastRefreshTimeStamp = XulUtils.timestamp();
        XulLog.i("dalnorix_startup", ">>>>>>>>>>>>>>> N215_A_5 start.");
        xulHttpTask = XulHttpStack.newTask("n215_a_5");
        xulHttpTask.get(refreshTokenBarrier.wrap(new XulHttpStack.XulHttpResponseHandler() {
            @Override
            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                // The cached node is loaded when the reply arrives; if the user was cleared
                // meanwhile, the refresh is treated as failed.
                XulDataNode userinfo = ProviderCacheManager.loadUserInfo();
                do {
                    if (response.data == null || userinfo == null) {
                        break;
                    }

                    try {
                        XulDataNode data = XulDataNode.build(response.data);
                        XulDataNode result = data.getChildNode("result");
                        XulDataNode auth = data.getChildNode("auth");
                        XulDataNode user = data.getChildNode("user");
                        if (result != null) {
                            String state = result.getChildNodeValue("state");
                            String bossState = result.getChildNodeValue("boss_state");

                            // A BOSS error needs state not "300000" and a non-empty boss_state
                            // other than "300000"; state "300100" with boss_state "300205"
                            // qualifies, while the same state with an empty boss_state goes on to
                            // the failure path instead.
                            if (!TextUtils.equals("300000", state) && !TextUtils.isEmpty(bossState) && !TextUtils.equals("300000", bossState)) {
                                notifyBossError();
                                XulLog.i(TAG, "boss error");
                                return 0;
                            }
                        }

                        // Only token, name, validity and refresh fields are changed; id, portrait,
                        // attr and fields added by profile queries stay as cached.
                        if (auth != null && result != null && user != null) {
                            String state = result.getChildNodeValue("state");
                            if ("300000".equals(state)) {
                                updateXulDataNodeValue(userinfo, "state", state);
                                String webToken = auth.getChildNodeValue("web_token");
                                // The user id comes from the cached node, not from the reply, so
                                // the request parameter keeps the id of the user already signed
                                // in.
                                String userId = userinfo.getChildNodeValue("id");
                                String name = user.getChildNodeValue("name");
                                updateXulDataNodeValue(userinfo, "web_token", webToken);
                                updateXulDataNodeValue(userinfo, "name", name);
                                updateXulDataNodeValue(userinfo, "valid_time", auth.getChildNodeValue("expires_in"));
                                updateXulDataNodeValue(userinfo, "valid_time_data", auth.getChildNodeValue("valid_time"));
                                String refreshTime = auth.getChildNodeValue("refresh_time");
                                XulLog.d(TAG, "n215_a_5  refresh_time = " + refreshTime + ",  userName = " + name);
                                updateXulDataNodeValue(userinfo, "refresh_interval_time", refreshTime);
                                ProviderCacheManager.saveUserInfo(userinfo, XulUtils.tryParseLong(userinfo.getChildNodeValue("valid_time")) * 1000);
                                // Interval = max(refresh_time, 300) * 1000; lastRefreshTimeStamp
                                // is stamped again after success so the next countdown starts from
                                // the reply.
                                tokenRefreshInterval = Math.max(XulUtils.tryParseInt(refreshTime), DEFAULT_REFRESH_TOKEN_INTERVAL) * 1000;
                                lastRefreshTimeStamp = XulUtils.timestamp();

                                OttApiRequestCompensator.addCommonData("nns_webtoken", webToken);
                                OttApiRequestCompensator.addCommonData("nns_user_id", userId);
                                TestProvider.notifyEvent(CommonMessage.EVENT_USER_CHANGED);
                                BigDataUtils.postEvent(null, CommonMessage.COLLECT_DATA, new Pair<String, String>("user_id", userId));
                                XulLog.i("dalnorix_startup", ">>>>>>>>>>>>>>> N215_A_5 finish(Success).");
                                return 0;
                            }
                        }
                    } catch (Exception e) {
                        XulLog.e(TAG, e);
                    }
                } while (false);
                // response.code is set to -1 after refreshTokenError has already cleared the user
                // and started its fallback.
                refreshTokenError();
                response.code = -1;
                return 0;
            }
        }));
    }

    /**
     * Sets the text of the first child with the given name, or appends a new child when none
     * exists, so repeated updates never create duplicates under that name.
     */
    private static void updateXulDataNodeValue(XulDataNode userinfo, String name, String value) {
        XulDataNode nodeByName = userinfo.getChildNode(name);
        if (nodeByName == null) {
            userinfo.appendChild(name, value);
        } else {
            nodeByName.setValue(value);
        }
    }

    /**
     * Removes the child found under name, if any, and appends value as given; the appended node
     * keeps its own name, which can differ from name.
     */
    private static void updateXulDataNode(XulDataNode userinfo, String name, XulDataNode value) {
        XulDataNode nodeByName = userinfo.getChildNode(name);
        if (nodeByName == null) {
            userinfo.appendChild(value);
        } else {
            userinfo.removeChild(nodeByName);
            userinfo.appendChild(value);
        }
    }

    /**
     * Adds profile details from n217_a_1 to the cached user node and saves it; it does nothing
     * when no user is cached, and a failed or empty reply leaves the cache unchanged.
     */
    public static void doQueryUserInfo() {
        final XulHttpTaskBarrier getUserInfoBarrier = new XulHttpTaskBarrier();
        final XulDataNode authInfo = ProviderCacheManager.loadUserInfo();
        // The cached node is loaded before the request and edited when the reply arrives, so
        // changes made to the cache in between are overwritten by the save below.
        if (authInfo == null) {
            return;
        }
        XulHttpStack.newTask("n217_a_1").get(getUserInfoBarrier.wrap(
                new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        if (response.data != null) {
                            try {
                                XulDataNode userInfo = XulDataNode.build(response.data);
                                if (userInfo != null) {
                                    XulDataNode user = userInfo.getChildNode("user");
                                    if (user != null) {
                                        // Fields missing from the reply are written with whatever
                                        // getChildNodeValue returns for them; only area_name is
                                        // forced to an empty string.
                                        updateXulDataNodeValue(authInfo, "money", user.getChildNodeValue("money"));
                                        updateXulDataNodeValue(authInfo, "qr_url", user.getChildNodeValue("qr_url"));
                                        updateXulDataNodeValue(authInfo, "boss_user_id", user.getChildNodeValue("boss_user_id"));
                                        updateXulDataNodeValue(authInfo, "currency_type", user.getChildNodeValue("currency_type"));
                                        updateXulDataNodeValue(authInfo, "telephone", user.getChildNodeValue("telephone"));
                                        updateXulDataNodeValue(authInfo, "name", user.getChildNodeValue("name"));
                                        String areaName = user.getChildNodeValue("area_name");
                                        updateXulDataNodeValue(authInfo, "area_name", TextUtils.isEmpty(areaName) ? "" : areaName);

                                        XulDataNode imageList = XulDataNode.obtainDataNode("image_list");
                                        imageList.appendChild(XulDataNode.obtainDataNode("image", user.getChildNodeValue("headimgurl")).setAttribute("type", "main"));
                                        updateXulDataNode(authInfo, "portrait", imageList);
                                        updateXulDataNodeValue(authInfo, "rank", user.getChildNodeValue("rank"));
                                        updateXulDataNodeValue(authInfo, "user_level", user.getChildNodeValue("user_level"));
                                        updateXulDataNodeValue(authInfo, "interactive_status", user.getChildNodeValue("interactive_status"));

                                        String fromPlatform = user.getChildNodeValue("from_platform");
                                        updateXulDataNodeValue(authInfo, "from_platform", fromPlatform);
                                        // Saved with the existing valid_time times 1000, so the
                                        // expiry stays based on the last authorization's
                                        // expires_in.
                                        ProviderCacheManager.saveUserInfo(authInfo, XulUtils.tryParseLong(authInfo.getChildNodeValue("valid_time")) * 1000);

                                        // Only under the HBGD_IPTV adaptation is from_platform
                                        // written to a system property.
                                        if (VersionAdaptation.match(VersionAdaptation.Adaptation.HBGD_IPTV)) {
                                            setPlatformToRom(fromPlatform);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return 0;
                    }
                }));
    }

    /**
     * Writes from_platform to persist.sys.launchtype; empty values are skipped and any exception
     * from the property call is caught and printed.
     */
    private static void setPlatformToRom(String fromPlatform) {
        XulLog.d(TAG, "fromPlatform:" + fromPlatform);
        if (!TextUtils.isEmpty(fromPlatform)) {
            try {
                SystemPropProxy.set(App.getAppContext(), "persist.sys.launchtype", fromPlatform);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Syncs the profile from n217_a_1 into the cached user node and answers with deliverUserState;
     * a BOSS error answers with the state at once, while failures report code 101300203 and post a
     * sticky EVENT_CLEAR_START_INFO.
     */
    public XulDataOperation getUserInfo(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                XulHttpStack.newTask("n217_a_1").get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        // A null body reports 101300203 but, unlike the later failure path, posts
                        // no EVENT_CLEAR_START_INFO.
                        if (response.data == null) {
                            XulLog.d(TAG, "response.data is null");
                            response.code = -1;
                            // Integer.valueOf("101300203") is the int 101300203, used as the
                            // clause error code.
                            clause.setError(Integer.valueOf("101300203"), "n217_a_1 failed");
                            ctx.deliverError(callback, clause);
                        } else {
                            try {
                                XulDataNode authInfo = ProviderCacheManager.loadUserInfo();
                                XulDataNode userInfo = XulDataNode.build(response.data);
                                do {
                                    // No cached user, or no parsed reply, breaks to the failure
                                    // path; a profile cannot be merged without a cached node to
                                    // merge into.
                                    if (authInfo == null || userInfo == null) break;
                                    XulDataNode resultNode = userInfo.getChildNode("result");
                                    if (resultNode != null) {
                                        String state = resultNode.getChildNodeValue("state");
                                        String bossState = resultNode.getChildNodeValue("boss_state");
                                        // 实时更新鉴权返回的如下值，以便鉴权结果的实时获取
                                        updateXulDataNodeValue(authInfo, "state", state);
                                        updateXulDataNodeValue(authInfo, "boss_state", bossState);
                                        // Same BOSS test as the token refresh: state not "300000",
                                        // boss_state non-empty and not "300000". The answer comes
                                        // from deliverUserState, which reads the cache rather than
                                        // this node.
                                        if (!TextUtils.equals("300000", state) && !TextUtils.isEmpty(bossState) && !TextUtils.equals("300000", bossState)) {
                                            deliverUserState(callback, ctx, clauseInfo);
                                            XulLog.d(TAG, "boss error");
                                            return 0;
                                        }
                                    }
                                    // A missing user child logs and breaks to the failure path,
                                    // which also sends the sticky EVENT_CLEAR_START_INFO.
                                    XulDataNode user = userInfo.getChildNode("user");
                                    if (user != null) {
                                        updateXulDataNodeValue(authInfo, "money", user.getChildNodeValue("money"));
                                        updateXulDataNodeValue(authInfo, "area_code", user.getChildNodeValue("area_code"));
                                        updateXulDataNodeValue(authInfo, "area_desc", user.getChildNodeValue("area_desc"));
                                        updateXulDataNodeValue(authInfo, "full_code", user.getChildNodeValue("full_code"));
                                        updateXulDataNodeValue(authInfo, "qr_url", user.getChildNodeValue("qr_url"));
                                        updateXulDataNodeValue(authInfo, "boss_user_id", user.getChildNodeValue("boss_user_id"));
                                        updateXulDataNodeValue(authInfo, "currency_type", user.getChildNodeValue("currency_type"));
                                        updateXulDataNodeValue(authInfo, "telephone", user.getChildNodeValue("telephone"));
                                        updateXulDataNodeValue(authInfo, "name", user.getChildNodeValue("name"));
                                        String areaName = user.getChildNodeValue("area_name");
                                        areaName = TextUtils.isEmpty(areaName) ? "" : areaName;
                                        updateXulDataNodeValue(authInfo, "area_name", areaName);
                                        XulDataNode imageList = XulDataNode.obtainDataNode("image_list");
                                        imageList.appendChild(XulDataNode.obtainDataNode("image", user.getChildNodeValue("headimgurl")).setAttribute("type", "main"));
                                        updateXulDataNode(authInfo, "portrait", imageList);
                                        updateXulDataNodeValue(authInfo, "rank", user.getChildNodeValue("rank"));
                                        updateXulDataNodeValue(authInfo, "address", user.getChildNodeValue("address"));
                                        updateXulDataNodeValue(authInfo, "identification_type", user.getChildNodeValue("identification_type"));
                                        updateXulDataNodeValue(authInfo, "identification_number", user.getChildNodeValue("identification_number"));
                                        updateXulDataNodeValue(authInfo, "user_level", user.getChildNodeValue("user_level"));
                                        updateXulDataNodeValue(authInfo, "interactive_status", user.getChildNodeValue("interactive_status"));
                                        String fromPlatform = user.getChildNodeValue("from_platform");
                                        updateXulDataNodeValue(authInfo, "from_platform", fromPlatform);
                                        // Saved with the existing valid_time times 1000, before
                                        // the integral block below edits the same node.
                                        ProviderCacheManager.saveUserInfo(authInfo, XulUtils.tryParseLong(authInfo.getChildNodeValue("valid_time")) * 1000);

                                        // user_integral is rebuilt from scratch: the old child is
                                        // removed, and only children named "i" are copied, each as
                                        // an item with a type attribute and integral,
                                        // history_integral and integral_level children.
                                        XulDataNode userIntegral = user.getChildNode("user_integral");
                                        if (userIntegral != null) {
                                            XulDataNode midUserIntegral = authInfo.getChildNode("user_integral");
                                            if (midUserIntegral != null) {
                                                authInfo.removeChild(midUserIntegral);
                                            }
                                            midUserIntegral = authInfo.appendChild("user_integral");

                                            for (XulDataNode item = userIntegral.getFirstChild(); item != null; item = item.getNext()) {
                                                String name = item.getName();
                                                if (TextUtils.equals(name, "i")) {
                                                    XulDataNode midItem = midUserIntegral.appendChild("item");
                                                    midItem.setAttribute("type", item.getChildNodeValue("nns_type"));
                                                    midItem.appendChild("integral", item.getChildNodeValue("nns_integral"));
                                                    midItem.appendChild("history_integral", item.getChildNodeValue("nns_history_integral"));
                                                    // integral_level is read from nns_integral_level
                                                    // inside nns_integral_level_info, with "" as the
                                                    // default; for example
                                                    // <i><nns_type>a</nns_type><nns_integral>50</nns_integral>…</i>
                                                    // becomes <item
                                                    // type="a"><integral>50</integral>…</item>.
                                                    midItem.appendChild("integral_level", item.getChildNodeValueExWithDefaultValue("", "nns_integral_level_info", "nns_integral_level"));
                                                }
                                            }
                                        }

                                        // The answer is built by deliverUserState from the cache,
                                        // so it carries the merged fields together with the online
                                        // or offline state.
                                        deliverUserState(callback, ctx, clauseInfo);

                                        if (VersionAdaptation.match(VersionAdaptation.Adaptation.HBGD_IPTV)) {
                                            setPlatformToRom(fromPlatform);
                                        }
                                        return 0;
                                    } else {
                                        XulLog.d(TAG, "user is null");
                                    }
                                } while (false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            response.code = -1;
                            clause.setError(Integer.valueOf("101300203"), "n217_a_1 failed");
                            ctx.deliverError(callback, clause);

                            // postSticky keeps this message for subscribers that register later,
                            // unlike the plain post used elsewhere in this provider.
                            XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_CLEAR_START_INFO).postSticky();
                        }
                        return 0;
                    }
                });
                return true;
            }

        };
        return dataOperation;
    }

    /**
     * Registers a user through n217_a_3 with reg type "2"; the password argument is sent exactly
     * as received and is not hashed here.
     */
    private XulDataOperation doRegisterUser(final String telPhone, final String verifyCode, final String encodedPsw, final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        XulDataOperation xulDataOperation = new XulDataOperation() {
            // The clause is captured once when the operation is built and reused by the response
            // handler.
            public XulDataService.Clause clause = clauseInfo.getClause();

            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                XulHttpStack.newTask("n217_a_3")
                        .addQuery("nns_user_telephone", telPhone)
                        .addQuery("nns_verify_code", verifyCode)
                        .addQuery("nns_user_password", encodedPsw)
                        .addQuery("nns_reg_type", "2")
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {

                                // A null body is reported as error -1 with an empty message; a
                                // body is always answered as a result, never as an error, once
                                // parsed.
                                if (response.data == null) {
                                    clause.setError(-1, "");
                                    ctx.deliverError(callback, clause);
                                } else {
                                    try {
                                        XulDataNode result = XulDataNode.build(response.data);
                                        result = result.getChildNode("result");
                                        // State "300000" gives code "0", any other state gives
                                        // "1", both with the server's reason as info; a missing
                                        // result child throws and is reported as error -1.
                                        if ("300000".equals(result.getChildNodeValue("state"))) {
                                            XulDataNode info = XulDataNode.obtainDataNode("result");
                                            info.appendChild("code", "0");
                                            info.appendChild("info", result.getChildNodeValue("reason"));
                                            ctx.deliverResult(callback, clause, info);
                                        } else {
                                            XulDataNode info = XulDataNode.obtainDataNode("result");
                                            info.appendChild("code", "1");
                                            info.appendChild("info", result.getChildNodeValue("reason"));
                                            ctx.deliverResult(callback, clause, info);
                                        }
                                    } catch (Exception e) {
                                        XulLog.e(TAG, e);
                                        clause.setError(-1, "");
                                        ctx.deliverError(callback, clause);
                                    }
                                }
                                return 0;
                            }
                        });
                return true;
            }
        };
        return xulDataOperation;
    }

    /**
     * Requests a verification SMS code for a phone number through n217_a_10, answering with code
     * "0" or "1" and the server's reason.
     */
    private XulDataOperation doGetTelPhoneVerifyCode(final String telPhone, final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        XulDataOperation xulDataOperation = new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                XulHttpStack.newTask("n217_a_10")
                        .addQuery("nns_user_telephone", telPhone)
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                // A null body reports error -1 with an empty message, while a
                                // parse failure reports the fixed text "发送验证码失败" instead.
                                if (response.data == null) {
                                    clause.setError(-1, "");
                                    ctx.deliverError(callback, clause);
                                } else {
                                    try {
                                        XulDataNode result = XulDataNode.build(response.data);
                                        result = result.getChildNode("result");
                                        // Same mapping as registration: "300000" gives "0",
                                        // anything else "1", so a rejected phone number still
                                        // arrives as a normal result.
                                        if ("300000".equals(result.getChildNodeValue("state"))) {
                                            XulDataNode info = XulDataNode.obtainDataNode("result");
                                            info.appendChild("code", "0");
                                            info.appendChild("info", result.getChildNodeValue("reason"));
                                            ctx.deliverResult(callback, clause, info);
                                        } else {
                                            XulDataNode info = XulDataNode.obtainDataNode("result");
                                            info.appendChild("code", "1");
                                            info.appendChild("info", result.getChildNodeValue("reason"));
                                            ctx.deliverResult(callback, clause, info);
                                        }
                                    } catch (Exception e) {
                                        XulLog.e(TAG, e);
                                        clause.setError(-1, "发送验证码失败");
                                        ctx.deliverError(callback, clause);
                                    }
                                }
                                return 0;
                            }
                        });
                return true;
            }
        };
        return xulDataOperation;
    }

    /**
     * Resets a password through n217_a_9 with reset type "2", the verification code, the new
     * password and the phone number taken from clause data items.
     */
    private XulDataOperation resetUserPsw(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {

        XulDataOperation xulDataOperation = new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                // Data items are read inside exec, so the values at execution time are sent; the
                // password is passed through without hashing.
                final String userId = clauseInfo.getDataItemString(DK_CELL_PHONE);
                final String code = clauseInfo.getDataItemString(DK_VERIFY_CODE);
                final String psw = clauseInfo.getDataItemString(DK_USER_PASS);
                // The reply is mapped like registration: "300000" gives code "0", other states
                // code "1", and a parse failure reports "重置密码失败".
                XulHttpStack.newTask("n217_a_9")
                        .addQuery("nns_code", code)
                        .addQuery("nns_user_password", psw)
                        .addQuery("nns_user_telephone", userId)
                        .addQuery("nns_reset_type", "2")
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {

                                if (response.data == null) {
                                    clause.setError(-1, "");
                                    ctx.deliverError(callback, clause);
                                } else {
                                    try {
                                        XulDataNode result = XulDataNode.build(response.data);
                                        result = result.getChildNode("result");
                                        if ("300000".equals(result.getChildNodeValue("state"))) {
                                            XulDataNode info = XulDataNode.obtainDataNode("result");
                                            info.appendChild("code", "0");
                                            info.appendChild("info", result.getChildNodeValue("reason"));
                                            ctx.deliverResult(callback, clause, info);
                                        } else {
                                            XulDataNode info = XulDataNode.obtainDataNode("result");
                                            info.appendChild("code", "1");
                                            info.appendChild("info", result.getChildNodeValue("reason"));
                                            ctx.deliverResult(callback, clause, info);
                                        }
                                    } catch (Exception e) {
                                        XulLog.e(TAG, e);
                                        clause.setError(-1, "重置密码失败");
                                        ctx.deliverError(callback, clause);
                                    }
                                }
                                return 0;
                            }
                        });
                return true;
            }
        };
        return xulDataOperation;
    }

    /**
     * Returns id, name and web_token of the cached user in that constructor order; with no cached
     * user all three are empty strings, so callers never receive null.
     */
    public static final DataModelUtils.UserInfo getUserInfo() {
        XulDataNode userInfo = ProviderCacheManager.loadUserInfo();
        DataModelUtils.UserInfo ret;
        if (userInfo == null) {
            ret = new DataModelUtils.UserInfo("", "", "");
        } else {
            String name = userInfo.getChildNodeValue("name");
            String id = userInfo.getChildNodeValue("id");
            String token = userInfo.getChildNodeValue("web_token");
            ret = new DataModelUtils.UserInfo(id, name, token);
        }
        return ret;
    }
}
