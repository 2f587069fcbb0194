/*
 * Keeps a ThreadLocal stack of nanoTime starts and logs elapsed milliseconds through the SDK Log,
 * so output appears only in debug mode.
 */
package com.dalnorix.data.acquisition.utils;

import java.util.ArrayDeque;

/**
 * 耗时统计：start 与 end 成对调用，可嵌套，按线程分别计时
 */
public class Timer {
    private static final ThreadLocal<ArrayDeque<Long>> STARTS = new ThreadLocal<ArrayDeque<Long>>() {
        @Override
        protected ArrayDeque<Long> initialValue() {
            return new ArrayDeque<>();
        }
    };

    public static void start() {
        STARTS.get().push(System.nanoTime());
    }

    public static void end(String label) {
        // poll takes the most recently pushed start, so nested pairs match inner to outer, and an
        // end without a start logs nothing. Integer division truncates, so 2,900,000 ns logs 2ms.
        Long start = STARTS.get().poll();
        if (start != null) {
            Log.d("-TIMER   ", label + " cost " + (System.nanoTime() - start) / 1000000 + "ms");
        }
    }
}
