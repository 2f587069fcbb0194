/*
 * Maps an action string to a data helper that either loads page data from a XulDataNode and
 * reports it through a callback, or prefetches it. create returns a new instance on every call,
 * and the two category actions share one implementation.
 */
package com.dalnorix.aaa.app.render.component.helper;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.model.XulDataService;

public class DataHelperFactory {

    public static final String TYPE_OPEN_ASSET_PAGE = "m_open_asset_page";
    public static final String TYPE_OPEN_TEMPLATE_DATA = "m_open_template_data";
    public static final String TYPE_OPEN_ASSET_CATEGORY_PAGE = "m_open_asset_category_page";
    public static final String TYPE_OPEN_ASSET_CHILD_CATEGORY_PAGE = "m_open_asset_child_category_page";
    public static final String TYPE_OPEN_ASSET_BOOKED_PAGE = "m_open_asset_booked_page";

    /**
     * dealLoadData delivers through the callback; doPrefetch receives its data service from the
     * caller instead of obtaining one.
     */
    public interface DataHelperIface {
        void dealLoadData(final DataHelperCallback callback, XulDataNode dataNode);

        void doPrefetch(XulDataService dataService, XulView srcView, XulDataNode dataNode);
    }

    public interface DataHelperCallback {
        /**
         * args carries optional extras. AssetPageDataHelperImpl passes the clause's data operation
         * here; the other helpers pass none.
         */
        void onLoadDataSuccess(XulDataNode result_data, Object... args);
    }

    /**
     * A switch on a null String throws NullPointerException. An unknown action falls to default
     * and returns null, so callers must check the result.
     */
    public static DataHelperIface create(String action) {
        DataHelperIface iface = null;
        switch (action) {
            case TYPE_OPEN_ASSET_PAGE:
                iface = new AssetPageDataHelperImpl();
                break;
            case TYPE_OPEN_TEMPLATE_DATA:
                iface = new TemplateDataHelperImpl();
                break;
            case TYPE_OPEN_ASSET_CATEGORY_PAGE:
            // Falls through, so both category actions get AssetCategoryPageDataHelperImpl.
            case TYPE_OPEN_ASSET_CHILD_CATEGORY_PAGE:
                iface = new AssetCategoryPageDataHelperImpl();
                break;
            case TYPE_OPEN_ASSET_BOOKED_PAGE:
                iface = new AssetBookedPageDataHeplerImpl();
                break;
            default:
                break;
        }
        return iface;
    }
}
