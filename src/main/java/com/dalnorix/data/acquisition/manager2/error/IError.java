/*
 * Declares the single entry point for submitting an ErrorBean report.
 */
package com.dalnorix.data.acquisition.manager2.error;

import com.dalnorix.data.acquisition.beanExternal.ErrorBean;

public interface IError {
    void stc_sendErrorDataObj(ErrorBean error);
}
