package com.dalnorix.data.acquisition.beanExternal;

import java.io.Serializable;

/**
 * 外部传入数据对象的标记接口
 */
public interface BaseBeanExternal extends Serializable {
}
