/*
 * Shows a fixed-size dialog with a spinning loading image and a text message, sized from the
 * global XUL scale factors. onCreate inflates the layout, sizes the window and calls setupViews,
 * which scales the views, loads the image from assets and builds an endless rotation. show
 * restarts the rotation on every call and dismiss clears it, so the spinner runs only while the
 * dialog is up. The views are bound only after onCreate, which Dialog runs on the first show.
 */
package com.dalnorix.aaa.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnorix.aaa.app.R;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;

import java.io.IOException;
import java.io.InputStream;

public class MyProgressDialog extends AppBaseProgressDialog {

    private Context mContext;

    public MyProgressDialog(Context context) {
        super(context);
        mContext = context;
    }

    public MyProgressDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
    }

    private ImageView iv_progress;
    private TextView tv_message;

    private RotateAnimation rotateAnimation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_dialog);

        WindowManager.LayoutParams parames = getWindow().getAttributes();
        // Scales a 300-unit box by each axis factor; with an X factor of 1.5 the width is
        // round(450.0) = 450 px, and the window is centred.
        parames.width = XulUtils.roundToInt(XulManager.getGlobalXScalar() * 300);
        parames.height = XulUtils.roundToInt(XulManager.getGlobalYScalar() * 300);
        parames.gravity = Gravity.CENTER;
        getWindow().setAttributes(parames);

        setupViews(savedInstanceState);
    }


    private void setupViews(Bundle savedInstanceState) {
        iv_progress = (ImageView)findViewById(R.id.iv_progress);
        tv_message = (TextView)findViewById(R.id.tv_message);

        tv_message.getPaint().setTypeface(XulRenderContext.getDefTypeFace());
        // The image is 150 units per side times the axis factor, with a top margin of 30 units
        // scaled by the Y factor.
        iv_progress.getLayoutParams().width = XulUtils.roundToInt(XulManager.getGlobalXScalar() * 150);
        iv_progress.getLayoutParams().height = XulUtils.roundToInt(XulManager.getGlobalYScalar() * 150);

        ((ViewGroup.MarginLayoutParams)iv_progress.getLayoutParams()).setMargins(0, XulUtils.roundToInt(30 * XulManager.getGlobalYScalar()), 0,0);

        iv_progress.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Turns from 0 to 359 degrees about the image centre; with a 700 ms duration, linear
        // timing and a repeat count of -1, it spins at a steady rate without end.
        rotateAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(700);
        rotateAnimation.setRepeatCount(-1);

        // If the asset can't be opened, the image gets no background, but the animation below
        // still starts.
        try {
            InputStream loadingImg = mContext.getAssets().open("loading/Loading_new.png");
            Bitmap loadImg = BitmapFactory.decodeStream(loadingImg);
            iv_progress.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), loadImg));
        } catch (IOException e) {
        }
        iv_progress.startAnimation(rotateAnimation);

        tv_message.setText("加载中...");
        // The size is in raw pixels: 39 times the Y factor, so a factor of 1.0 gives 39 px.
        tv_message.setTextSize(TypedValue.COMPLEX_UNIT_PX, XulUtils.roundToInt(39 * XulManager.getGlobalYScalar()));
    }

    /**
     * Depends on iv_progress and rotateAnimation, which setupViews assigns during onCreate.
     */
    public void start() {
        iv_progress.startAnimation(rotateAnimation);
    }

    @Override
    public void show() {
        // The guard stops a second super.show on a dialog that is already open, while start still
        // restarts the spin.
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
        // This stops the endless rotation. It needs the view, so it is skipped before the first
        // show.
        if (iv_progress != null) {
            iv_progress.clearAnimation();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
