package com.dalnorix.data.acquisition.manager2.encrypt;

import java.util.Map;

/**
 * 加密接口
 */
public interface IEncrypt {
    /**
     * 返回加密后的结果
     * @param data 待加密的数据
     */
    String encrypt(Map<String,String> data);
}
