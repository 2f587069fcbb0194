/*
 * Reads the text of the latest toast under Robolectric by going into its view rather than its
 * message. The toast's root ViewGroup must hold a CustomToastView as its first child; that view's
 * private renderContext field is read by reflection and searched for the item id-toast-text.
 */
package com.dalnorix.aaa.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dalnorix.aaa.app.widget.CustomToastView;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

import org.robolectric.shadows.ShadowToast;

/** What the app's last toast (CustomToast: a toast page in a CustomToastView) says. */
final class ToastText {
    private ToastText() {
    }

    static String text() {
        Toast toast = ShadowToast.getLatestToast();
        View view = toast == null ? null : toast.getView();
        // Returns null when no toast has been shown, when its view is not a group, or when the
        // group is empty.
        if (!(view instanceof ViewGroup) || ((ViewGroup) view).getChildCount() == 0) {
            return null;
        }
        try {
            java.lang.reflect.Field f = CustomToastView.class.getDeclaredField("renderContext");
            f.setAccessible(true);
            XulRenderContext ctx = (XulRenderContext) f.get(((ViewGroup) view).getChildAt(0));
            XulView text = ctx.findItemById("id-toast-text");
            return text == null ? null : text.getAttrString("text");
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible renderContext field fails the test outright instead of
            // reading as no toast.
            throw new IllegalStateException(e);
        }
    }
}
