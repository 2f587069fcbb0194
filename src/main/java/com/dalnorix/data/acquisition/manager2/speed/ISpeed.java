/*
 * Contract for reporting a speed log bean as an error data object.
 */
package com.dalnorix.data.acquisition.manager2.speed;

import com.dalnorix.data.acquisition.beanExternal.SpeedBean;

public interface ISpeed {
    void stc_sendErrorDataObj(SpeedBean speedBean);

}
