/*
 * Single entry point that takes one user action record for processing.
 */
package com.dalnorix.data.acquisition.manager2.userAction;

import com.dalnorix.data.acquisition.beanInternal.UserActionData;

public interface IUserAction {
    void action(UserActionData userActionData);
}
