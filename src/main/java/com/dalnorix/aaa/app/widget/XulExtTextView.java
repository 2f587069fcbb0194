/*
 * Hosts an Android TextView inside a XUL page as an external view, styled from the XUL view's
 * styles and scaled by the owner page's x/y factors. The constructor runs extSyncData for font,
 * text, alignment and colors. It then applies padding from the "padding" shorthand, overridden by
 * per-side styles. The XUL side places the view with extMoveTo, switches visibility and focus,
 * forwards only D-pad keys, and reads or writes only the "text" attribute. While syncing, the text
 * is shortened with an ellipsis by estimating, through dealText and addEllipsis, how many
 * characters fit the view's height.
 */
package com.dalnorix.aaa.app.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.Prop.XulAttr;
import com.dalnorix.xul.Prop.XulStyle;
import com.dalnorix.xul.Utils.XulPropParser;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;

public class XulExtTextView extends TextView implements IXulExternalView {

    XulView _view;
    private double xScalar;
    private double yScalar;

    public XulExtTextView(Context context, XulView view) {
        super(context);
        _view = view;
        setEnabled(false);
        XulPage page = _view.getOwnerPage();
        xScalar = page.getXScalar();
        yScalar = page.getYScalar();

        // Runs before padding is applied, so the padding set below stays in effect.
        extSyncData();

        XulStyle paddingStyle = view.getStyle("padding");
        // Four units per side is the default when no padding style exists, scaled later: with
        // xScalar 1.5 this gives 6px left and right.
        int l = 4;
        int t = 4;
        int r = 4;
        int b = 4;
        if (paddingStyle != null) {
            XulPropParser.xulParsedProp_PaddingMargin paddingStyle_ = (XulPropParser.xulParsedProp_PaddingMargin)paddingStyle.getParsedValue();
            l = paddingStyle_.left;
            t = paddingStyle_.top;
            r = paddingStyle_.right;
            b = paddingStyle_.bottom;
        }
        // Per-side styles are read after the shorthand so each one overrides only its own side.
        XulStyle pleft = view.getStyle("padding-left");
        XulStyle ptop = view.getStyle("padding-top");
        XulStyle pright = view.getStyle("padding-right");
        XulStyle pbottom = view.getStyle("padding-bottom");
        if (pleft != null) {
            XulPropParser.xulParsedStyle_PaddingMarginVal pleft_ = (XulPropParser.xulParsedStyle_PaddingMarginVal)pleft.getParsedValue();
            l = pleft_.val;
        }
        if (ptop != null) {
            XulPropParser.xulParsedStyle_PaddingMarginVal ptop_ = (XulPropParser.xulParsedStyle_PaddingMarginVal)ptop.getParsedValue();
            t = ptop_.val;
        }
        if (pright != null) {
            XulPropParser.xulParsedStyle_PaddingMarginVal pright_ = (XulPropParser.xulParsedStyle_PaddingMarginVal)pright.getParsedValue();
            r = pright_.val;
        }
        if (pbottom != null) {
            XulPropParser.xulParsedStyle_PaddingMarginVal pbottom_ = (XulPropParser.xulParsedStyle_PaddingMarginVal)pbottom.getParsedValue();
            b = pbottom_.val;
        }
        setPadding(XulUtils.roundToInt(l * xScalar), XulUtils.roundToInt(t * yScalar),
                XulUtils.roundToInt(r * xScalar),XulUtils.roundToInt(b * yScalar));
        // Stops the input method from taking over the whole screen when this view gets input.
        setImeOptions(getImeOptions() | EditorInfo.IME_FLAG_NO_FULLSCREEN);
    }

    @Override
    public void extMoveTo(int x, int y, int w, int h) {
        // The cast requires the parent to be a FrameLayout; position is expressed as left/top
        // margins, and a different parent type throws ClassCastException.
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
        // Only D-pad keys reach the TextView; every other key returns false so the XUL side
        // handles it.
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
            // Returns the displayed text, which may be the ellipsized version built by extSyncData
            // rather than the raw XUL attribute.
            return getText().toString();
        }
        return defvalue;
    }

    @Override
    public boolean setAttr(String attrname, String attrvalue) {
        if ("text".equals(attrname)) {
            setText(attrvalue);
            return true;
        }
        return false;
    }

    @Override
    public void extSyncData() {
        XulPage page = _view.getOwnerPage();
        xScalar = page.getXScalar();
        yScalar = page.getYScalar();
        //font-size
        XulStyle fs = _view.getStyle("font-size");
        if (fs != null) {
            // Font size is scaled by the horizontal factor only and applied in raw pixels.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (((XulPropParser.xulParsedStyle_FontSize) fs.getParsedValue()).val * xScalar));
        }
        setEms(1);
        setEllipsize(TextUtils.TruncateAt.END);
        XulAttr text = _view.getAttr("text");
        String fontSize = _view.getStyleString("font-size");
        // Text is set only when both the text attribute and a font-size style string exist; a
        // non-numeric font-size string makes Float.parseFloat throw NumberFormatException.
        if (text != null && !TextUtils.isEmpty(fontSize)) {
            setText(dealText(text.getStringValue(), Float.parseFloat(fontSize)));
        }

        String fontAlign = _view.getStyleString("font-align");
        if (!TextUtils.isEmpty(fontAlign)) {
            // "0.5,0.5" centers both ways, "0,0.5" centers vertically only, and any other
            // non-empty value centers horizontally only.
            if ("0.5,0.5".equals(fontAlign)) {
                setGravity(Gravity.CENTER);
            } else if ("0,0.5".equals(fontAlign)) {
                setGravity(Gravity.CENTER_VERTICAL);
            } else {
                setGravity(Gravity.CENTER_HORIZONTAL);
            }
        }
        //font-color
        XulStyle fc = _view.getStyle("font-color");
        if (fc != null) {
            XulPropParser.xulParsedStyle_FontColor fc_ = (XulPropParser.xulParsedStyle_FontColor) fc.getParsedValue();

            setTextColor(fc_.val);
        }
        //background-color
        XulStyle bkgColor = _view.getStyle("background-color");
        if (bkgColor != null) {
            XulPropParser.xulParsedStyle_BackgroundColor bkgColor_ = (XulPropParser.xulParsedStyle_BackgroundColor) bkgColor.getParsedValue();
            setBackgroundColor(bkgColor_.val);
        } else {
            // 0xffffff has an alpha of zero, so without a background-color style the background is
            // fully transparent.
            setBackgroundColor(0xffffff);
        }

    }

    /**
     * Counts each character as taking txtSize + 7 pixels of height and compares the total with the
     * view height minus the unscaled padding-top/bottom (0 if unparsable). Example: size 20 and 10
     * chars need 270; height 200 with paddings 10 and 10 leaves 180, so the text is cut.
     */
    private String dealText(String txt, float txtSize) {
        String padding_top = _view.getStyleString("padding-top");
        String padding_bottom = _view.getStyleString("padding-bottom");
        int length = txt.length();
        int oneLineLen = (int) txtSize + 7;
        int allLine = length * oneLineLen;
        int dealLen = _view.getHeight() - XulUtils.tryParseInt(padding_top, 0) - XulUtils.tryParseInt(padding_bottom, 0);
        String r = txt;
        if (allLine > dealLen) {
            r = addEllipsis(txt, length, oneLineLen, dealLen);
        }
        return r;
    }

    /**
     * Finds the first index whose cumulative height exceeds dealLen and keeps one character fewer
     * to make room for "...". For 27 per char and 180 available, index 6 overflows (189), so 5
     * characters plus the ellipsis remain. If nothing fits, only "..." is returned.
     */
    private String addEllipsis(String text, int length, int oneTxtLen, int dealLen) {
        String ellipsis = "...";
        int end = length;
        int cur = 0;
        for (int i = 0; i < length; i++) {
            cur += oneTxtLen;
            if (cur > dealLen) {
                end = i;
                break;
            }
        }
        text = text.substring(0, Math.max(end - 1, 0));
        if (text.isEmpty()) {
            return ellipsis;
        }
        char c = text.charAt(text.length() - 1);
        // A printable ASCII last character (0x21 to 0x7e) gets a space before the ellipsis; any
        // other character gets the ellipsis appended directly.
        if (c >= 0x21 && c <= 0x7e) {
            text = text + " " + ellipsis;
        } else {
            text = text + ellipsis;
        }
        return text;
    }


}
