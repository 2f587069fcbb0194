/*
 * Maps a pair of AAA status codes, a state and a subState, to a text for display. The static list
 * is filled once when the class loads. getErrorInfo builds a probe StateInfo from the caller's
 * codes, and getStateInfo scans the list in insertion order, returning the first entry that the
 * wildcard-aware StateInfo.equals accepts. getNoticeInfo then prefers the entry's noticeInfo and
 * falls back to its reason. The list is public and mutable, so anything added later is searched
 * after the built-in entries.
 */
package com.dalnorix.aaa.app.utils;

import java.util.ArrayList;
import java.util.Iterator;

public class SCAAAStateMaps {
    /**
     * Order matters because the first match wins: an entry with a wildcard code that sits earlier
     * shadows any later entry it also matches.
     */
    public static ArrayList<StateInfo> stateInfos = new ArrayList<>();

    static {
        // The "*" subState lets any subState under state 300000 resolve here; for example
        // ("300000", "123") returns this reason, because noticeInfo is empty.
        stateInfos.add(new StateInfo("300000", "*", "登陆成功", ""));
        stateInfos.add(new StateInfo("300100", "300101", "修改密码导致TOKEN过期", ""));
        stateInfos.add(new StateInfo("300100", "300102", "TOKEN过期", ""));
        stateInfos.add(new StateInfo("300100", "300103", "其它设备登陆导致TOKEN过期", ""));
        stateInfos.add(new StateInfo("300100", "300104", "TOKEN错误", ""));
        stateInfos.add(new StateInfo("300100", "300105", "TOKEN不存在", ""));
        stateInfos.add(new StateInfo("300100", "300107", "TOKEN触发更新时间", ""));
        stateInfos.add(new StateInfo("300200", "300201", "用户未找到", ""));
        stateInfos.add(new StateInfo("300200", "300202", "用户被禁用", ""));
        stateInfos.add(new StateInfo("300200", "300203", "用户密码错误", ""));
        stateInfos.add(new StateInfo("300200", "300204", "用户被锁定", ""));
        // Only the 3003xx device entries carry a noticeInfo, so for these codes getErrorInfo
        // returns that shared notice instead of the per-code reason.
        stateInfos.add(new StateInfo("300300", "300301", "设备未找到", "设备认证异常，请联系当地运营商。"));
        stateInfos.add(new StateInfo("300300", "300302", "设备被禁用", "设备认证异常，请联系当地运营商。"));
        stateInfos.add(new StateInfo("300300", "300303", "设备MAC错误", "设备认证异常，请联系当地运营商。"));
        stateInfos.add(new StateInfo("300300", "300304", "设备绑定用户错误", "设备认证异常，请联系当地运营商。"));
        stateInfos.add(new StateInfo("300300", "300305", "设备被锁定", "设备认证异常，请联系当地运营商。"));
        stateInfos.add(new StateInfo("300400", "300401", "IP被封", ""));
        stateInfos.add(new StateInfo("300400", "300402", "设备ID被封", ""));
        stateInfos.add(new StateInfo("300400", "300403", "设备MAC被封", ""));
        stateInfos.add(new StateInfo("300400", "300404", "用户被封", ""));
        stateInfos.add(new StateInfo("300500", "300501", "系统错误", ""));
        stateInfos.add(new StateInfo("300500", "300502", "参数不能为空", ""));
        stateInfos.add(new StateInfo("300500", "300503", "版本号不存在", ""));
        stateInfos.add(new StateInfo("300500", "300504", "互踢规则验证失败", ""));
        stateInfos.add(new StateInfo("300500", "300505", "token规则不存在", ""));
        stateInfos.add(new StateInfo("300500", "300506", "auth规则不存在", ""));
        stateInfos.add(new StateInfo("300600", "300601", "影片不存在", ""));
        stateInfos.add(new StateInfo("300600", "300602", "影片未上线", ""));
        stateInfos.add(new StateInfo("300600", "300603", "影片未审核", ""));
        stateInfos.add(new StateInfo("300700", "300701", "用户有效产品为空", ""));
        stateInfos.add(new StateInfo("300700", "300702", "产品包不存在", ""));
        stateInfos.add(new StateInfo("300700", "300703", "业务产品包不包含该电影产品包", ""));
        stateInfos.add(new StateInfo("300700", "300704", "业务号没有绑定产品包", ""));
        stateInfos.add(new StateInfo("300700", "300705", "用户没有购买此产品包", ""));
        // From here on the state is "*", so entries match on subState alone: ("999999", "300801")
        // and ("300700", "300801") both resolve here, since no earlier concrete entry has subState
        // 300801.
        stateInfos.add(new StateInfo("*", "300801", "充值卡不存在", ""));
        stateInfos.add(new StateInfo("*", "300802", "充值卡SN错误", ""));
        stateInfos.add(new StateInfo("*", "300803", "充值卡状态无法使用", ""));
        stateInfos.add(new StateInfo("*", "300804", "充值卡不再有效试用期内", ""));
        stateInfos.add(new StateInfo("*", "300805", "充值卡未绑定产品包", ""));
        stateInfos.add(new StateInfo("*", "300806", "充值卡使用次数已达到上线", ""));
        stateInfos.add(new StateInfo("*", "300807", "充值卡产品包授权失败", ""));
        stateInfos.add(new StateInfo("*", "300808", "充值卡充值成功", ""));
        stateInfos.add(new StateInfo("*", "300809", "用户没有充值卡使用记录", ""));
        stateInfos.add(new StateInfo("*", "300810", "充值卡已锁定（冻结）", ""));
        stateInfos.add(new StateInfo("*", "300811", "充值卡已使用", ""));
        stateInfos.add(new StateInfo("*", "300901", "充值卡没有批次记录", ""));
        stateInfos.add(new StateInfo("*", "300902", "充值卡没有类型记录", ""));
        stateInfos.add(new StateInfo("*", "300903", "微信登录参数错误", ""));
        stateInfos.add(new StateInfo("*", "300904", "不支持的注册类型", ""));
        stateInfos.add(new StateInfo("*", "300905", "微信服务器错误", ""));
        stateInfos.add(new StateInfo("*", "300906", "新增AAA用户失败", ""));
        stateInfos.add(new StateInfo("*", "300907", "新增微信用户失败", ""));
        stateInfos.add(new StateInfo("*", "300908", "修改微信用户失败", ""));
    }

    /**
     * Returns "" at once when either code is null or empty, which keeps nulls out of equals.
     * Otherwise, an unmatched pair or an entry whose texts are both empty yields the fixed
     * unknown-info text instead of "".
     */
    public static String getErrorInfo(String state, String subState) {
        if (TextUtils.isEmpty(state) || TextUtils.isEmpty(subState))
            return "";
        String errInfo;
        StateInfo stateInfo = getStateInfo(state, subState);
        errInfo = getNoticeInfo(stateInfo);
        if (TextUtils.isEmpty(errInfo)) {
            errInfo = "未知信息！";
        }
        return errInfo;
    }

    /**
     * A null entry gives "", which getErrorInfo replaces with the fallback text; an entry with an
     * empty noticeInfo yields its reason.
     */
    private static String getNoticeInfo(StateInfo stateInfo) {
        return stateInfo == null ? "" : TextUtils.isEmpty(stateInfo.noticeInfo) ? stateInfo.reason : stateInfo.noticeInfo;
    }

    /**
     * Builds a probe with empty texts, since equals compares only the codes, then scans the whole
     * list linearly; null means nothing matched.
     */
    private static StateInfo getStateInfo(String state, String subState) {
        StateInfo tmp = new StateInfo(state, subState, "", "");
        Iterator<StateInfo> iterator = stateInfos.iterator();
        while (iterator.hasNext()) {
            StateInfo info = iterator.next();
            if (info.equals(tmp)) {
                return info;
            }
        }
        return null;
    }

    /**
     * One table row: the two codes used for matching, a reason, and an optional notice that is
     * shown in place of the reason when non-empty.
     */
    public static class StateInfo {
        public String state;
        public String subState;
        public String reason;
        public String noticeInfo;

        public StateInfo(String state, String subState, String reason, String noticeInfo) {

            this.state = state;
            this.subState = subState;
            this.reason = reason;
            this.noticeInfo = noticeInfo;
        }

        // "*" acts as a wildcard: a wildcard state matches on subState only,
        // a wildcard subState matches on state only.
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StateInfo stateInfo = (StateInfo) o;
            // With both states concrete: if both subStates are also concrete, both codes must be
            // equal; if either subState is "*", only the states are compared, so ("300000","*")
            // equals ("300000","300109").
            if (!"*".equals(this.state) && !"*".equals(stateInfo.state)) {
                if (!"*".equals(this.subState) && !"*".equals(stateInfo.subState)) {
                    if (!state.equals(stateInfo.state)) return false;
                    return subState.equals(stateInfo.subState);
                } else if (!state.equals(stateInfo.state)) return false;
                else return true;
            } else if (!subState.equals(stateInfo.subState)) return false;
            // Reached only when a state is "*" and the subStates are equal as text. On this path
            // "*" in a subState is literal, so ("*","300801") does not equal ("300000","*").
            return true;
        }

        @Override
        public String toString() {
            return "StateInfo{" +
                    "state='" + state + '\'' +
                    ", subState='" + subState + '\'' +
                    ", reason='" + reason + '\'' +
                    ", noticeInfo='" + noticeInfo + '\'' +
                    '}';
        }
    }

    /**
     * Null-or-empty check for the lookup; a string of spaces counts as non-empty.
     */
    public static class TextUtils {
        public static boolean isEmpty(String str) {
            return str == null || "".equals(str);
        }

    }
}
