/*
 * Answers selected OTT API calls with a local response. When the API's definition name is in
 * fakeDataApi, doRequest posts a 200 response whose data is the bundled asset api/<apiId>.xml and
 * ends the filter chain with -1. Every other request passes on with 0.
 */
package com.dalnorix.aaa.app.ottapi;

import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.http.XulHttpFilter;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;

import java.util.HashSet;

public class OttFakeData extends XulHttpFilter {
    private static HashSet<String> fakeDataApi = new HashSet<>();

    @Override
    public String name() {
        return "OTT Fake Data";
    }

    @Override
    public int doRequest(XulHttpStack.XulHttpCtx ctx, XulHttpRequest request) {
        String apiId = ctx.getInitialRequest().path;
        OttApiMap.ApiDefinition apiDef = OttApiMap.getApiDefinition(apiId);
        // Membership is tested by the definition's name, but the asset file is chosen by the raw
        // API id.
        if (apiDef != null && fakeDataApi.contains(apiDef.name)) {
            XulHttpResponse response = new XulHttpResponse();
            response.code = 200;
            response.data = XulApplication.getAppInstance().xulGetAssets("api/" + apiId + ".xml");

            ctx.postResponse(response);

            // stop the filter chain, the fake response has been posted
            return -1;
        }

        return 0;
    }

    @Override
    public int handleResponse(XulHttpStack.XulHttpCtx ctx, XulHttpResponse response) {
        return super.handleResponse(ctx, response);
    }
}
