/*
 * A horizontal poster list that always shows at least eight entries. On start it reads title and
 * summary visibility and a display limit from the binding data. If the source has fewer than eight
 * items, `dealDataSource` pads it by repeating the existing items in order, while `filter` stops
 * accepting items once the limit is reached. After binding, focus goes to the third item when more
 * than three exist.
 */
package com.dalnorix.aaa.app.render.component;

import com.dalnorix.aaa.app.behavior.BaseBehavior;
import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

public class ComponentScrollHorizontalListLoopRender extends ComponentListRender {
    public static final String RENDER_TYPE = "custom-scroll-horizontal-list-loop";
    /**
     * A value of 0 hides `posterTitle`; `isShowSummary` does the same for `posterInfo`.
     */
    private int isShowTitle;
    private int isShowSummary;
    /**
     * The cap used by `filter`, raised to at least 8 in `startComponent`. It stays 0, which means
     * no cap, when there is no binding data.
     */
    private int showNum = 0;
    /**
     * Counts the items accepted by `filter` so far.
     */
    private int num = 0;

    public ComponentScrollHorizontalListLoopRender(XulRenderContext ctx, XulArea area) {
        super(ctx, area);
    }

    public static void register() {
        XulRenderFactory.registerBuilder("area", RENDER_TYPE, new XulRenderFactory.RenderBuilder() {
            @Override
            protected XulViewRender createRender(XulRenderContext ctx, XulView view) {
                assert view instanceof XulArea;
                return new ComponentScrollHorizontalListLoopRender(ctx, (XulArea) view);
            }
        });
    }


    @Override
    public void startComponent(XulUiBehavior baseBehavior) {
        initView();
        XulView view = getView();
        XulDataNode bindingData = view.getBindingData(0);

        if (null != bindingData) {
            isShowTitle = XulUtils.tryParseInt(bindingData.getChildNodeValue("title_is_show", "1"));
            isShowSummary = XulUtils.tryParseInt(bindingData.getChildNodeValue("summary_is_show", "1"));
            // A missing or unparsable "recom_limits" gives 0, which the next line lifts to 8; a
            // value of 12 stays 12.
            showNum = XulUtils.tryParseInt(bindingData.getChildNodeValue("recom_limits"), 0);
            showNum = showNum >= 8 ? showNum : 8;
        }
        if (isShowTitle == 0 && posterTitle != null) {
            posterTitle.setStyle("display", "none");
        }
        if (isShowSummary == 0 && posterInfo != null) {
            posterInfo.setStyle("display", "none");
        }
        super.startComponent(baseBehavior);
    }

    @Override
    public boolean onBindingFinished(XulView area, XulDataNode rebindNode, BaseBehavior behavior) {
        super.onBindingFinished(area, rebindNode, behavior);
        XulArrayList<XulView> viewArrayList = getView().findItemsByClass("custom-poster-list-loop-item");
        if (viewArrayList == null || viewArrayList.size() == 0) {
            return false;
        }
        if (viewArrayList.size() > 3) {
            area.getRootLayout().requestFocus(viewArrayList.get(2));
        } else {
            area.getRootLayout().requestFocus(viewArrayList.get(0));
        }
        return true;
    }

    @Override
    protected boolean filter(XulDataNode item) {
        if (showNum == 0) {
            return false;
        } else if (num < showNum) {
            num++;
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected int getWidgetWidth() {
        // A fixed design width scaled by the page's horizontal scale factor; for example, a scale
        // factor of 1.5 gives 2280.
        return (int) (1520 * getView().getOwnerPage().getXScalar());
    }

    @Override
    protected void dealDataSource(XulDataNode sourceData) {
        // Pads up to eight items by cycling through the originals. For example, 3 items give
        // `addCount` 5, so items 0, 1, 2, 0, 1 are appended for a total of 8. An empty source or
        // one with eight or more items is left unchanged.
        int count = sourceData.size();
        int addCount = 8 - count;
        if (addCount > 0 && count != 0) {

            // The walk runs over a snapshot clone, so the appended items never become candidates
            // for later copies.
            XulDataNode loopData = sourceData.makeClone();
            for (int i = 0; i < addCount; i++) {
                int j = i % count;
                int index = 0;
                for (XulDataNode item = loopData.getFirstChild(); item != null; item = item.getNext()) {
                    if (j == index) {
                        sourceData.appendChild(item.makeClone());
                        break;
                    }
                    index++;
                }
            }
        }
    }
}
