/*
 * Posts cached request data as a single HTTP call and listens for notices. In batch strategy, or
 * when the first item has no URL, the contents of all items are merged into one JSON array; with
 * encryption on, the URL then gets a signature built from the first item. Otherwise only the first
 * item's URL and content are sent. Results reach the caller's callback through
 * HttpUrlConUtils.request. Its lazily created instance is kept apart from the parent's.
 */
package com.dalnorix.data.acquisition.manager2.upload;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalnorix.data.acquisition.STCBigDataConfig;
import com.dalnorix.data.acquisition.beanExternal.type.Strategy;
import com.dalnorix.data.acquisition.beanInternal.Batch_SDKPrivate;
import com.dalnorix.data.acquisition.data2.parser.IDataParser;
import com.dalnorix.data.acquisition.manager2.encrypt.DefaultEncrypter;
import com.dalnorix.data.acquisition.manager2.encrypt.IEncrypt;
import com.dalnorix.data.acquisition.manager2.notice.INoticeListener;
import com.dalnorix.data.acquisition.manager2.notice.NoticeManager;
import com.dalnorix.data.acquisition.net.HttpUrlConUtils;
import com.dalnorix.data.acquisition.net.request.HttpUrlCall;
import com.dalnorix.data.acquisition.net.result.SimpleCallBack;
import com.dalnorix.data.acquisition.retry.RequestData;
import com.dalnorix.data.acquisition.utils.MethodMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class STCBigDataUploadManager2 extends STCBigDataUploadManager implements INoticeListener {

    /**
     * This is a separate static field from the parent's, so the two getInstance methods each
     * create their own object.
     */
    private static volatile STCBigDataUploadManager2 uploadManagerWithBatch;
    private IEncrypt encrypter = new DefaultEncrypter();

    public STCBigDataUploadManager2(IDataParser parser) {
        super(parser);
        // Registering in the constructor means every instance, the singleton included, receives
        // update calls from NoticeManager.
        NoticeManager.getInstance().regist(this);
    }

    public static STCBigDataUploadManager2 getInstance(IDataParser parser) {
        if (uploadManagerWithBatch == null) {
            synchronized (STCBigDataUploadManager2.class) {
                if (uploadManagerWithBatch == null) {
                    uploadManagerWithBatch = new STCBigDataUploadManager2(parser);
                }
            }
        }
        return uploadManagerWithBatch;
    }

    @Override
    public void postObject(UploadBean uploadBean) {
        try {
            throw new Exception("not impleted");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void postObject(List<RequestData> object, SimpleCallBack callBack) {
        // Null or empty input is reported through the callback instead of returning silently, so
        // the callback must not be null.
        if (object == null || object.size() <= 0) {
            callBack.onError(new Exception("data is empty"));
            return;
        }

        boolean isBatch = STCBigDataConfig.getStrategy() == Strategy.BATCH;
        String url = object.get(0).getUrl();
        String content = object.get(0).getContent();
        // Outside batch mode, when the first item has a URL, the items after the first are not
        // sent.
        if (isBatch || TextUtils.isEmpty(url)) {
            StringBuffer sb = new StringBuffer("[");
            for (int i = 0; i < object.size(); i++) {
                String c = object.get(i).getContent();
                if (!TextUtils.isEmpty(c)) {
                    // Each item gives up its outer brackets so that its elements join one array;
                    // for example, [a,b] and [c] become [a,b,c].
                    c = c.replace("[", "").replace("]", "");
                    sb.append(c);
                    // A comma follows each non-empty item except the one at the last index.
                    if (i != object.size() - 1) {
                        sb.append(",");
                    }
                }
            }
            sb.append("]");
            content = sb.toString();
            if (STCBigDataConfig.isEncrypt()) {
                // The signature is built from the first item's content only; the merged content
                // plays no part in it.
                url = getBatchEncryptURL(url, object.get(0));//加密api在batch与send 表现不一样
            }
        }

        // An empty URL reaches this check only when the first item had none and encryption is off,
        // because the signed form always has text.
        if (TextUtils.isEmpty(url)) {
            callBack.onError(new Exception("please set report url"));
            return;
        }
        HttpUrlCall httpUrlCall = HttpUrlConUtils.getInstance()
                .postString()
                .url(url)
                .content(content)
                .build();
        HttpUrlConUtils.request(httpUrlCall, callBack);
    }

    /**
     * Collects the signing parameters: the batch method name, the first item's content length as
     * echostr (or "0" when the content is null), and the identity fields of the first object in
     * its JSON array. A parse failure is only printed, so signing goes ahead with whatever fields
     * were already set.
     */
    private String getBatchEncryptURL(String url, RequestData bean) {
        Map<String, String> encryptBean = new HashMap<>();
        encryptBean.put("method", MethodMap.getMethod(Batch_SDKPrivate.class));
        encryptBean.put("echostr", bean.getContent() == null ? "0" : String.valueOf(bean.getContent().length()));

        try {
            JSONArray array = JSON.parseArray(bean.getContent());
            if (array != null) {
                JSONObject obj = array.getJSONObject(0);
                encryptBean.put("device_id", obj.getString("device_id"));
                encryptBean.put("user_id", bean == null ? "" : obj.getString("user_id"));
                encryptBean.put("sp_id", bean == null ? "" : obj.getString("sp_id"));
                encryptBean.put("platform_id", bean == null ? "" : obj.getString("platform_id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String sign = encrypter.encrypt(encryptBean);
        // Result has the form url?signature=<sign>&timestamp=.
        sign = url + "?signature=" + sign + "&timestamp=";
        return sign;
    }

    @Override
    public void retry() {

    }

    @Override
    public void update(int event, Object object) {
        // Only event 1 is handled; every other event is ignored.
        switch (event) {
            case 1:
                exit();
                break;
        }
    }


    public void exit() {

    }

}
