/*
 * A render for "custom-player-simple" areas that does not own a player. Callers hand it a
 * ready-made `FrameLayout` to place inside the "item_player" child's external view, and they can
 * later remove it. `hasPlayer` and `showTips` only record the last call made, for callers to
 * query. `showTips` switches between the player child and the "item_pay" child.
 */
package com.dalnorix.aaa.app.render.component;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.Render.XulAreaRender;
import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

public class ComponentPlayerSimpleRender extends XulAreaRender {
    private boolean hasPlayer = false;
    private boolean showTips = false;
    private XulView playerView;

    public ComponentPlayerSimpleRender(XulRenderContext ctx, XulArea area) {
        super(ctx, area);
    }

    public static void register() {
        XulRenderFactory.registerBuilder("area", "custom-player-simple", new XulRenderFactory.RenderBuilder() {
            @Override
            protected XulViewRender createRender(XulRenderContext ctx, XulView view) {
                assert view instanceof XulArea;
                return new ComponentPlayerSimpleRender(ctx, (XulArea) view);
            }
        });
    }

    /**
     * Adds the layout only when the container is a `FrameLayout`, `RelativeLayout` or
     * `LinearLayout`. A missing container or any other type returns false and leaves `hasPlayer`
     * false.
     */
    public boolean addPlayer(FrameLayout frameLayout) {
        boolean res = false;
        IXulExternalView externalView = getPlayerContainer();
        if (externalView == null) {
            hasPlayer = false;
            return res;
        } else if (externalView instanceof FrameLayout) {
            ((FrameLayout) externalView).addView(frameLayout);
            hasPlayer = true;
            res = true;
        } else if (externalView instanceof RelativeLayout) {
            ((RelativeLayout) externalView).addView(frameLayout);
            hasPlayer = true;
            res = true;
        } else if (externalView instanceof LinearLayout) {
            ((LinearLayout) externalView).addView(frameLayout);
            hasPlayer = true;
            res = true;
        } else {
            hasPlayer = false;
            return res;
        }
        return res;
    }

    /**
     * Clears `hasPlayer` before anything else, so the flag is false even when no container is
     * found. It removes every child of the container, not only the layout that was added, and
     * returns true only for the three supported container types.
     */
    public boolean removePlayer() {
        boolean res = false;
        hasPlayer = false;
        IXulExternalView externalView = getPlayerContainer();
        if (externalView == null) {
            return res;
        } else if (externalView instanceof FrameLayout) {
            ((FrameLayout) externalView).removeAllViews();
            res = true;
        } else if (externalView instanceof RelativeLayout) {
            ((RelativeLayout) externalView).removeAllViews();
            res = true;
        } else if (externalView instanceof LinearLayout) {
            ((LinearLayout) externalView).removeAllViews();
            res = true;
        }
        return res;
    }

    public void showTips(boolean isShow) {
        showTips(isShow, null);
    }

    /**
     * Records the requested state, then shows either the "item_pay" child or the "item_player"
     * child, never both. It changes the area background to match and calls `resetRender` on all
     * three views so the styles apply.
     */
    public void showTips(boolean isShow, String topMessage) {
        showTips = isShow;
        XulView authFail = _area.findItemById("item_pay");
        XulView player = _area.findItemById("item_player");
        if (isShow) {
            authFail.setStyle("display", "block");
            player.setStyle("display", "none");
            getView().setStyle("background-color", "ff000000");

        } else {
            authFail.setStyle("display", "none");
            player.setStyle("display", "block");
            getView().setStyle("background-color", "00000000");
        }
        authFail.resetRender();
        player.resetRender();
        getView().resetRender();
    }

    /**
     * Caches the "item_player" lookup; if that lookup returns null, it is retried on the next
     * call.
     */
    private IXulExternalView getPlayerContainer() {
        if (playerView == null) {
            playerView = _area.findItemById("item_player");
        }
        return playerView == null ? null : playerView.getExternalView();
    }

    public boolean isHasPlayer() {
        return hasPlayer;
    }

    public boolean isShowTips() {
        return showTips;
    }
}
