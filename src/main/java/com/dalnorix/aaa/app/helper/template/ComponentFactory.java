/*
 * Resolves a ui type string to a component implementation. A static table, filled once at class
 * load, maps each type string to a ComponentIface class. createComponent looks the type up and
 * builds a new instance through the no-argument constructor, so each call gets its own object with
 * its own state, such as layoutArgList.
 */
package com.dalnorix.aaa.app.helper.template;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ComponentFactory {
    final static private Map<String, Class<? extends ComponentIface>> componentMap;

    static {
        componentMap = new HashMap<>();
        componentMap.put(ComponentIface.CMS_U_POSTER, Component_Image.class);
        // Several types share Component_Image, so they get the same UI and data building.
        componentMap.put(ComponentIface.CMS_U_DYNAMIC_POSTER, Component_Image.class);
        componentMap.put(ComponentIface.CMS_U_HUMPPOSTER, Component_ImageHump.class);
        componentMap.put(ComponentIface.CMS_U_PLAYER, Component_Player.class);
        // This key has no constant in ComponentIface and is matched by its literal.
        componentMap.put("u_player_simple", Component_PlayerSimple.class);
        componentMap.put(ComponentIface.CMS_U_SCROLL_HORIZONTAL_LIST, Component_ScrollHorizontalList.class);
        componentMap.put(ComponentIface.CMS_U_SCROLL_HORIZONTAL_LIST_PAGE, Component_ScrollHorizontalListPage.class);
        componentMap.put(ComponentIface.CMS_U_BUTTON, Component_ImageFocus.class);
        componentMap.put(ComponentIface.CMS_U_UCENTER, Compontent_UserCenter.class);
        componentMap.put(ComponentIface.CMS_U_HORIZONTAL_GRID_PAGE, Component_GridHorizontalPage.class);
        componentMap.put(ComponentIface.CMS_U_VERTICAL_GRID_PAGE, Component_GridVerticalPage.class);
        componentMap.put(ComponentIface.CMS_U_SETUP_APP_LIST, Component_AppList.class);
        componentMap.put(ComponentIface.CMS_U_COMMON_CHANNEL, Component_CommonChannel.class);
        componentMap.put(ComponentIface.CMS_U_RECOM_HORIZONTAL_LIST, Component_RecomeHorizontalList.class);
        componentMap.put(ComponentIface.CMS_U_HORIZONTAL_POSTER_BANNER, Component_HorizontalPosterBanner.class);
        componentMap.put(ComponentIface.U_HORIZONTAL_CHANNEL_BANNER, Component_PlayerWithPlaybill.class);
        componentMap.put(ComponentIface.U_VERTICAL_TITLE_LIST, Component_VerticalWordList.class);
        componentMap.put(ComponentIface.CMS_U_VIDEO_CHANGE, Component_VideoChange.class);
        componentMap.put(ComponentIface.CMS_U_ACTIVITY, Component_Activity.class);
    }

    /**
     * Returns null for a null or empty uiType, an unknown type, or a class that fails to
     * instantiate. The failure is only printed, so callers must check for null.
     */
    static public ComponentIface createComponent(String uiType) {
        ComponentIface component = null;
        if (!TextUtils.isEmpty(uiType)) {
            Class<? extends ComponentIface> clazz = componentMap.get(uiType);
            if (clazz != null) {
                try {
                    component = clazz.newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return component;
    }
}
