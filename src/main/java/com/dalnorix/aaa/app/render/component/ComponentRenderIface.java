/*
 * The contract for components that are started with a UI behavior and released when no longer
 * needed, plus listener callbacks for item focus, click, mass update and binding completion.
 */
package com.dalnorix.aaa.app.render.component;

import com.dalnorix.aaa.app.behavior.BaseBehavior;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

public interface ComponentRenderIface {
    void startComponent(XulUiBehavior baseBehavior) throws Exception;

    void releaseComponent();

    /**
     * Each callback returns a boolean. For example,
     * `ComponentScrollHorizontalListLoopRender.onBindingFinished` returns true after requesting
     * focus and false when it finds no items.
     */
    interface ComponentListener {
        boolean onMassiveUpdate(XulView itemView, XulDataNode data, BaseBehavior behavior);

        boolean onItemFocus(XulView itemView, XulDataNode data, BaseBehavior behavior);

        boolean onItemClick(XulView itemView, XulDataNode data, BaseBehavior behavior);

        boolean onBindingFinished(XulView area, XulDataNode rebindNode, BaseBehavior behavior);
    }

}
