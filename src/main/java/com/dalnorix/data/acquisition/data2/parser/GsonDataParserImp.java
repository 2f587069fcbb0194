/*
 * Serializes lists and single objects to JSON with one Gson instance, which the constructor
 * creates and both parse methods reuse; null input gives an empty string.
 */
package com.dalnorix.data.acquisition.data2.parser;

import com.google.gson.Gson;

import java.util.List;

/**
 * 具体的解析
 */
public class GsonDataParserImp implements IDataParser {
    Gson gson;

    public GsonDataParserImp() {

        gson = new Gson();

    }

    @Override
    public String parse(List dataList) {

        // An empty list gives "" rather than "[]", as it does in the FastJson parser.
        return dataList == null || dataList.size() == 0 ? "" : gson.toJson(dataList);
    }


    @Override
    public String parse(Object data) {
        return data == null ? "" : gson.toJson(data);
    }

}
