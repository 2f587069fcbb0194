/*
 * Declares the contract each page component follows. createData builds an item's content tree,
 * createUI builds its positioned node from the parent width and height in pixels, and
 * createSelfData merges extra data into the createData result and may return null. The string
 * constants are the ui type keys that ComponentFactory maps to implementations.
 */
package com.dalnorix.aaa.app.helper.template;

import com.dalnorix.xul.XulDataNode;

public interface ComponentIface {
    XulDataNode createData(XulDataNode itemData);
    XulDataNode createUI(XulDataNode itemData, int pw, int ph);
    XulDataNode createSelfData(XulDataNode itemData, XulDataNode selfData);
    /**
     * Same value that BaseComponent.createUI writes into the class attribute.
     */
    final static String COMPONENT_TAG = "custom_component";
    final static String COMPONENT_CLASS_TAG = "custom_component_class";
    final static String CMS_U_POSTER = "u_poster";
    final static String CMS_U_DYNAMIC_POSTER = "u_dynamic_poster";
    final static String CMS_U_HUMPPOSTER = "u_humpposter";
    final static String CMS_U_PLAYER = "u_player";
    final static String CMS_U_SCROLL_HORIZONTAL_LIST = "u_scroll_horizontal_list";
    final static String CMS_U_SCROLL_HORIZONTAL_LIST_PAGE = "u_scroll_horizontal_list_page";
    final static String CMS_U_BUTTON = "u_button";
    final static String CMS_U_UCENTER = "u_ucenter";
    //page
    final static String CMS_U_HORIZONTAL_GRID_PAGE = "u_horizontal_grid_page";
    final static String CMS_U_VERTICAL_GRID_PAGE = "u_vertical_grid_page";
    final static String CMS_U_SETUP_APP_LIST = "u_setup_app_list";
    final static String CMS_U_COMMON_CHANNEL = "u_common_channel";
    final static String CMS_U_RECOM_HORIZONTAL_LIST = "u_recom_horizontal_list";
    final static String CMS_U_HORIZONTAL_POSTER_BANNER = "u_horizontal_poster_banner";
    final static String CMS_U_VIDEO_CHANGE = "u_multiple_switch_player";
    final static String U_HORIZONTAL_CHANNEL_BANNER = "u_horizontal_channel_banner";
    final static String U_VERTICAL_TITLE_LIST = "u_vertical_title_list";
    final static String CMS_U_ACTIVITY = "u_activity";
}
