/*
 * Previews a video when an item gets focus and opens the player page when it is clicked. It finds
 * the first child of class "custom-player" and uses that child's ComponentPlayerRender to play the
 * mediaId under the item's action/ext_info node. onItemFocus records the focused item's binding
 * data, and onItemClick later passes that node's action/ext_info to the "media_player" page.
 */
package com.dalnorix.aaa.app.render.component;

import com.dalnorix.aaa.app.UiManager;
import com.dalnorix.aaa.app.behavior.BaseBehavior;
import com.dalnorix.xul.Render.XulAreaRender;
import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

public class ComponentVideoChangeRender extends XulAreaRender
		implements ComponentRenderIface, ComponentRenderIface.ComponentListener {

	public ComponentVideoChangeRender(XulRenderContext renderContext, XulArea area) {
		super(renderContext, area);
	}

	public static final String RENDER_TYPE = "custom_video_change";
	private XulView view;
	/**
	 * Set by onItemFocus and read by onItemClick; it stays null until an item has been focused.
	 */
	private XulDataNode bindingData;
	private ComponentPlayerRender playerRender;

	public static void register() {
		XulRenderFactory.registerBuilder("area", RENDER_TYPE, new XulRenderFactory.RenderBuilder() {
			@Override
			protected XulViewRender createRender(XulRenderContext renderContext, XulView view) {
				return new ComponentVideoChangeRender(renderContext, (XulArea) view);
			}
		});
	}

	public void initView() {
		view = getView();
		// Takes the first view of class "custom-player" and casts its render, so that child must
		// use ComponentPlayerRender.
		XulView videoView = view.findItemsByClass("custom-player").get(0);
		playerRender = (ComponentPlayerRender) videoView.getRender();
	}

	@Override
	public void startComponent(XulUiBehavior baseBehavior) throws Exception {
		initView();
	}

	/**
	 * Releasing removes every child of the area.
	 */
	@Override
	public void releaseComponent() {
		((XulArea) getView()).removeAllChildren();
	}

	@Override
	public boolean onMassiveUpdate(XulView self, XulDataNode data, BaseBehavior baseBehavior) {
		return false;
	}

	@Override
	public boolean onBindingFinished(XulView self, XulDataNode data, BaseBehavior baseBehavior) {
		return false;
	}

	@Override
	public boolean onItemClick(XulView self, XulDataNode data, BaseBehavior baseBehavior) {
		// A click before any focus opens nothing but still returns true.
		if (bindingData != null) {
			XulDataNode action = bindingData.getChildNode("action", "ext_info");
			UiManager.openUiPage("media_player", action);
		}
		return true;
	}

	@Override
	public boolean onItemFocus(XulView self, XulDataNode data, BaseBehavior baseBehavior) {
		// playVideo reads the item's binding data itself, so the order of these two steps does not
		// change the mediaId.
		playVideo(self);
		bindingData = self.getBindingData(0);
		return true;
	}

	private void playVideo(XulView self) {
		// The player render is looked up again on every focus, so it always comes from the current
		// child tree.
		initView();
		XulDataNode bindingData = self.getBindingData(0);
		String mediaId = bindingData.getChildNode("action", "ext_info")
				.getChildNodeValue("mediaId");
		playerRender.doPlay(mediaId);
	}
}
