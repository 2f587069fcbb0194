/*
 * One overload takes a raw List of report objects, the other a single object.
 */
package com.dalnorix.data.acquisition.data2.parser;

import java.util.List;

/**
 * 把上报对象序列化为JSON文本
 */
public interface IDataParser {
    String parse(List dataList);

    String parse(Object data);
}
