/*
 * Shortens text so that, together with a fixed prefix label, it fits within about twice maxWidth
 * pixels at the scaled font size.
 */
package com.dalnorix.aaa.app.helper;

import android.graphics.Paint;
import android.text.TextUtils;

public class TextWithEllipsisHelper {

    public static String operateTextWithEllipsis(String intro, int maxWidth, int font_size, float xScalar){
        String afterOperateStr = null;
        // Returns null when the text is empty or any size argument is zero.
        if (!TextUtils.isEmpty(intro) && 0 != maxWidth && 0 != font_size && xScalar != 0){
            float textWidthInPixel = 0;//字符串的宽度（像素）
            Paint paint = new Paint();
            paint.setTextSize(font_size * xScalar);
            textWidthInPixel += paint.measureText("简介：");
            for (int i = 0; i < intro.length(); i++){
                String str = intro.substring(i, i + 1);
                float textWidth = paint.measureText(str);
                textWidthInPixel += textWidth;
                // Example: if the total passes the limit at i = 10, the result is the first 6
                // characters plus six dots; below i = 4 only the dots remain.
                if (textWidthInPixel > 2 * maxWidth){
                    afterOperateStr = intro.substring(0, Math.max(0, i - 4)) + "......";
                    break;
                }
                // Stays the full text unless the loop breaks.
                afterOperateStr = intro;
            }
        }
        return afterOperateStr;
    }
}
