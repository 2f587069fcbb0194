/*
 * A composite component that pairs a player with a playbill slider. On start it finds its child
 * player render and starts playback from the binding data. It then queries media info for the same
 * mediaId with the playbill range "0,1". From the reply's playlist it keeps up to five entries
 * that have not yet ended, rewrites each one's begin time as a time-of-day plus a separate date,
 * and binds that list to the "playbill_slider" child.
 */
package com.dalnorix.aaa.app.render.component;

import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.xul.Render.XulAreaRender;
import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ComponentPlayerWithPlaybillRender extends XulAreaRender implements ComponentRenderIface {

    public static final String RENDER_TYPE = "custom_player_playbill";
    private ComponentPlayerRender playerRender;
    private XulView playbillSlider;
    private XulView view;

    public ComponentPlayerWithPlaybillRender(XulRenderContext ctx, XulArea area) {
        super(ctx, area);
    }

    public static void register() {
        XulRenderFactory.registerBuilder("area", RENDER_TYPE, new XulRenderFactory.RenderBuilder() {
            @Override
            protected XulViewRender createRender(XulRenderContext ctx, XulView view) {
                assert view instanceof XulArea;
                return new ComponentPlayerWithPlaybillRender(ctx, (XulArea) view);
            }
        });
    }

    @Override
    public void startComponent(XulUiBehavior baseBehavior) throws Exception {
        initView();
        playerRender.doPlay();
        final XulDataNode bindingData = view.getBindingData(0);
        final XulDataNode mediaIdNode = bindingData.getChildNode("action", "ext_info", "mediaId");
        XulDataService.obtainDataService().query(TestProvider.DP_MEDIAINFO)
                .where(TestProvider.DK_MEDIA_ID)
                .is(mediaIdNode.getValue())
                .where(TestProvider.DK_PLAYBILL_RANGE)
                .is("0,1")
                .exec(new XulDataCallback() {
                    @Override
                    public void onError(XulDataService.Clause clause, int errorCode) {
                        super.onError(clause, errorCode);
                    }

                    @Override
                    public void onResult(XulDataService.Clause clause, int errorCode, XulDataNode data) {
                        // Assumes a non-null reply with a "playlist" child; entries are read in
                        // order, and the loop stops after five accepted entries or at the end of
                        // the list.
                        XulDataNode playlistNode = data.getChildNode("playlist");
                        XulDataNode mPlayListNode = XulDataNode.obtainDataNode("playlist");
                        long currentTimeMillis = XulTime.currentTimeMillis();
                        int playbill = 0;
                        XulDataNode item = playlistNode.getFirstChild();
                        while (item != null && playbill < 5) {
                            XulDataNode timeNode = item.getChildNode("playback", "time");
                            String endStr = timeNode.getAttributeValue("end");
                            Long endTimeMillis = Long.valueOf(endStr);
                            // End times are in seconds and are multiplied by 1000 to compare with
                            // the current milliseconds. For example, an end of 100 becomes 100000
                            // ms, so the entry is kept while the current time is at most 100000
                            // ms.
                            if (endTimeMillis * 1000 >= currentTimeMillis) {
                                String beginStr = timeNode.getAttributeValue("begin");
                                Date allDate = new Date(Long.decode(beginStr) * 1000);
                                SimpleDateFormat formatDate = new SimpleDateFormat("MM/dd");
                                SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");
                                formatTime.setTimeZone(XulTime.getTimeZone());
                                formatDate.setTimeZone(XulTime.getTimeZone());
                                String date = formatDate.format(allDate);
                                String time = formatTime.format(allDate);
                                // The entry is cloned so the source reply keeps its numeric begin
                                // value. The clone's "begin" attribute is overwritten with the
                                // HH:mm text and a new "date" attribute holds MM/dd, both in
                                // `XulTime`'s time zone.
                                XulDataNode itemClone = item.makeClone();
                                XulDataNode timeClone = itemClone.getChildNode("playback", "time");
                                timeClone.setAttribute("begin", time);
                                timeClone.setAttribute("date", date);
                                mPlayListNode.appendChild(itemClone);
                                playbill++;
                            }
                            item = item.getNext();
                        }
                        ArrayList<XulDataNode> lists = new ArrayList<>();
                        lists.add(mPlayListNode);
                        // The filtered list is bound under the "playlist" context name and the
                        // slider is rebound so it redraws with the new entries.
                        playbillSlider.setBindingCtx("playlist", lists);
                        _ctx.getPage().rebindView(playbillSlider, null);
                        super.onResult(clause, errorCode, data);
                    }
                });

    }

    @Override
    public void releaseComponent() {
        ((XulArea) getView()).removeAllChildren();
    }

    /**
     * Issues the same media-info query as `startComponent` for the given node and does nothing
     * when the node is null. It uses a newly obtained data service rather than the `dataService`
     * argument.
     */
    public static void doPrefetch(XulDataService dataService, XulView srcView, XulDataNode data) {
        if (data != null) {
            final XulDataNode mediaIdNode = data.getChildNode("action", "ext_info", "mediaId");
            XulDataService.obtainDataService().query(TestProvider.DP_MEDIAINFO)
                    .where(TestProvider.DK_MEDIA_ID).is(mediaIdNode.getValue())
                    .where(TestProvider.DK_PLAYBILL_RANGE).is("0,1")
                    .exec(new XulDataCallback() {
                        @Override
                        public void onError(XulDataService.Clause clause, int errorCode) {
                            super.onError(clause, errorCode);
                        }

                        @Override
                        public void onResult(XulDataService.Clause clause, int errorCode, XulDataNode data) {

                        }
                    });
        }
    }

    /**
     * Takes the first item with class "custom-player" and casts its render to
     * `ComponentPlayerRender`. It therefore assumes at least one such item exists and that its
     * render was created by `ComponentPlayerRender`'s builder.
     */
    public void initView() {
        view = getView();
        playbillSlider = view.findItemById("playbill_slider");
        XulView player = view.findItemsByClass("custom-player").get(0);
        playerRender = (ComponentPlayerRender) player.getRender();
    }
}
