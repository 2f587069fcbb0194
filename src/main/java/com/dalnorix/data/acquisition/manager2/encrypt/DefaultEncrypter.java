/*
 * Produces a request signature in two hashing stages and wraps it as a URL query fragment.
 * getEncryptURL fills a key map from the batch method name, the payload length and the user, SP
 * and platform ids of a BaseBean_SDKPrivate, then hands it to any IEncrypt; DefaultEncrypter is
 * one such implementation.
 */
package com.dalnorix.data.acquisition.manager2.encrypt;

import com.dalnorix.data.acquisition.beanInternal.BaseBean_SDKPrivate;
import com.dalnorix.data.acquisition.beanInternal.Batch_SDKPrivate;
import com.dalnorix.data.acquisition.utils.MethodMap;
import com.dalnorix.data.acquisition.utils.Tools;

import java.util.HashMap;
import java.util.Map;

public class DefaultEncrypter implements IEncrypt {
    @Override
    public String encrypt(Map<String, String> keys) {
        String method = keys.get("method");
        String device_id = keys.get("device_id");
        String echostr = keys.get("echostr");
        String user_id = keys.get("user_id");
        String sp_id = keys.get("sp_id");
        String platform_id = keys.get("platform_id");

        StringBuilder dataBuilder = new StringBuilder();
        dataBuilder.append("user_id=").append(user_id)
                .append("&device_id=").append(device_id)
                .append("&sp_id=").append(sp_id)
                .append("&platform_id=").append(platform_id);

        // The first stage hashes the identity string, e.g.
        // user_id=u1&device_id=&sp_id=&platform_id=; a key missing from the map is appended as the
        // text null.
        String data = Tools.md5(dataBuilder.toString());

        StringBuilder strBuilder = new StringBuilder();
        strBuilder
                .append("data=").append(data)
                .append("&device_id=").append(device_id)
                .append("&echostr=").append(echostr)
                .append("&method=").append(method);
        String signature = Tools.sha1(strBuilder.toString());
        return signature;
    }

    public static String getEncryptURL(IEncrypt encrypter,String str, BaseBean_SDKPrivate baseBean) {
        String result ="";
        if (encrypter != null) {
            //签名
            Map<String, String> map = new HashMap<>();
            map.put("method", MethodMap.getMethod(Batch_SDKPrivate.class));
            map.put("device_id", "");
            // echostr is the payload length, not its content: a five-character str gives 5, and a
            // null str gives 0.
            map.put("echostr", str == null ? "0" : String.valueOf(str.length()));
            map.put("user_id", baseBean==null?"":baseBean.getUser_id());
            map.put("sp_id", baseBean==null?"":baseBean.getSp_id());
            map.put("platform_id", baseBean==null?"":baseBean.getPlatform_id());
            String signature = encrypter.encrypt(map);

            // With no encrypter the method returns an empty string, otherwise a fragment starting
            // with ? that the caller appends to its URL.
            result = "?signature=" + signature + "&timestamp=";
        }
        return result;
    }


}
