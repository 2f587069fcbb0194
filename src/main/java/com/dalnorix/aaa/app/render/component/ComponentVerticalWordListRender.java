/*
 * Shows a vertical list of words on a list-page render, adding a per-item count limit, text
 * alignment and slider indicators placed from the layout height. startComponent finds the slider,
 * reads item_limit, item_align and calc_height from the area's binding data, sets the up and down
 * indicators, then hands over to the parent's startComponent. filter caps how many items it
 * passes, and onMassiveUpdate aligns every "playbill_cls" item before the parent's update runs.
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

public class ComponentVerticalWordListRender extends ComponentListPageRender implements ComponentRenderIface {

    public static final String RENDER_TYPE = "custom_vertical_word_list";

    /**
     * Only "left" and "right" change the style; any other value, including null, leaves the item's
     * alignment as it is.
     */
    private String itemAlign = "center";
    /**
     * Zero means no limit, because filter then always returns false.
     */
    private Integer itemLimit = 0;
    /**
     * Counts items filter has let through so far.
     */
    private int num = 0;

    private XulView view;
    private XulView playbillSlider;
    private XulArrayList<XulView> playbillViewList;

    public ComponentVerticalWordListRender(XulRenderContext renderContext, XulArea area) {
        super(renderContext, area);
    }

    public static void register() {
        XulRenderFactory.registerBuilder("area", RENDER_TYPE, new XulRenderFactory.RenderBuilder() {
            @Override
            protected XulViewRender createRender(XulRenderContext renderContext, XulView view) {
                return new ComponentVerticalWordListRender(renderContext, (XulArea) view);
            }
        });
    }

    @Override
    public void initView() {
        // The fields are set before the parent initView runs.
        view = getView();
        playbillSlider = view.findItemById("playbill_slider");
        super.initView();
    }

    @Override
    public void startComponent(XulUiBehavior baseBehavior) {
        initView();
        XulDataNode bindingData = view.getBindingData(0);
        // Used when the area has no binding data.
        int calcHeight = 300;
        if (bindingData != null) {
            itemLimit = XulUtils.tryParseInt(bindingData.getChildNodeValue("item_limit", "0"));
            itemAlign = bindingData.getChildNodeValue("item_align");
            calcHeight = XulUtils.tryParseInt(bindingData.getChildNodeValue("calc_height"));
        }
        // With calcHeight 300: bottomStartOffset is 282.5, topOffset is 17.5/300 ≈ 0.058 and
        // bottomOffset 282.5/300 ≈ 0.942, so each indicator sits 17.5 from its edge, written as a
        // fraction of the height.
        float topStartOffset = 17.5F;
        float bottomStartOffset = calcHeight - topStartOffset;
        float topOffset = topStartOffset / calcHeight;
        float bottomOffset = bottomStartOffset / calcHeight;

        // Only the fourth field, the computed offset, varies; the other fields are fixed in the
        // string.
        playbillSlider.setAttr("indicator.up", "35,15,0.5," +
                topOffset + "," +
                "file:///.assets/images/template/word_list_indicator_top.png");
        playbillSlider.setAttr("indicator.down", "35,15,0.5," +
                bottomOffset + "," +
                "file:///.assets/images/template/word_list_indicator_bottom.png");
        playbillSlider.resetRender();
        // The slider is set up before the parent starts the component.
        super.startComponent(baseBehavior);
    }

    @Override
    protected boolean filter(XulDataNode data) {
        // With itemLimit 3, the first three calls return false and every later call returns true.
        if (itemLimit == 0) {
            return false;
        }
        if (num < itemLimit) {
            num++;
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean onMassiveUpdate(XulView self, XulDataNode data, BaseBehavior baseBehavior) {
        // Alignment is applied to each item found by class on every massive update, before the
        // parent's handling.
        playbillViewList = self.findItemsByClass("playbill_cls");
        if (playbillViewList.size() > 0) {
            for (XulView iView : playbillViewList) {
                // "left" gives "0,0.5" and "right" gives "1,0.5".
                if ("left".equals(itemAlign)) {
                    iView.setStyle("font-align", "0,0.5");
                } else if ("right".equals(itemAlign)) {
                    iView.setStyle("font-align", "1,0.5");
                }
                iView.resetRender();
            }
        }
        return super.onMassiveUpdate(self, data, baseBehavior);
    }
}
