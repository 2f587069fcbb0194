/*
 * Assembles the fields of a PullInfo record for the logging SDK with a fluent builder. newInstance
 * refreshes the logger's user parameters, then presets the network type and request domain, and
 * build passes every field positionally to the PullInfo constructor.
 */
package com.dalnorix.aaa.app.logger;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.config.AppVersion;
import com.dalnorix.aaa.app.utils.NetTools;
import com.dalnorix.tianwei.sdk.bo.PullInfo;

public class PullInfoBuilder {
    private String errCode;// 错误码
    private String errDetail;// 错误码描述
    private String netType;// 网络类型 ：0-未知网络(失败),1-WIFI,2-2G,3-3G,4-4G,5-有线
    private String reqDomain;// 请求api域名
    private String reqHttpCode;// 请求Http错误码
    private String playType;// 播放类型
    private String liveId;// 频道ID
    private String liveName;// 节目名称
    private String videoId;// 内容的唯一ID
    private String indexId;// 片源id
    private String playHist;
    private String apiName;

    /**
     * Every field starts as an empty string, so fields that are never set reach PullInfo as ""
     * rather than null; setters can still store null.
     */
    public PullInfoBuilder() {
        errCode = "";
        errDetail = "";
        netType = "";
        reqDomain = "";
        reqHttpCode = "";
        playType = "";
        liveId = "";
        liveName = "";
        videoId = "";
        indexId = "";
        playHist = "";
        apiName = "";
    }

    /**
     * Calling this refreshes the user id and name in the logger as a side effect, so each record
     * carries the current user.
     */
    public static PullInfoBuilder newInstance() {
        LoggerHelper.getInstance().initUserInfo();
        // netType and reqDomain are preset here; callers can still overwrite them through the
        // setters.
        return new PullInfoBuilder().setNetType(buildNetType()).setReqDomain(AppVersion.getN1AUrl());
    }

    /**
     * Builds "<code>:<state value>", where the code follows the mapping on the netType field and
     * any unlisted state gives "0"; for example WIFI gives "1:" followed by state.getValue().
     */
    private static String buildNetType() {
        NetTools.NetState state = NetTools.getNetState(App.getAppContext());
        String netType;
        switch (state) {
            case WIFI:
                netType = "1";
                break;
            case MOBILE_2G:
                netType = "2";
                break;
            case MOBILE_3G:
                netType = "3";
                break;
                case MOBILE_4G:
                    netType = "4";
                    break;
                case NET:
                    netType = "5";
                    break;
            default:
                netType = "0";
                break;
        }
        netType += ":" + state.getValue();
        return netType;
    }

    public PullInfo build() {
        // The arguments are positional, so reordering them changes which PullInfo field receives
        // which value.
        return new PullInfo(errCode, errDetail, netType, reqDomain, reqHttpCode, playType, liveId, liveName, videoId, indexId, playHist, apiName);
    }

    public PullInfoBuilder setErrCode(String errCode) {
        this.errCode = errCode;
        return this;
    }

    public PullInfoBuilder setNetType(String netType) {
        this.netType = netType;
        return this;
    }

    public PullInfoBuilder setReqDomain(String reqDomain) {
        this.reqDomain = reqDomain;
        return this;
    }

    /**
     * Converts the number to text, for example 404 becomes "404".
     */
    public PullInfoBuilder setReqHttpCode(int reqHttpCode) {
        this.reqHttpCode = String.valueOf(reqHttpCode);
        return this;
    }

    public PullInfoBuilder setReqHttpCode(String reqHttpCode) {
        this.reqHttpCode = reqHttpCode;
        return this;
    }

    public PullInfoBuilder setErrDetail(String errDetail) {
        this.errDetail = errDetail;
        return this;
    }

    public PullInfoBuilder setPlayType(String playType) {
        this.playType = playType;
        return this;
    }

    public PullInfoBuilder setLiveId(String liveId) {
        this.liveId = liveId;
        return this;
    }

    public PullInfoBuilder setLiveName(String liveName) {
        this.liveName = liveName;
        return this;
    }

    public PullInfoBuilder setVideoId(String videoId) {
        this.videoId = videoId;
        return this;
    }

    public PullInfoBuilder setIndexId(String indexId) {
        this.indexId = indexId;
        return this;
    }

    public PullInfoBuilder setPlayHist(String playHist) {
        this.playHist = playHist;
        return this;
    }

    public PullInfoBuilder setApiName(String apiName) {
        this.apiName = apiName;
        return this;
    }
}
