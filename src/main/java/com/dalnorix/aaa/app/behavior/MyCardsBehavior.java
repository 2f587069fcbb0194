/*
 * Loads the user's exchange records and cards when the app starts up, then decides which page
 * areas to reveal and which empty-state action to run. handleResult reveals the records area when
 * using_counts is positive, reveals the cards area when cp_list has a child, and runs an
 * empty_area_tip action for each empty list, or a single combined action when both are empty. The
 * isNeedCheckFocus flag starts true and is cleared on query error or when both lists are empty;
 * the isNeedCheckFocus() override reports it. Area views are found in xulOnRenderIsReady, and
 * handleResult skips the area updates while they are still null.
 */
package com.dalnorix.aaa.app.behavior;

import android.content.Intent;
import android.text.TextUtils;

import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulResPrefetchManager;

public class MyCardsBehavior extends BaseBehavior {
    public static final String PAGE_ID = "page_my_cards";
    public static final String NAME = "MyCardsBehavior";

    /**
     * Type keys accepted by getAreaInterface.
     */
    public final static String TICKET_EXCHANGE_RECORD = "@record";
    public final static String TICKET_AVAILABLE = "@available";
    private String TAG = getClass().getSimpleName();
    /**
     * 已兑换电影票区域
     */
    private XulView ticketRecordArea = null;
    private XulView ticketRecordMassive = null;
    private XulView ticketRecordSlider = null;
    private XulMassiveAreaWrapper ticketRecordMassiveWrapper = null;

    private XulView ticketRemindArea = null;
    private XulView ticketRemindMassive = null;
    private XulView ticketRemindSlider = null;
    private XulMassiveAreaWrapper ticketRemindMassiveWrapper = null;

    public MyCardsBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            // Each call creates a new behavior bound to the given presenter.
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new MyCardsBehavior(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return MyCardsBehavior.class;
            }
        });
    }

    /**
     * 页面创建完成
     */
    @Override
    public void xulOnRenderCreated() {
        //预加载背景颜色
        XulResPrefetchManager.prefetchImage("@color:19FFFFFF,15,15", 0x00000000, 0, -1);
        super.xulOnRenderCreated();
    }


    @Override
    protected void appOnStartUp(boolean result) {
        XulLog.i(TAG, "appOnStartUp");
        XulDataService ds = XulDataService.obtainDataService();
        ds.query(TestProvider.DP_CARDS).where(TestProvider.DK_ACTION).is(TestProvider.DKV_MYCARDS).exec(
                new XulDataCallback() {
                    @Override
                    public void onError(XulDataService.Clause clause, int errCode) {
                        // 错误，接口失败
                        XulPage.invokeAction(_xulRenderContext.findItemById("empty_area_tip"), "show_error_page");
                        showErrorDialog(errCode + "");
                        isNeedCheckFocus = false;
                        super.onError(clause, errCode);
                    }

                    @Override
                    public void onResult(XulDataService.Clause clause, int errCode, XulDataNode data) {
                        handleResult(data);
                        super.onResult(clause, errCode, data);
                    }
                }
        );
    }

    /**
     * Read through isNeedCheckFocus(); cleared only on query error or when both lists are empty.
     */
    private boolean isNeedCheckFocus = true;

    @Override
    public void xulOnRenderIsReady() {
        initViews();
        super.xulOnRenderIsReady();
    }

    private void handleResult(XulDataNode data) {
        XulDataNode record_list = data.getChildNode("record_list");
        XulDataNode card_list = data.getChildNode("cp_list");
        boolean bRecordsEmpty = true;
        if (record_list != null) {
            if (record_list.getChildNode("using_counts") != null) {
                String usingCounts = record_list.getChildNodeValue("using_counts");
                // A missing or non-numeric using_counts parses to the default 0 and counts as no
                // records. For example, "3" reveals the records area, while "0" or "abc" shows the
                // no-records tip.
                if (XulUtils.tryParseInt(usingCounts, 0) > 0) {
                    bRecordsEmpty = false;
                }
            }
        }
        // The card list counts as non-empty only if cp_list exists and has at least one child.
        XulDataNode cpFirst = (card_list == null ? null : card_list.getFirstChild());
        // When both lists are empty, only the combined tip is shown and no binding is refreshed.
        // Otherwise each list is handled on its own, as either a tip or a display:block area.
        if (bRecordsEmpty && cpFirst == null) {
            XulPage.invokeAction(_xulRenderContext.findItemById("empty_area_tip"), "show_both_empty");
            isNeedCheckFocus = false;
        } else {
            if (bRecordsEmpty) {
                XulPage.invokeAction(_xulRenderContext.findItemById("empty_area_tip"), "show_no_records");
            } else {
                if (ticketRecordArea != null) {
                    ticketRecordArea.setStyle("display", "block");
                    ticketRecordArea.resetRender();
                }
            }
            if (cpFirst == null) {
                XulPage.invokeAction(_xulRenderContext.findItemById("empty_area_tip"), "show_no_cards");
            } else {
                if (ticketRemindArea != null) {
                    ticketRemindArea.setStyle("display", "block");
                    ticketRemindArea.resetRender();
                }
            }
            // The whole response is cloned and bound under "data" only when at least one list has
            // content.
            xulGetRenderContext().refreshBinding("data",data.makeClone());
        }

    }

    private void initViews() {

        ticketRecordArea = _xulRenderContext.findItemById("exchanged_films_record");

        ticketRemindArea = _xulRenderContext.findItemById("my_own_cards");
    }

    @Override
    public void xulDoAction(XulView source, String action, String type, String command, Object sender) {
        if ("click".equals(action) && "FilmPosterClick".equals(command)) {
            XulLog.i(TAG, "FilmPosterClick >> goto third app detailPage");
            source.getAttrString("nns_video_id");
            source.getAttrString("nns_cp_name");
            source.getAttrString("nns_cp_id");
            new Intent("action");
        }
        // Every action, including FilmPosterClick, is passed on to the base class.
        super.xulDoAction(source, action, type, command, sender);
    }

    @Override
    protected XulDataNode prepareBigDataParams() {
        XulDataNode node = XulDataNode.obtainDataNode("bigDataParams");
        node.appendChild("page_id", "page_my_movie_ticket");
        node.appendChild("page_type", "page_my_movie_ticket");
        return node;
    }

    private faceInter getAreaInterface(String Curtype) {
        faceInter businessTag = null;
        if (!TextUtils.isEmpty(Curtype)) {
            if (TICKET_EXCHANGE_RECORD.equals(Curtype)) {
                businessTag = new RecordsFace();
            } else if (TICKET_AVAILABLE.equals(Curtype)) {
                businessTag = new AvailableFace();
            }
        }
        return businessTag;
    }

    /**
     * Area handler for exchange records: it supplies the detail-page action name and the record
     * wrapper, and its other methods do nothing.
     */
    private class RecordsFace implements faceInter {

        @Override
        public void areaShow(boolean status) {

        }

        @Override
        public String getAction() {
            return "m_open_detail_page";
        }

        @Override
        public XulMassiveAreaWrapper getMassiveWrapper() {
            return ticketRecordMassiveWrapper;
        }

        @Override
        public void areaRender() {

        }

        @Override
        public void massiveDataAdd(XulDataNode data) {

        }

    }

    /**
     * Area handler for available cards: it supplies an empty action name and the remind wrapper,
     * and its other methods do nothing.
     */
    private class AvailableFace implements faceInter {

        @Override
        public void areaShow(boolean status) {

        }

        @Override
        public String getAction() {
            return "";
        }

        @Override
        public XulMassiveAreaWrapper getMassiveWrapper() {
            return ticketRemindMassiveWrapper;
        }

        @Override
        public void areaRender() {

        }

        @Override
        public void massiveDataAdd(XulDataNode data) {

        }

    }

    /**
     * Per-area operations that getAreaInterface picks between by type key.
     */
    private interface faceInter {

        void areaShow(boolean status);

        String getAction();

        XulMassiveAreaWrapper getMassiveWrapper();

        void areaRender();

        void massiveDataAdd(XulDataNode data);
    }

    @Override
    public boolean isNeedCheckFocus() {
        return this.isNeedCheckFocus;
    }
}
