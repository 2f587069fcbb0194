/*
 * Renders a horizontal tiled list whose bound data can hide the poster title and summary and cap
 * the number of items. startComponent calls initView, reads three settings from the binding data,
 * applies the hiding, and then hands over to the base class. filter lets through only the first
 * showNum items, and getWidgetWidth sizes each item from posterInfo's scaled width.
 */
package com.dalnorix.aaa.app.render.component;

import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

/**
 * 组件化框架水平列表
 */
public class ComponentListPageHorizontalTiledRender extends ComponentListPageRender {
    public static final String RENDER_TYPE = "custom-list-page-horizontal-tiled";
    public static final String TAG = ComponentListPageHorizontalTiledRender.class.getSimpleName();

    private int showNum = 0;
    private int num = 0;
    /**
     * A value of 0 hides posterTitle. Without bound data, this field stays at its default of 0.
     */
    private int isShowTitle;
    private int isShowSummary;

    public static void register() {
        XulRenderFactory.registerBuilder("area", RENDER_TYPE, new XulRenderFactory.RenderBuilder() {
            @Override
            protected XulViewRender createRender(XulRenderContext ctx, XulView view) {
                return new ComponentListPageHorizontalTiledRender(ctx, (XulArea) view);
            }
        });
    }

    public ComponentListPageHorizontalTiledRender(XulRenderContext ctx, XulArea area) {
        super(ctx, area);
    }

    @Override
    public void startComponent(XulUiBehavior baseBehavior) {
        // This runs before the display checks below, which read posterTitle and posterInfo.
        initView();
        XulView view = getView();
        XulDataNode bindingData = view.getBindingData(0);
        if (bindingData != null) {
            isShowTitle = XulUtils.tryParseInt(bindingData.getChildNodeValue("title_is_show", "1"));
            isShowSummary = XulUtils.tryParseInt(bindingData.getChildNodeValue("summary_is_show", "1"));
            showNum = XulUtils.tryParseInt(bindingData.getChildNodeValue("recom_limits"), 0);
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
    protected int getWidgetWidth() {
        // Takes the width of posterInfo times the page's x scalar and truncates it, so 300 × 1.5
        // gives 450 and 301 × 1.5 gives 451.
        return (int) (posterInfo.getWidth() * getView().getOwnerPage().getXScalar());
    }

    @Override
    protected boolean filter(XulDataNode item) {
        boolean isFilter = false;
        if (showNum != 0) {
            // A showNum of 0 skips counting and returns false for every item. With a showNum of 4,
            // the fifth item onward returns true.
            if (num < showNum) {
                isFilter = false;
                num++;
            } else {
                isFilter = true;//如果不为0且不满足条件，就循环下一次判断
            }
        }

        return isFilter;
    }
}
