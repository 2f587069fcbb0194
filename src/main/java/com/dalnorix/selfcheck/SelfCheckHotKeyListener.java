/*
 * Keeps a rolling text of recent key presses, compares its tail against registered sequences and
 * posts the matched action to the main thread. register and listenKeyInput share the lists and the
 * input buffer under the class lock; the action itself runs outside it.
 */
package com.dalnorix.selfcheck;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.ArrayList;

/**
 * 隐藏热键：按键依次转换为字符（A-Z、0-9，其它键为空白），输入末尾与登记的序列一致时在主线程执行对应动作
 */
public class SelfCheckHotKeyListener {

    /**
     * sequences and actions are parallel lists: index i of one belongs to index i of the other.
     */
    private static final ArrayList<char[]> sequences = new ArrayList<>();
    private static final ArrayList<Runnable> actions = new ArrayList<>();
    private static final StringBuilder input = new StringBuilder();
    private static final int MAX_INPUT = 32;

    public static synchronized void register(char[] sequence, Runnable action) {
        sequences.add(sequence);
        actions.add(action);
    }

    public static void listenKeyInput(int keyCode) {
        // SelfCheckHelper registers its hotkey when the class is first used.
        SelfCheckHelper.getInstance();
        Runnable matched = null;
        synchronized (SelfCheckHotKeyListener.class) {
            input.append(toChar(keyCode));
            if (input.length() > MAX_INPUT) {
                // Keeps only the last 32 characters: a 33rd key drops the oldest one, so a
                // sequence longer than 32 can never match.
                input.delete(0, input.length() - MAX_INPUT);
            }
            for (int i = 0; i < sequences.size(); i++) {
                String sequence = new String(sequences.get(i));
                // The first registered sequence that matches wins; clearing the input stops the
                // same presses from firing again on the next key.
                if (sequence.length() > 0 && input.toString().endsWith(sequence)) {
                    matched = actions.get(i);
                    input.setLength(0);
                    break;
                }
            }
        }
        if (matched != null) {
            new Handler(Looper.getMainLooper()).post(matched);
        }
    }

    private static char toChar(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            return (char) ('A' + keyCode - KeyEvent.KEYCODE_A);
        }
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return (char) ('0' + keyCode - KeyEvent.KEYCODE_0);
        }
        return ' ';
    }
}
