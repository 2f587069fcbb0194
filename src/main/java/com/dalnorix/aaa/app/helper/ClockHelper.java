/*
 * Keeps three labels in the render context current: the time as HH:mm, the weekday name and the
 * date as MM/dd, all using XulTime's clock and time zone. init looks the labels up by id and draws
 * once, and the owner must then call updateClock repeatedly. Each call rewrites only the labels
 * whose text changed, tracked in the showing strings, and setClockVisible hides or shows whichever
 * labels were found.
 */
package com.dalnorix.aaa.app.helper;

import com.dalnorix.aaa.app.behavior.BaseBehavior;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ClockHelper {
    private static final String TAG = ClockHelper.class.getSimpleName();

    private XulView _clockLabel;
    private XulView _daydatLabel;
    private XulView _weekdatLabel;
    /**
     * Instant of the last accepted update, compared at one-second resolution so that repeated
     * calls within the same second do nothing.
     */
    private final Date _currentDate = new Date();
    private final SimpleDateFormat _dateFormat = new SimpleDateFormat("HH:mm");
    private final SimpleDateFormat _dayFormat = new SimpleDateFormat("MM/dd");
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so index 0 is Sunday's name and index 6 is
     * Saturday's.
     */
    private static String[] WEEKAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
    /**
     * Last text written to each label; they start empty, so the first formatted value always
     * differs and is written.
     */
    private String showingTime = "";
    private String showingWeek = "";
    private String showingDay = "";

    private BaseBehavior behavior;

    public ClockHelper(BaseBehavior behavior) {
        this.behavior = behavior;
    }

    public void init() {
        // Any lookup may return null; missing weekday or date labels are skipped later, but a
        // missing item_time stops all updates.
        XulView view = behavior.xulGetRenderContext().findItemById("item_time");
        _clockLabel = view;
        _weekdatLabel = behavior.xulGetRenderContext().findItemById("item_weekday");
        _daydatLabel = behavior.xulGetRenderContext().findItemById("current_day");
        updateClock();
    }

    public void updateClock() {
        if (_clockLabel != null) {
            long currentTimeMillis = XulTime.currentTimeMillis();
            // Example: readings at 12000200 ms and 12000900 ms both divide to second 12000, so the
            // second call returns early.
            if (currentTimeMillis / 1000 != _currentDate.getTime() / 1000) {
                _currentDate.setTime(currentTimeMillis);
                // The zone is set before every format, so a change in XulTime's zone shows on the
                // next new second.
                _dateFormat.setTimeZone(XulTime.getTimeZone());

                String curTimeStr = _dateFormat.format(_currentDate);
                // HH:mm changes once a minute, so this guard re-renders the clock about once a
                // minute even though it is formatted every second.
                if (!showingTime.equals(curTimeStr)) {
                    _clockLabel.setAttr(XulPropNameCache.TagId.TEXT, curTimeStr);
                    _clockLabel.resetRender();
                    showingTime = curTimeStr;
                }

                String curWeekDay = getWeekOfDate();
                if (_weekdatLabel != null && !showingWeek.equals(curWeekDay)) {
                    _weekdatLabel.setAttr(XulPropNameCache.TagId.TEXT, curWeekDay);
                    _weekdatLabel.resetRender();
                    showingWeek = curWeekDay;
                }

                _dayFormat.setTimeZone(XulTime.getTimeZone());
                String curDay = _dayFormat.format(_currentDate);
                if (_daydatLabel != null && !showingDay.equals(curDay)) {
                    _daydatLabel.setAttr(XulPropNameCache.TagId.TEXT, curDay);
                    _daydatLabel.resetRender();
                    showingDay = curDay;
                }
            }
        }
    }

    public String getWeekOfDate() {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(XulTime.currentTimeMillis()));
            final TimeZone timeZone = XulTime.getTimeZone();
            cal.setTimeZone(timeZone);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; a Wednesday gives 4 - 1 = 3.
            int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
            if (w < 0) {
                w = 0;
            }
            return WEEKAYS[w];
        } catch (Exception e) {
            XulLog.e(TAG, e.getMessage(), e);
        }
        return "";
    }

    public void setClockVisible(boolean visible) {
        if (_clockLabel != null) {
            // Each label that init found gets display block or none and is re-rendered.
            _clockLabel.setStyle(XulPropNameCache.TagId.DISPLAY, visible ? "block" : "none");
            _clockLabel.resetRender();
        }
        if (_daydatLabel != null) {
            _daydatLabel.setStyle(XulPropNameCache.TagId.DISPLAY, visible ? "block" : "none");
            _daydatLabel.resetRender();
        }
        if (_weekdatLabel != null) {
            _weekdatLabel.setStyle(XulPropNameCache.TagId.DISPLAY, visible ? "block" : "none");
            _weekdatLabel.resetRender();
        }
    }
}
