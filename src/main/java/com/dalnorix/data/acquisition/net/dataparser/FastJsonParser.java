/*
 * Converts JSON from a stream or byte array into an instance of the given class with fastjson.
 * Each call stores its output in the result field and returns it. With a null class nothing is
 * parsed, and the last stored result (null before any parse) is returned.
 */
package com.dalnorix.data.acquisition.net.dataparser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.dalnorix.data.acquisition.utils.IOTools;

import java.io.InputStream;

public class FastJsonParser<T> implements IDataParser<T> {
    private T result;
    private Class<T> cls;

    public FastJsonParser(Class<T> cls) {
        this.cls = cls;
    }

    @Override
    public T parse(InputStream inputStream) throws Exception {
        // Reads the entire stream into a string before parsing.
        if (cls != null) {
            String strResult = IOTools.convertStreamToString(inputStream);
            result = JSON.parseObject(strResult, cls);
        }
        return result;
    }

    @Override
    public T parse(byte[] bytes) throws Exception {
        String strResult = new String(bytes, "UTF-8");
        if (cls != null) {
            // Parses the bytes directly, passing no extra parser features.
            result = JSON.parseObject(bytes, cls, new Feature[0]);
        }
        return result;
    }
}
