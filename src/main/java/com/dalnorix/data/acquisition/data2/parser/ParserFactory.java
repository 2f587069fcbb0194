/*
 * Picks a JSON serializer at runtime by probing for library classes, preferring Gson over
 * FastJson, so callers must handle a null parser when neither is found.
 */
package com.dalnorix.data.acquisition.data2.parser;

import com.dalnorix.data.acquisition.utils.Log;
import com.dalnorix.data.acquisition.utils.Tools;

/**
 * 解析的创建者模式
 */
public class ParserFactory {

    /**
     * 创建解析者，优先使用 Gson，其次 FastJson，都没有时返回 null
     */
    public static IDataParser createParser() {
        IDataParser parser = null;

        // Gson is checked first, so when both libraries are available FastJson is never chosen.
        if (Tools.isImport("com.google.gson.Gson")) {
            Log.d("-REQUEST ", "detect Gson");
            parser = new GsonDataParserImp();
        } else if (Tools.isImport("com.alibaba.fastjson.JSON")) {
            Log.d("-REQUEST ", "detect FastJson");
            parser = new FastJsonDataParserImp();
        } else {
            Log.e("-REQUEST ", "init dataParser fail");
            // Returns the still-null parser, so the caller gets null here.
            return parser;
        }
        return parser;
    }
}
