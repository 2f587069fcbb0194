/*
 * Sends collected beans over HTTP. initData picks connection and read timeouts by client type.
 * postObject turns a bean's list into text with a parser and posts it to the URL mapped to the
 * bean's class. If there is no parser, no URL or a network error, the bean goes to the retry
 * manager when it asks for caching, and retry asks that same manager to resend. One lazily built
 * instance is shared through getInstance.
 */
package com.dalnorix.data.acquisition.manager2.upload;

import android.content.Context;
import android.text.TextUtils;

import com.dalnorix.data.acquisition.STCBigDataConfig;
import com.dalnorix.data.acquisition.beanExternal.IInitData;
import com.dalnorix.data.acquisition.beanExternal.type.ClientType;
import com.dalnorix.data.acquisition.data2.parser.IDataParser;
import com.dalnorix.data.acquisition.dispather.Dispatcher;
import com.dalnorix.data.acquisition.manager2.IRetryManager;
import com.dalnorix.data.acquisition.net.HttpUrlConUtils;
import com.dalnorix.data.acquisition.net.result.SimpleCallBack;
import com.dalnorix.data.acquisition.retry.RequestCacheBean;
import com.dalnorix.data.acquisition.retry.RequestData;
import com.dalnorix.data.acquisition.retry.RetryManager;
import com.dalnorix.data.acquisition.utils.Log;
import com.dalnorix.data.acquisition.utils.Tools;
import com.dalnorix.data.acquisition.utils.UrlMap;

import java.util.List;

/**
 * implementation of sender
 */
@Deprecated
public class STCBigDataUploadManager implements IUpload {

    /**
     * Volatile so that the double-checked lock in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile STCBigDataUploadManager uploadManager;

    /**
     * May start null; postObject fills it lazily from the Dispatcher.
     */
    IDataParser mParser = null;

    IRetryManager retryManager;

    public STCBigDataUploadManager(IDataParser parser) {
        mParser = parser;
        retryManager = RetryManager.getInstance();
    }

    /**
     * The parser is used only by the call that creates the instance; later calls return the
     * existing one and ignore their argument.
     */
    public static STCBigDataUploadManager getInstance(IDataParser parser) {
        if (uploadManager == null) {
            synchronized (STCBigDataUploadManager.class) {
                if (uploadManager == null) {
                    uploadManager = new STCBigDataUploadManager(parser);
                }
            }
        }
        return uploadManager;
    }

    /**
     * 初始化一些参数, 用于确定http 连接的timeout和读取timeout, 按客户端类型选择默认值
     *
     * @param context 上下文
     */
    public void initData(IInitData data, Context context) {
        ClientType type = data.getClientType();
        // Falls back to detecting the type from the context when the init data leaves it unset.
        if (type == null) {
            type = Tools.getClientType(context);
        }
        int timeoutInterval, readTimeoutInterval;

        // Any type other than STB, including whatever the fallback detects, gets the OTHER
        // defaults for both timeouts.
        if (type == ClientType.STB) {
            timeoutInterval = STCBigDataConfig.DEFAULT_CONNECT_TIMEOUT_STB;
        } else {
            timeoutInterval = STCBigDataConfig.DEFAULT_CONNECT_TIMEOUT_OTHER;
        }

        if (type == ClientType.STB) {
            readTimeoutInterval = STCBigDataConfig.DEFAULT_READ_TIMEOUT_STB;
        } else {
            readTimeoutInterval = STCBigDataConfig.DEFAULT_READ_TIMEOUT_OTHER;
        }

        // The values are stored in the shared STCBigDataConfig rather than on this instance.
        STCBigDataConfig.setTimeOutInterval(timeoutInterval);
        STCBigDataConfig.setReadTimeOutInterval(readTimeoutInterval);
    }

    /**
     * 处理数据
     * <p/>
     * 此处根据UploadBean 中的类, 去寻找对应的url并发送报文; 没有解析器或没有url时, 按需缓存报文以便重试
     *
     * @param uploadBean
     */
    public void postObject(final UploadBean uploadBean) {

        // A null list is rejected here because both the parser and the cache entry need it.
        if (uploadBean == null || uploadBean.getList() == null) {
            Log.e("-REQUEST ", "error,data is empty.");
            return;
        }

        if (mParser == null) {
            mParser = Dispatcher.getInstance().getDataParser();
        }
        // This is the second check, after the Dispatcher fallback, so the bean is cached only when
        // neither source has a parser.
        if (mParser == null) {//解析器为 null 就只能把消息缓存起来
            if (uploadBean.isNeedCache())
                retryManager.addErrorLog(new RequestCacheBean(uploadBean.getCls(), uploadBean.getList()));
            Log.e("-REQUEST ", "please import Gson or FastJson");
            return;
        }
        // getCls must be non-null here, since its name is the key for the URL lookup.
        String clsName = uploadBean.getCls().getName();
        // A missing URL is handled like a missing parser: the bean is cached if it asks for that,
        // instead of being dropped.
        if (TextUtils.isEmpty(UrlMap.getUrl(clsName))) {
            if (uploadBean.isNeedCache())
                retryManager.addErrorLog(new RequestCacheBean(uploadBean.getCls(), uploadBean.getList()));
            Log.e("-REQUEST ", "please set report url");
            return;
        }

        // Each bean becomes one request whose body is the whole list as produced by the parser;
        // the URL is looked up again by the same class name.
        HttpUrlConUtils.getInstance().postString()
                .url(UrlMap.getUrl(clsName))
                .content(mParser.parse(uploadBean.getList()))
                .build()
                .execute(new SimpleCallBack() {

                    @Override
                    public void onError(Exception e) {
                        // Only the error path touches the cache; onResponse ignores the body, so
                        // nothing is cached once a response arrives.
                        if (uploadBean.isNeedCache()) {
                            retryManager.addErrorLog(new RequestCacheBean(uploadBean.getCls(), uploadBean.getList()));
                        }
                        Log.e("-RESPONSE", "send " + uploadBean.getCls().getSimpleName() + " exception:" + e.getClass().getName() + "--" + e.getLocalizedMessage());
                    }

                    @Override
                    public void onResponse(String response) {

                    }


                });

    }

    @Override
    public void postObject(List<RequestData> object, SimpleCallBack callBack) {
        try {
            throw new Exception("postObject is not impleted");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void retry() {
        // Resending is handed entirely to the shared RetryManager instance set up in the
        // constructor.
        retryManager.reSendErrorRequest();
    }
}
