/*
 * String keys under which ProcessorPool stores and creates each processor kind.
 */
package com.dalnorix.data.acquisition.manager2.processor;

public interface ProcessorType {
    String TYPE_PAGE = "page";
    String TYPE_PLAY = "play";
    String TYPE_USERACTION = "useraction";
}
