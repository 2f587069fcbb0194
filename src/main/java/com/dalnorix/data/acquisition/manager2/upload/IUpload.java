/*
 * Contract for upload managers: one-time setup from init data and a context, posting either a
 * single bean or a list of cached requests with a callback, and resending failed requests.
 */
package com.dalnorix.data.acquisition.manager2.upload;

import android.content.Context;

import com.dalnorix.data.acquisition.beanExternal.IInitData;
import com.dalnorix.data.acquisition.net.result.SimpleCallBack;
import com.dalnorix.data.acquisition.retry.RequestData;

import java.util.List;

public interface IUpload {
    public void initData(IInitData data, Context context);

    public void postObject(UploadBean object);

    public void postObject(List<RequestData> object, SimpleCallBack callBack);

    public void retry();
}
