/*
 * Upload record for a failed request or playback, adding network, request, programme and API
 * fields to the base fields.
 */
package com.dalnorix.tianwei.sdk.bo;

import java.io.Serializable;

/**
 * 上报实体类实现类
 */
public class PullInfo extends BaseInfo implements Serializable
{
	private String nettype = "";
	private String req_domain = "";
	private String req_httpcode = "";
	/**
	 * This errdetail hides BaseInfo's private one; the constructor passes the same value to both,
	 * so both copies get serialized.
	 */
	private String errdetail = "";
	private String playtype = "";
	private String liveid = "";
	private String livename = "";
	private String video_id = "";
	private String index_id = "";
	private String playhist = "";
	private String apiname = "";

	public PullInfo(String errcode, String errdetail, String nettype, String req_domain, String req_httpcode, String playtype, String liveid, String livename, String video_id, String index_id, String playhist, String apiname) {
		super(errcode, errdetail);
		this.nettype = nettype;
		this.req_domain = req_domain;
		this.req_httpcode = req_httpcode;
		this.errdetail = errdetail;
		this.playtype = playtype;
		this.liveid = liveid;
		this.livename = livename;
		this.video_id = video_id;
		this.index_id = index_id;
		this.playhist = playhist;
		this.apiname = apiname;
	}
}
