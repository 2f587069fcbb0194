/*
 * Shows a fixed-size splash dialog with one spinning image and no text, scaled by the global XUL
 * factors. onCreate sizes the window and calls setupViews, which scales and places the image,
 * loads it from assets and starts an endless rotation. show restarts the rotation on each call and
 * dismiss clears it.
 */
package com.dalnorix.aaa.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.dalnorix.aaa.app.R;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulUtils;

import java.io.IOException;
import java.io.InputStream;

public class SplashLoadingDialog extends AppBaseProgressDialog {

    private Context mContext;

    public SplashLoadingDialog(Context context) {
        super(context);
        mContext = context;
    }

    public SplashLoadingDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
    }

    private ImageView iv_progress;

    private RotateAnimation rotateAnimation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_progress_dialog);

        WindowManager.LayoutParams parames = getWindow().getAttributes();
        // The window is 300 units per side times each axis factor and is centred; a factor of 1.0
        // gives 300 px.
        parames.width = XulUtils.roundToInt(XulManager.getGlobalXScalar() * 300);
        parames.height = XulUtils.roundToInt(XulManager.getGlobalYScalar() * 300);
        parames.gravity = Gravity.CENTER;
        getWindow().setAttributes(parames);

        setupViews(savedInstanceState);
    }


    private void setupViews(Bundle savedInstanceState) {
        iv_progress = (ImageView)findViewById(R.id.iv_progress);

        // The image is 180 units per side, so 180 px at a factor of 1.0, with a top margin of 30
        // units scaled by the Y factor.
        iv_progress.getLayoutParams().width = XulUtils.roundToInt(XulManager.getGlobalXScalar() * 180);
        iv_progress.getLayoutParams().height = XulUtils.roundToInt(XulManager.getGlobalYScalar() * 180);

        ((ViewGroup.MarginLayoutParams)iv_progress.getLayoutParams()).setMargins(0, XulUtils.roundToInt(30 * XulManager.getGlobalYScalar()), 0,0);

        iv_progress.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // One full turn every 1800 ms about the image centre, at a linear rate and repeated
        // without end (-1).
        rotateAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(1800);
        rotateAnimation.setRepeatCount(-1);

        // An asset that can't be opened leaves the image without a background; the rotation still
        // starts.
        try {
            InputStream loadingImg = mContext.getAssets().open("loading/loading_splash.png");
            Bitmap loadImg = BitmapFactory.decodeStream(loadingImg);
            iv_progress.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), loadImg));
        } catch (IOException e) {
        }
        iv_progress.startAnimation(rotateAnimation);
    }

    /**
     * Uses fields set in setupViews, so it works only after onCreate.
     */
    public void start() {
        iv_progress.startAnimation(rotateAnimation);
    }

    @Override
    public void show() {
        // Only the first call shows the dialog; every call restarts the rotation.
        if (!isShowing()) {
            super.show();
        }
        start();
    }

    @Override
    public void dismiss() {
        if (isShowing()) {
            super.dismiss();
        }
        // Stops the endless rotation so it does not keep running after the dialog closes.
        iv_progress.clearAnimation();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
