/*
 * Couples an EditText to a XulView in both directions. Typing runs the TextWatcher, which copies
 * the text into the item's "text" attribute and tells the AddDeleteListener whether the text grew
 * or shrank. Values from the XUL side arrive through setAttr() and extSyncData() with syncing set,
 * so they update the item without reaching the listener. copyToView() writes only changed values,
 * which stops the two sides from calling each other in a loop. Font size and colour, background
 * and padding are read from the item and scaled by the page's scalars.
 */
package com.dalnorix.aaa.app.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.Prop.XulStyle;
import com.dalnorix.xul.Utils.XulPropParser;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;

import java.util.HashMap;

/**
 * Text input in place of its XUL item. The item's "text" attribute always holds what the box
 * holds, so pages read the input from the XulView. Other attributes set on the box, such as
 * "index", are kept and copied to the item too.
 */
public class XulExt_ExternalEditBox extends EditText implements IXulExternalView {

    /**
     * Gets one call per text change, judged by length. Pasting three characters gives a single
     * addOne(), and a change that keeps the length gives no call.
     */
    public interface AddDeleteListener {
        void addOne();

        void deleteOne();
    }

    XulView _view;
    /**
     * Attributes other than "text" and "cursor_visible", as last set through setAttr().
     */
    private final HashMap<String, String> attrs = new HashMap<>();
    /**
     * Holds a single listener. addListener() replaces it, and null removes it.
     */
    private AddDeleteListener listener;
    // True while the text is set from the XUL side, so only typing reaches the listener.
    private boolean syncing = false;

    public XulExt_ExternalEditBox(Context context, XulView view) {
        super(context);
        _view = view;
        setSingleLine(true);
        // Stops the on-screen keyboard from taking over the whole screen for this box.
        setImeOptions(getImeOptions() | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        addTextChangedListener(new TextWatcher() {
            private int before;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Length before the change, compared in afterTextChanged.
                before = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs for changes from either side, so the item's "text" follows the box even
                // while syncing.
                copyToView("text", s.toString());
                if (syncing || listener == null) {
                    return;
                }
                if (s.length() > before) {
                    listener.addOne();
                } else if (s.length() < before) {
                    listener.deleteOne();
                }
            }
        });
        // Reads the item's text and style right away, so the XulView must already have an owner
        // page.
        extSyncData();
        // Padding is read only here, and extSyncData() does not apply it again.
        syncPadding();
    }

    public void addListener(AddDeleteListener l) {
        listener = l;
    }

    @Override
    public void extMoveTo(int x, int y, int w, int h) {
        ExternalViewHelper.moveTo(this, x, y, w, h);
    }

    @Override
    public void extMoveTo(Rect rect) {
        extMoveTo(rect.left, rect.top, rect.width(), rect.height());
    }

    /**
     * Typed characters and DEL edit the box. D-pad, OK and BACK stay with the page, so focus
     * moves on as usual.
     */
    @Override
    public boolean extOnKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BACK:
                // Returning false leaves these keys to the page.
                return false;
            default:
                return dispatchKeyEvent(event);
        }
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
        ExternalViewHelper.removeFromParent(this);
    }

    @Override
    public String getAttr(String attrname, String defvalue) {
        if ("text".equals(attrname)) {
            // Always the live text of the box, never a stored copy.
            return getText().toString();
        }
        if ("cursor_visible".equals(attrname)) {
            return String.valueOf(isCursorVisible());
        }
        String value = attrs.get(attrname);
        return value == null ? defvalue : value;
    }

    @Override
    public boolean setAttr(String attrname, String attrvalue) {
        if ("text".equals(attrname)) {
            setTextFromXul(attrvalue);
        } else if ("cursor_visible".equals(attrname)) {
            // Any value other than "true", in any case, hides the cursor.
            setCursorVisible(Boolean.parseBoolean(attrvalue));
        } else {
            attrs.put(attrname, attrvalue);
        }
        // For "text" the watcher has already copied the value, so this finds it equal and writes
        // nothing. A null value is never written.
        copyToView(attrname, attrvalue);
        // Every name counts as handled.
        return true;
    }

    @Override
    public void extSyncData() {
        String text = _view.getAttrString("text");
        // A null text leaves the box's text as it is.
        if (text != null) {
            setTextFromXul(text);
        }
        String cursorVisible = _view.getAttrString("cursor_visible");
        if (!TextUtils.isEmpty(cursorVisible)) {
            setCursorVisible(Boolean.parseBoolean(cursorVisible));
        }
        double xScalar = _view.getOwnerPage().getXScalar();
        XulStyle fs = _view.getStyle("font-size");
        if (fs != null) {
            // Font size is scaled by the page's x scalar only, e.g. 24 at a scalar of 1.5 gives 36
            // pixels.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (((XulPropParser.xulParsedStyle_FontSize) fs.getParsedValue()).val * xScalar));
        }
        XulStyle fc = _view.getStyle("font-color");
        if (fc != null) {
            setTextColor(((XulPropParser.xulParsedStyle_FontColor) fc.getParsedValue()).val);
        }
        XulStyle bkgColor = _view.getStyle("background-color");
        // Without background-color the box is transparent and the item's own look shows.
        setBackgroundColor(bkgColor == null ? 0 : ((XulPropParser.xulParsedStyle_BackgroundColor) bkgColor.getParsedValue()).val);
    }

    private void setTextFromXul(String text) {
        String value = text == null ? "" : text;
        // Equal text is not set again, so the cursor stays where it is.
        if (!value.equals(getText().toString())) {
            syncing = true;
            try {
                setText(value);
                // Puts the cursor at the end of the new text.
                setSelection(value.length());
            } finally {
                // Cleared in finally, so an exception from setText cannot leave the listener
                // switched off.
                syncing = false;
            }
        }
    }

    // Copies only a changed value, so a view that hands the value back ends the exchange.
    private void copyToView(String name, String value) {
        if (value != null && !value.equals(_view.getAttrString(name))) {
            _view.setAttr(name, value);
        }
    }

    /**
     * 4 on each side unless "padding" or padding-* say otherwise, scaled like the page.
     */
    private void syncPadding() {
        int[] p = {4, 4, 4, 4};
        XulStyle padding = _view.getStyle("padding");
        if (padding != null) {
            XulPropParser.xulParsedProp_PaddingMargin v = (XulPropParser.xulParsedProp_PaddingMargin) padding.getParsedValue();
            // The shorthand replaces all four defaults, in left, top, right, bottom order.
            p = new int[]{v.left, v.top, v.right, v.bottom};
        }
        String[] sides = {"padding-left", "padding-top", "padding-right", "padding-bottom"};
        for (int i = 0; i < sides.length; i++) {
            XulStyle side = _view.getStyle(sides[i]);
            if (side != null) {
                // A single side overrides both the shorthand and the default.
                p[i] = ((XulPropParser.xulParsedStyle_PaddingMarginVal) side.getParsedValue()).val;
            }
        }
        XulPage page = _view.getOwnerPage();
        // Left and right scale by the x scalar and top and bottom by the y scalar, then are
        // rounded, e.g. the default 4 at a scalar of 1.5 gives 6 pixels.
        setPadding(XulUtils.roundToInt(p[0] * page.getXScalar()), XulUtils.roundToInt(p[1] * page.getYScalar()),
                XulUtils.roundToInt(p[2] * page.getXScalar()), XulUtils.roundToInt(p[3] * page.getYScalar()));
    }
}
