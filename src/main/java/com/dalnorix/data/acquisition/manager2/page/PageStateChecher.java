/*
 * Declares four page states, in order: create, ready, loaded and leave.
 */
package com.dalnorix.data.acquisition.manager2.page;

public class PageStateChecher {
    public PageStateChecher() {

    }

    public enum pageState {
        create,
        ready,
        loaded,
        leave
    }


}
