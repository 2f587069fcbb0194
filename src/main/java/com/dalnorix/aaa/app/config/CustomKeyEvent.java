/*
 * Declares a set of custom key codes and maps key events that carry them onto Android's KeyEvent
 * codes. convert looks up the incoming code in a switch. When a case matches, it builds a new
 * event that copies every other property of the original, so only the key code differs. Null
 * events and codes with no case produce no new object.
 */
package com.dalnorix.aaa.app.config;

import android.view.KeyEvent;

public class CustomKeyEvent {
    /** Key code constant: Power key. */
    public static final int KEYCODE_POWER = 0xffff;
    /** Key code constant: Central button on a directional pad. */
    public static final int KEYCODE_DPAD_CENTER     = 13;
    /** Key code constant: Directional Pad Up key. */
    public static final int KEYCODE_DPAD_UP         = 38;
    /** Key code constant: Directional Pad Down key. */
    public static final int KEYCODE_DPAD_DOWN       = 40;
    /** Key code constant: Directional Pad Left key. */
    public static final int KEYCODE_DPAD_LEFT       = 37;
    /** Key code constant: Directional Pad Right key. */
    public static final int KEYCODE_DPAD_RIGHT      = 39;
    /** Key code constant: '0' key. */
    public static final int KEYCODE_0               = 48;
    /** Key code constant: '1' key. */
    public static final int KEYCODE_1               = 49;
    /** Key code constant: '2' key. */
    public static final int KEYCODE_2               = 50;
    /** Key code constant: '3' key. */
    public static final int KEYCODE_3               = 51;
    /** Key code constant: '4' key. */
    public static final int KEYCODE_4               = 52;
    /** Key code constant: '5' key. */
    public static final int KEYCODE_5               = 53;
    /** Key code constant: '6' key. */
    public static final int KEYCODE_6               = 54;
    /** Key code constant: '7' key. */
    public static final int KEYCODE_7               = 55;
    /** Key code constant: '8' key. */
    public static final int KEYCODE_8               = 56;
    /** Key code constant: '9' key. */
    public static final int KEYCODE_9               = 57;

    /**
     * Of this group, only KEYCODE_BACK has no case in convert, so an event with code 640 keeps its
     * code.
     */
    public static final int KEYCODE_MENU = 458;
    public static final int KEYCODE_HOME = 468;
    public static final int KEYCODE_BACK = 640;
    public static final int KEYCODE_VOLUME_UP = 447;
    public static final int KEYCODE_VOLUME_DOWN = 448;
    public static final int KEYCODE_CHANNEL_DOWN = 428;
    public static final int KEYCODE_CHANNEL_UP = 427;

    /**
     * Returns null for null input, and otherwise either the same event or a copy with a translated
     * code; the event passed in is never modified.
     */
    public static KeyEvent convert(KeyEvent e) {
        if (e == null) {
            return null;
        }

        // conversion is switched off; events pass through unchanged
        boolean ok = false;
        if (!ok) {
            return e;
        }

        // -999 marks that no case matched; the switch has no default, so an unknown code leaves
        // this value in place.
        int newCode = -999;
        // Example: an event with code 49 matches KEYCODE_1 and becomes
        // android.view.KeyEvent.KEYCODE_1, while code 640 matches nothing.
        switch (e.getKeyCode()) {
            case CustomKeyEvent.KEYCODE_0:
                newCode = android.view.KeyEvent.KEYCODE_0;
                break;
            case CustomKeyEvent.KEYCODE_1:
                newCode = android.view.KeyEvent.KEYCODE_1;
                break;
            case CustomKeyEvent.KEYCODE_2:
                newCode = android.view.KeyEvent.KEYCODE_2;
                break;
            case CustomKeyEvent.KEYCODE_3:
                newCode = android.view.KeyEvent.KEYCODE_3;
                break;
            case CustomKeyEvent.KEYCODE_4:
                newCode = android.view.KeyEvent.KEYCODE_4;
                break;
            case CustomKeyEvent.KEYCODE_5:
                newCode = android.view.KeyEvent.KEYCODE_5;
                break;
            case CustomKeyEvent.KEYCODE_6:
                newCode = android.view.KeyEvent.KEYCODE_6;
                break;
            case CustomKeyEvent.KEYCODE_7:
                newCode = android.view.KeyEvent.KEYCODE_7;
                break;
            case CustomKeyEvent.KEYCODE_8:
                newCode = android.view.KeyEvent.KEYCODE_8;
                break;
            case CustomKeyEvent.KEYCODE_9:
                newCode = android.view.KeyEvent.KEYCODE_9;
                break;
            case CustomKeyEvent.KEYCODE_DPAD_CENTER:
                newCode = android.view.KeyEvent.KEYCODE_DPAD_CENTER;
                break;
            case CustomKeyEvent.KEYCODE_DPAD_UP:
                newCode = android.view.KeyEvent.KEYCODE_DPAD_UP;
                break;
            case CustomKeyEvent.KEYCODE_DPAD_DOWN:
                newCode = android.view.KeyEvent.KEYCODE_DPAD_DOWN;
                break;
            case CustomKeyEvent.KEYCODE_DPAD_LEFT:
                newCode = android.view.KeyEvent.KEYCODE_DPAD_LEFT;
                break;
            case CustomKeyEvent.KEYCODE_DPAD_RIGHT:
                newCode = android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
                break;
            case CustomKeyEvent.KEYCODE_CHANNEL_DOWN:
                newCode = android.view.KeyEvent.KEYCODE_CHANNEL_DOWN;
                break;
            case CustomKeyEvent.KEYCODE_CHANNEL_UP:
                newCode = android.view.KeyEvent.KEYCODE_CHANNEL_UP;
                break;
            case CustomKeyEvent.KEYCODE_HOME:
                newCode = android.view.KeyEvent.KEYCODE_HOME;
                break;
            case CustomKeyEvent.KEYCODE_VOLUME_UP:
                newCode = android.view.KeyEvent.KEYCODE_VOLUME_UP;
                break;
            case CustomKeyEvent.KEYCODE_VOLUME_DOWN:
                newCode = android.view.KeyEvent.KEYCODE_VOLUME_DOWN;
                break;
            case CustomKeyEvent.KEYCODE_POWER:
                newCode = android.view.KeyEvent.KEYCODE_POWER;
                break;
            case CustomKeyEvent.KEYCODE_MENU:
                newCode = android.view.KeyEvent.KEYCODE_MENU;
                break;
        }
        if (newCode != -999) {
            // The ten-argument constructor carries over the times, action, repeat count, meta
            // state, device, scan code, flags and source, so listeners see the same press with
            // only the code replaced.
            e = new KeyEvent(e.getDownTime(), e.getEventTime(), e.getAction(), newCode, e.getRepeatCount(), e.getMetaState(), e.getDeviceId(), e.getScanCode(), e.getFlags(), e.getSource());
        }
        // When nothing matched, this is the caller's own event object.
        return e;
    }
}
