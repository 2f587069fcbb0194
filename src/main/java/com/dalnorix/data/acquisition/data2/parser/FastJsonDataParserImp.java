/*
 * Serializes a list or a single object to JSON with FastJson's static JSON.toJSONString, and
 * returns an empty string when there is nothing to write.
 */
package com.dalnorix.data.acquisition.data2.parser;

import java.util.List;

public class FastJsonDataParserImp implements IDataParser {
    @Override
    public String parse(List dataList) {
        // A null or empty list gives "" rather than "[]".
        return dataList == null || dataList.size() == 0 ? "" : com.alibaba.fastjson.JSON.toJSONString(dataList);
    }

    @Override
    public String parse(Object data) {

        return data == null ? "" : com.alibaba.fastjson.JSON.toJSONString(data);
    }
}
