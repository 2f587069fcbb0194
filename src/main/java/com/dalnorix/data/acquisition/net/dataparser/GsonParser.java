/*
 * Converts JSON from a stream or byte array into an instance of the given class with Gson. One
 * Gson instance is reused across calls. Each result is kept in a field and returned. With a null
 * class, the last stored result is returned, or null before any parse.
 */
package com.dalnorix.data.acquisition.net.dataparser;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;

public class GsonParser<T> implements IDataParser<T> {
    private Gson gson;
    private T result;
    private Class<T> cls;

    public GsonParser(Class<T> cls) {
        this.gson = new Gson();
        this.cls = cls;
    }

    /**
     * 使用 Gson 类解析返回数据
     *
     * @param inputStream
     * @return 返回泛型类
     * @throws Exception
     */
    @Override
    public T parse(InputStream inputStream) throws Exception {
        if (cls != null) {
            // The reader is built without a charset, so bytes are decoded with the platform
            // default.
            result = gson.fromJson(new InputStreamReader(inputStream), cls);
        }
        return result;
    }

    @Override
    public T parse(byte[] bytes) throws Exception {
        // Bytes are decoded as UTF-8 before Gson parses the text.
        String strResult = new String(bytes, "UTF-8");
        if (cls != null) {
            result = gson.fromJson(strResult, cls);
        }
        return result;
    }
}
