/*
 * Runs the daily sign-in dialog. On startup it reads the "sign_start_date" parameter and queries
 * the user's sign-in records from that day through today; if today is not among them it sends the
 * sign-in request once and, on its result, queries again. From the record list it builds a per-day
 * state list from the start day up to today, at most seven entries, and paints each entry onto the
 * calendar views collected when rendering became ready. A ConfirmClick command closes the dialog.
 */
package com.dalnorix.aaa.app.behavior;

import android.text.TextUtils;

import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class SignInDialogBehavior extends BaseBehavior {
    public static final String PAGE_ID = "sign_in_dialog";
    public static final String NAME = "SignInDialogBehavior";
    private String TAG = getClass().getSimpleName();
    /**
     * One entry per day from the start date, 1 if signed and 0 if not; index i is painted onto
     * signCalendar item i.
     */
    private  ArrayList<Integer> signState = new ArrayList<>();
    /**
     * Holds the "calendar" class items followed by "last_sign_item"; filled in xulOnRenderIsReady
     * and read by updateSignDiaLogUI.
     */
    private  XulArrayList<XulView> signCalendar;
    private  XulView lastSignDayItem;
    private String signStartDate;
    /**
     * Set true by checkSignedToday when a record falls on today.
     */
    private boolean isSigned = false;
    /**
     * Set just before signIn and never reset, so signIn runs at most once per dialog and the
     * record query and sign-in cannot call each other without end.
     */
    private boolean signInAttempted = false;
    public SignInDialogBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new SignInDialogBehavior(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return SignInDialogBehavior.class;
            }
        });
    }

    @Override
    protected void appOnStartUp(boolean isOk) {
        // sign_start_date must be epoch milliseconds as decimal text; Long.parseLong in
        // updataSignInRecord throws a NumberFormatException otherwise.
        signStartDate = xulGetBehaviorParams().getString("sign_start_date");
        updataSignInRecord();
    }

    @Override
    public void xulOnRenderIsReady() {
        signCalendar = _xulRenderContext.findItemsByClass("calendar");
        lastSignDayItem = _xulRenderContext.findItemById("last_sign_item");
        if(signCalendar != null && lastSignDayItem != null){
            // last_sign_item is added only when the class lookup also succeeded, and it takes the
            // index equal to the number of calendar items.
            signCalendar.add(lastSignDayItem);
        }
        super.xulOnRenderIsReady();
    }

    @Override
    public void xulDoAction(XulView view, String action, String type, String command, Object userdata) {
        // super handles the action first; ConfirmClick then closes the dialog's activity.
        super.xulDoAction(view, action, type, command, userdata);
        if("ConfirmClick".equals(command)){
            xulFinishActivity();
        }
    }

    private void updataSignInRecord(){
        // 当天日期
        long currentDate = XulTime.currentTimeMillis();
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
        ft.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String currentDateStr = ft.format(currentDate);

        // 获取近7天 签到起始日期
        long startDate = Long.parseLong(signStartDate);
        Calendar beginCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        try {
            // Formatting then parsing with the day-only pattern truncates the start timestamp to
            // midnight GMT+8.
            beginCalendar.setTime(ft.parse(ft.format(startDate)));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String beforeDateStr = ft.format(beginCalendar.getTime());

        XulDataService ds = XulDataService.obtainDataService();
        // The range runs from the start day's 00:00:00 to today's 23:59:59, both as GMT+8 day
        // strings.
        ds.query(TestProvider.DP_USERINFO)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_SIGN_IN_RECORD)
                .where(TestProvider.DK_BEGIN_DATE).is(beforeDateStr + " 00:00:00")
                .where(TestProvider.DK_END_DATE).is(currentDateStr + " 23:59:59")
                .where(TestProvider.DK_SEARCH_TYPE).is("1")
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int status, XulDataNode node) {
                        // Each child of "data" contributes its nns_sign_date, which may be null.
                        // An unparsable entry is skipped in checkSignedToday.
                        XulDataNode rawNode = node.getChildNode("data");
                        ArrayList<String> signDateList = new ArrayList<>();
                        for (XulDataNode sign = rawNode.getFirstChild(); sign != null; sign = sign.getNext()) {
                           String  date = sign.getAttributeValue("nns_sign_date");
                            XulLog.d(TAG, "nns_sign_date:" + date);
                            signDateList.add(date);
                        }
                        // If today is already signed, the grid is drawn. Otherwise signIn runs
                        // once, and its result triggers this query again.
                        checkSignedToday(signDateList);
                        if (isSigned || signInAttempted){
                            updateSignState(signDateList);
                        }else{
                            signInAttempted = true;
                            signIn();
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int status) {
                        super.onError(clause, status);
                    }
                });
    }

    //是否签到
    private void checkSignedToday(ArrayList<String> signDateList){
        // An empty list sets isSigned false; a non-empty list only ever sets it true, on the first
        // record whose day equals today.
        if(!signDateList.isEmpty()){
            // 当天日期
            long currentDate = XulTime.currentTimeMillis();
            SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
            ft.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            String currentDateStr = ft.format(currentDate);

            Calendar calendarCurrent = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
            try {
                // Both calendars hold midnight GMT+8 of their day, so compareTo returning 0 means
                // the same calendar day.
                calendarCurrent.setTime(ft.parse(currentDateStr));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Calendar calendarLastSigned = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
            // 判断是否签到当天是否签到
            for(String signDate : signDateList){
                try {
                    calendarLastSigned.setTime(ft.parse(signDate));
                    int ret = calendarCurrent.compareTo(calendarLastSigned);
                    if(ret == 0){
                        isSigned = true;
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else{
            isSigned = false;
        }
    }

    private void updateSignState(ArrayList<String> signDateList){
        if(signDateList == null && TextUtils.isEmpty(signStartDate)){

        }else{
            signState.clear();
            // 当天日期
            long currentDate = XulTime.currentTimeMillis();
            // 获取近7天 签到起始日期
            long startDate = Long.parseLong(signStartDate);
            SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
            ft.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            String currentDateStr = ft.format(currentDate);
            String startDateStr = ft.format(startDate);
            try{
                //实际当前的日期
                Calendar calCurrent = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                //计划签到的日期
                Calendar calplan = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                calCurrent.setTime(ft.parse(currentDateStr));
                calplan.setTime(ft.parse(startDateStr));

                // Each pass adds a 0 for the planned day, sets it to 1 if any record parses to
                // that day, then moves one day on; the loop stops after seven days or once the
                // planned day is past today, so a start date in the future leaves signState empty.
                for(int i =0; i < 7; i++){
                    if (calCurrent.before(calplan)) {
                        break;
                    }else{
                        signState.add(0);
                    }
                    //判断哪一天有没有签过到
                    for(int j = 0; j< signDateList.size(); j++){
                        String signedDateStr = signDateList.get(j);
                        Calendar calSigned = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                        try {
                            calSigned.setTime(ft.parse(signedDateStr));
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A record that cannot be parsed is skipped here and never counts as
                            // signed.
                            continue;
                        }
                        int ret = calplan.compareTo(calSigned);
                        if(ret == 0){
                            signState.set(i, 1);
                            break;
                        }
                    }
                    calplan.add(Calendar.DAY_OF_MONTH, 1);//逐次递增1天
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            updateSignDiaLogUI();
        }
    }

    private void updateSignDiaLogUI(){
        // Nothing is painted when signState is empty. The loop is bounded by both lists, so extra
        // calendar items or extra states are left as they are. signCalendar must already be set by
        // xulOnRenderIsReady when the query result arrives.
        if(!signState.isEmpty()){
            XulLog.d(TAG, "signState:" +signState.size() + " signCalendar:"+ signCalendar.size());
            for(int i = 0; i< signState.size() && i<signCalendar.size(); i++){
                XulView calender = signCalendar.get(i);
                if(signState.get(i) == 1){
                    calender.setAttr("img.0", "file:///.assets/images/sign_in_dialog/signed.png");
                    calender.setAttr("text", "");
                    calender.resetRender();
                }else if(signState.get(i) == 0){
                    calender.setAttr("text", "未签到");
                    calender.setStyle("font-align", "0.25,0.3");
                    // 最后一天，未签到显示 签到 按钮
                    if(i == (signState.size() -1)){
                        // The last entry is today only when the start date is at most six days
                        // back; with an older start it is the seventh planned day. Its text is
                        // centred at 0.5 instead of 0.25 to sit with the sign button image.
                        calender.setStyle("font-align", "0.5,0.3");
                        calender.setAttr("img.0", "file:///.assets/images/sign_in_dialog/sign_normal.png");
                    }
                    calender.resetRender();
                }
            }
        }
    }
    /**
     * Sends the sign-in request; on a result, whatever its status, the records are queried again,
     * and because signInAttempted is already true that pass draws the grid. On error no further
     * query runs.
     */
    private void signIn(){
        XulDataService ds = XulDataService.obtainDataService();
        ds.query(TestProvider.DP_USERINFO)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_SIGN_IN)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int status, XulDataNode node) {
                        // 重新更新下数据
                        updataSignInRecord();
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int status) {
                        super.onError(clause, status);
                    }
                });
    }
    @Override
    protected XulDataNode prepareBigDataParams() {
        XulDataNode bigDataParams = XulDataNode.obtainDataNode("bigDataParams");
        // page_id and page_type are both reported as PAGE_ID.
        bigDataParams.appendChild("page_id", PAGE_ID);
        bigDataParams.appendChild("page_type", PAGE_ID);
        return bigDataParams;
    }
}
