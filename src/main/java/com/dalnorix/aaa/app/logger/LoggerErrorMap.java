/*
 * Keeps a static list of error codes that LoggerHelper checks so that matching errors are not
 * reported; it starts empty.
 */
package com.dalnorix.aaa.app.logger;

import java.util.ArrayList;
import java.util.List;

public class LoggerErrorMap {

    private static List<String> list;
    static {
        list = new ArrayList<>();
    }

    /**
     * 判断指定列表中是否包含errcode
     * @param code
     * @return
     */
    public static boolean contains(String code) {
        return list.contains(code);
    }

}
