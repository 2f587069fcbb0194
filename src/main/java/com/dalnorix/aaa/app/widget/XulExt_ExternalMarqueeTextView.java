/*
 * Hosts a TextView in a XUL page whose text scrolls horizontally on its own timer. setText appends
 * about 800 pixels of spaces and a second copy of the text, so scrolling past the original brings
 * the copy into view. run advances the scroll offset by elapsed time and reposts itself every 30
 * ms. Once the offset passes text width plus the gap, it resets to 0 and waits 6 s. startScroll
 * begins the loop, first ticking after 6 s; stopScroll only sets a flag so the next tick does not
 * repost. Styling, FrameLayout positioning, D-pad forwarding and the "text" attribute follow the
 * same scheme as the XUL text view.
 */
package com.dalnorix.aaa.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.Prop.XulStyle;
import com.dalnorix.xul.Utils.XulPropParser;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;

/**
 * This textview will automatic scroll horizontal.
 */
public class XulExt_ExternalMarqueeTextView extends TextView implements IXulExternalView, Runnable {


    private static final String TAG = XulExt_ExternalMarqueeTextView.class.getSimpleName();
    /**
     * Pause in milliseconds before the first tick and after each full loop.
     */
    private static final int MARQUEE_INTERVAL_TIME = 1000 * 6;
    /**
     * Milliseconds per pixel of scroll, so 100 pixels per second.
     */
    private static final int MARQUEE_TIME_PRE_PIXEL = 10;
    /**
     * Milliseconds between ticks while scrolling.
     */
    private static final int MARQUEE_DELAY_TIME = 30;
    /**
     * Target width in pixels of the space gap between the text and its copy, also used as the
     * overshoot in the reset check.
     */
    private static final int SPCAE_LEN = 800;


    XulView _view;
    private int currentScrollX;
    private int textWidth;
    private boolean isStop = false;
    /**
     * Zero means there is no reference time yet, so the next tick does not advance the offset.
     */
    private long startTime = 0;

    public XulExt_ExternalMarqueeTextView(Context context, XulView view) {
        super(context);
        _view = view;
        XulPage page = _view.getOwnerPage();
        double xScalar = page.getXScalar();
        double yScalar = page.getYScalar();
        this.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Sets the font size before padding; setText measures with the current paint, so text set
        // before the font size is measured at the wrong size.
        extSyncData();

        XulStyle paddingStyle = view.getStyle("padding");
        int l = 4;
        int t = 4;
        int r = 4;
        int b = 4;
        if (paddingStyle != null) {
            XulPropParser.xulParsedProp_PaddingMargin paddingStyle_ = (XulPropParser.xulParsedProp_PaddingMargin) paddingStyle
                    .getParsedValue();
            l = paddingStyle_.left;
            t = paddingStyle_.top;
            r = paddingStyle_.right;
            b = paddingStyle_.bottom;
        }
        XulStyle pleft = view.getStyle("padding-left");
        XulStyle ptop = view.getStyle("padding-top");
        XulStyle pright = view.getStyle("padding-right");
        XulStyle pbottom = view.getStyle("padding-bottom");
        if (pleft != null) {
            XulPropParser.xulParsedStyle_PaddingMarginVal pleft_ = (XulPropParser.xulParsedStyle_PaddingMarginVal) pleft
                    .getParsedValue();
            l = pleft_.val;
        }
        if (ptop != null) {
            XulPropParser.xulParsedStyle_PaddingMarginVal ptop_ = (XulPropParser.xulParsedStyle_PaddingMarginVal) ptop
                    .getParsedValue();
            t = ptop_.val;
        }
        if (pright != null) {
            XulPropParser.xulParsedStyle_PaddingMarginVal pright_ = (XulPropParser.xulParsedStyle_PaddingMarginVal) pright
                    .getParsedValue();
            r = pright_.val;
        }
        if (pbottom != null) {
            XulPropParser.xulParsedStyle_PaddingMarginVal pbottom_ = (XulPropParser.xulParsedStyle_PaddingMarginVal) pbottom
                    .getParsedValue();
            b = pbottom_.val;
        }
        setPadding(XulUtils.roundToInt(l * xScalar),
                XulUtils.roundToInt(t * yScalar),
                XulUtils.roundToInt(r * xScalar),
                XulUtils.roundToInt(b * yScalar));

    }

    @Override
    public void extMoveTo(int x, int y, int w, int h) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.leftMargin = x;
        lp.topMargin = y;
        lp.width = w;
        lp.height = h;
        requestLayout();
    }

    @Override
    public void extMoveTo(Rect rect) {
        extMoveTo(rect.left, rect.top, rect.width(), rect.height());
    }

    @Override
    public boolean extOnKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        switch (code) {
            default:
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return dispatchKeyEvent(event);
        }

        return false;
    }

    @Override
    public void extOnFocus() {
        requestFocus();
    }

    @Override
    public void extOnBlur() {
        clearFocus();
    }

    @Override
    public void extShow() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void extHide() {
        setVisibility(View.GONE);
    }

    @Override
    public void extDestroy() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    @Override
    public String getAttr(String attrname, String defvalue) {
        if ("text".equals(attrname)) {
            // Returns the padded, doubled string that setText built, not the text originally
            // passed in.
            return getText().toString();
        }
        return defvalue;
    }

    @Override
    public boolean setAttr(String attrname, String attrvalue) {
        if ("text".equals(attrname)) {
            // attrvalue is statically a String, so this call reaches the setText(String) overload
            // below and gets padded; calls typed as CharSequence bypass it.
            setText(attrvalue);
            return true;
        }
        return false;
    }

    @Override
    public void extSyncData() {
        XulPage page = _view.getOwnerPage();
        double xScalar = page.getXScalar();
        double yScalar = page.getYScalar();

        XulStyle fc = _view.getStyle("font-color");
        if (fc != null) {
            XulPropParser.xulParsedStyle_FontColor fc_ = (XulPropParser.xulParsedStyle_FontColor) fc
                    .getParsedValue();
            this.setTextColor(fc_.val);
        }

        XulStyle fs = _view.getStyle("font-size");
        if (fs != null) {
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (((XulPropParser.xulParsedStyle_FontSize) fs
                    .getParsedValue()).val * xScalar));
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setText(String text) {
        final Paint paint = getPaint();
        //文字宽度
        textWidth = (int) paint.measureText(text);
        //空格
        final float spaceWidth = paint.measureText(" ");

        // Gap spaces are counted by integer division: with a 12px space, 66 spaces give 792px,
        // slightly under SPCAE_LEN.
        final int len = (int) (SPCAE_LEN / spaceWidth);
        StringBuffer sb = new StringBuffer(text);
        for (int i = 0; i < len; i++) {
            sb.append(" ");
        }
        sb.append(text);

        super.setText(sb.toString());
    }

    @Override
    public void run() {
        // After elapsed time since the previous tick is divided by 10 and rounded, 30 ms adds 3
        // px; the first tick after a reset only reapplies the current offset.
        if (0 != startTime) {
            final float scrollRange = Float.valueOf(MARQUEE_TIME_PRE_PIXEL);
            currentScrollX += Math
                    .round((XulUtils.timestamp() - startTime)
                            / scrollRange);
        }

        scrollTo(currentScrollX, 0);
        if (!isStop) {
            // Past the text and the gap, the view jumps back to 0, clears the reference time and
            // waits the long interval before scrolling again.
            if (getScrollX() > textWidth + SPCAE_LEN) {
                scrollTo(0, 0);
                currentScrollX = 0;
                startTime = 0;
                postDelayed(this, MARQUEE_INTERVAL_TIME);
            } else {
                startTime = XulUtils.timestamp();
                postDelayed(this, MARQUEE_DELAY_TIME);
            }
        }
    }

    public void startScroll() {
        isStop = false;
        // Removing pending callbacks first keeps repeated calls from running several scroll loops
        // at once.
        removeCallbacks(this);
        currentScrollX = 0;
        scrollTo(currentScrollX, 0);
        postDelayed(this, MARQUEE_INTERVAL_TIME);
    }

    public void stopScroll() {
        // A tick that is already posted still runs once and scrolls, but does not repost; the
        // scroll position is left where it stopped.
        isStop = true;
    }

    public void startFor0() {
        currentScrollX = 0;
        startScroll();
    }

}
