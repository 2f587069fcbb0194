/*
 * Boot screen that plays cached ads or falls back to a bundled logo image. The constructor loads
 * the persisted node "cache_boot_ad_info" and collects video and image file paths plus a show
 * time. startBootAd then picks video ads first, then image ads, and otherwise the asset logo. Each
 * mode posts a TimerRunnable after bootAdShowTime that calls
 * BootViewDealEvent.onBootViewShowFinish, and video events are forwarded to
 * BootVideoAdPlayerEvent. Both listeners are read only when a callback fires. As an
 * IXulExternalView it can be moved, shown and hidden by XUL; extDestroy drops pending timer and
 * slide callbacks.
 */
package com.dalnorix.aaa.app.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalnorix.aaa.app.player.XulMediaPlayer;
import com.dalnorix.aaa.app.player.impl.XulAndroidPlayer;
import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class BootView extends FrameLayout implements IXulExternalView
{
	private static final String TAG = BootView.class.getSimpleName();
	/**
	 * Milliseconds; used when the cached data has no show_time node, and always in logo mode.
	 */
	private static final long DEFAULT_BOOT_VIEW_SHOW_TIME = 3000L;
	private static final String DEFAULT_BOOT_LOGO_IMAGE_PATH = "images/bkg/default.jpg";
	private String bootLogoImgPath; //启动logo路径。如果没有获取到广告，则显示此默认画面。

	// 广告
	private ArrayList<String> videoAdPathList;
	/**
	 * Milliseconds. It comes from the cached show_time value in seconds times 1000, so "5" gives
	 * 5000.
	 */
	private long bootAdShowTime;
	private ArrayList<String> imageAdPathList;

	// 广告Video
	private XulAndroidPlayer player ;
	/**
	 * Index of the next video to open; it is already 1 once the first video has been started.
	 */
	private int videoAdIdx = 0;

	private String imageAdAction;
	/**
	 * Kept as a string and parsed in ImageSwitchRunnable as the seconds for one full cycle over
	 * all images.
	 */
	private String imageAdInterval;

	private ImageView bootImgAd;
	private ImageView bootLogoImg;
	/**
	 * Index of the image shown by the next slide step; wraps back to 0 in imageSwitch.
	 */
	private int showImgAdIdx = 0;
	private ArrayList<Bitmap> imgAdBitmapList;


	private XulDataNode cacheBootAdInfo;
	private Context context;

	private BootViewDealEvent dealEvent;

	/**
	 * Created with the constructing thread's looper. The timer and slide runnables share it so
	 * that extDestroy can remove both with one call.
	 */
	private Handler timerHandler = new Handler();

	public enum BootViewMode{
		VIDEO_AD,
		IMAGE_AD,
		LOGO_AD
	}
	private BootViewMode bootViewMode;

	public BootView(Context context)
	{
		super(context);
		this.videoAdPathList = new ArrayList<String>();
		this.imageAdPathList = new ArrayList<String>();
		this.context = context;

		this.bootLogoImgPath = DEFAULT_BOOT_LOGO_IMAGE_PATH;

		// Both parsers read the same show_time node, so running them in either order gives the
		// same bootAdShowTime.
		cacheBootAdInfo = getCacheBootAdInfo();
		parserCacheBootImgAdInfo(cacheBootAdInfo);
        parserCacheBootVideoAdInfo(cacheBootAdInfo);
	}

	public XulDataNode getCacheBootAdInfo(){
		XulDataNode BootAdInfo = ProviderCacheManager.loadPersistentXulDataNode("cache_boot_ad_info");
		return BootAdInfo;
	}

	/**
	 * 组装缓存至本地的BootAd数据中的ImgAd信息
	 * @param iData
	 */
	private void parserCacheBootImgAdInfo(final XulDataNode iData){
		if(iData != null){
			XulDataNode imageListNode = iData.getChildNode("image_list");
			if(imageListNode != null){
				XulDataNode bootAdShowTimeNode = iData.getChildNode("show_time");
				if(bootAdShowTimeNode != null){
					// Integer.parseInt throws NumberFormatException on a non-numeric value, and
					// that exception escapes the constructor.
					bootAdShowTime = Integer.parseInt(bootAdShowTimeNode.getValue()) * 1000;
				}else{
					bootAdShowTime = DEFAULT_BOOT_VIEW_SHOW_TIME;
				}
				XulLog.i(TAG, "parserCacheBootImgAdInfo bootAdShowTime: "+bootAdShowTime);
				this.imageAdAction = imageListNode.getAttributeValue("action");
				this.imageAdInterval = imageListNode.getAttributeValue("interval");
				XulLog.i(TAG, "parserCacheBootImgAdInfo imageAdAction: "+this.imageAdAction+", imageAdInterval: "+this.imageAdInterval);
				XulDataNode imageListItemNode = imageListNode.getFirstChild();
				while(imageListItemNode != null){
					// Paths are appended in child order, which is the order the ads are later
					// shown.
					this.imageAdPathList.add(imageListItemNode.getAttributeValue("native_path"));
					XulLog.i(TAG, "parserCacheBootImgAdInfo image ad native path: "+imageListItemNode.getAttributeValue("native_path"));
					imageListItemNode = imageListItemNode.getNext();
				}

			}
		}
	}

    /**
     * 组装本地的AD数据中的videoAd信息
     * @param iData
     */
    private void parserCacheBootVideoAdInfo(XulDataNode iData){
        if(iData != null){
            XulDataNode videoListNode = iData.getChildNode("video_list");
            if(videoListNode != null){
                XulDataNode bootAdShowTimeNode = iData.getChildNode("show_time");
                if(bootAdShowTimeNode != null){
                    bootAdShowTime = Integer.parseInt(bootAdShowTimeNode.getValue()) * 1000;
                }else{
                    bootAdShowTime = DEFAULT_BOOT_VIEW_SHOW_TIME;
                }
                XulLog.i(TAG, "parserCacheBootVideoAdInfo bootAdShowTime: "+bootAdShowTime);
                XulDataNode videoListItemNode = videoListNode.getFirstChild();
                while(videoListItemNode != null){
                    this.videoAdPathList.add(videoListItemNode.getAttributeValue("native_path"));
                    XulLog.i(TAG,"parserBootVideoAd video ad native path:"+videoListItemNode.getAttributeValue("native_path"));
                    videoListItemNode = videoListItemNode.getNext();
                }
            }
        }
    }

	/**
	 * Videos take precedence even if images are also cached; the logo is used only when both path
	 * lists are empty.
	 */
	public void startBootAd(){
		if(videoAdPathList != null && videoAdPathList.size()>0){
			initBootVideoAdView(videoAdPathList);
		}else if(imageAdPathList != null && imageAdPathList.size() >0){
			initBootImgAdView(imageAdPathList);
		}else{
			initBootDefaultImgAdView(this.bootLogoImgPath);
		}
	}

	private void initBootVideoAdView(final ArrayList<String> videoAdPathList)
	{
		XulLog.d(TAG, "initBootVideoAdView");
		bootViewMode = BootViewMode.VIDEO_AD;
		player = new XulAndroidPlayer(true, true);
		LayoutParams lp = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Makes this view fill its parent before it is handed to the player as its container.
		this.setLayoutParams(lp);
		player.init(context, this);
		player.setEventListener(new XulMediaPlayer.XulMediaPlayerEvents()
		{
			@Override
			public boolean onError(XulMediaPlayer xmp, int errorType,
					final String msg) {
				// On a playback error the player is stopped, the view switches to logo mode (which
				// posts its own timer), and the listener is told.
				xmp.stop();
				initBootDefaultImgAdView(bootLogoImgPath);
				if(playerEvent != null){
					playerEvent.onError();
				}
				return true;
			}

			@Override
			public void onDestroy(XulMediaPlayer xmp) {

			}

			@Override
			public boolean onBuffering(XulMediaPlayer xmp, boolean buf,
					float percentage) {
				return false;
			}

			@Override
			public boolean onPrepared(XulMediaPlayer xmp) {
				if(playerEvent != null){
					playerEvent.onPrepared();
				}
				return true;
			}

			@Override
			public boolean onSeekComplete(XulMediaPlayer xmp, long pos) {
				return false;
			}

			@Override
			public boolean onProgress(XulMediaPlayer xmp, long pos) {
				return false;
			}

			@Override
			public boolean onComplete(XulMediaPlayer xmp) {
				// Chains the list. With two paths, the first is opened at start and idx becomes 1.
				// The first completion opens index 1 and idx becomes 2. The second completion
				// finds idx == size and reports onCompletion.
				if(videoAdPathList != null && videoAdIdx <videoAdPathList.size()){
					player.open(videoAdPathList.get(videoAdIdx));
					player.play();
					videoAdIdx++;
				}else{
					if(playerEvent != null){
						playerEvent.onCompletion();
					}
				}
				return true;
			}
		});
		if (videoAdPathList != null)
		{
			if(videoAdPathList.size()>0){
				player.open(videoAdPathList.get(0));
				player.play();
				videoAdIdx++;
			}
		}
		// The finish timer runs independently of playback, so it can fire before all videos end.
		timerHandler.postDelayed(new TimerRunnable(), bootAdShowTime);
	}

	/**
	 *
	 * 初始化Boot图片广告
	 * @param imageAdPathList
	 */
	private void initBootImgAdView(final ArrayList<String> imageAdPathList){
		XulLog.i(TAG, "initBootImgAdView");
		bootViewMode = BootViewMode.IMAGE_AD;
		bootImgAd = new ImageView(context);
		// All images are decoded up front, one entry per path.
		imgAdBitmapList = getBootImgAdBitmap(imageAdPathList);
		if(imgAdBitmapList != null && imgAdBitmapList.size()>0){
			// The first bitmap is set even if it is null; layout params and scaling are applied
			// only when it decoded.
			bootImgAd.setImageBitmap(imgAdBitmapList.get(0));
			if(imgAdBitmapList.get(0) != null){
				LayoutParams bootAdImgLp = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				bootAdImgLp.gravity = Gravity.CENTER;
				bootImgAd.setLayoutParams(bootAdImgLp);
				bootImgAd.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			addView(bootImgAd);
			bootImgAd.setVisibility(View.VISIBLE);
			//如果是有多张轮播的图片，则开始线程轮播
			if("slide".equals(imageAdAction)){
				// Called directly, not posted: it shows the first image at once and schedules the
				// next switch itself.
				new ImageSwitchRunnable().run();
			}
			timerHandler.postDelayed(new TimerRunnable(), bootAdShowTime);
		}
	}


	/**
	 * 没有广告或视频广告播放出错时，显示默认图片
	 */
	private void initBootDefaultImgAdView(String defaultAdPath){
		XulLog.i(TAG, "initBootDefaultImgAdView");
		bootViewMode = BootViewMode.LOGO_AD;
		// Logo mode always lasts the default 3000 ms, whatever show_time was cached.
		bootAdShowTime = DEFAULT_BOOT_VIEW_SHOW_TIME;
		bootLogoImg = new ImageView(context);
		AssetManager assets = context.getAssets();
		InputStream is = null;
		try{
			is = assets.open(defaultAdPath);
		}catch(IOException e){
			e.printStackTrace();
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bitmap = BitmapFactory.decodeStream(is,null,options);
		bootLogoImg.setImageBitmap(bitmap);
		if(bitmap != null){
			LayoutParams bootLOgoImgLp = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			bootLOgoImgLp.gravity = Gravity.CENTER;
			bootLogoImg.setLayoutParams(bootLOgoImgLp);
			bootLogoImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		addView(bootLogoImg);
		bootLogoImg.setVisibility(View.VISIBLE);
		timerHandler.postDelayed(new TimerRunnable(), bootAdShowTime);
	}

	private ArrayList<Bitmap> getBootImgAdBitmap(final ArrayList<String> imageAdPathList){
		XulLog.i(TAG,"getBootImgAdBitmap");
		ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
		if(imageAdPathList != null && imageAdPathList.size()>0){
			for(String imgAdPath:imageAdPathList){
				File file = new File(imgAdPath);
				if(file != null){
					// decodeFile returns null for a missing or undecodable file; null is still
					// added so indexes stay aligned with the path list.
					Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					bitmaps.add(bitmap);
				}
			}
		}
		return bitmaps;
	}

	/**
	 * Releases only the player; pending timer or slide callbacks are left in place.
	 */
	public void stopPlayer(){
		if(player != null){
			player.destroy();
		}
	}

	public interface BootVideoAdPlayerEvent{
		void onPrepared();
		void onError();
		void onCompletion();
	}

	private BootVideoAdPlayerEvent playerEvent;
	public void setOnPlayerEventListener(BootVideoAdPlayerEvent playerEvent){
		this.playerEvent = playerEvent;
	}

	public interface BootViewDealEvent{
		void onBootViewShowFinish();
	}

	public void setBootViewDealEventListener(BootViewDealEvent dealEvent){
		this.dealEvent = dealEvent;
	}

	/**
	 * 定时器，控制显示时间
	 *
	 */
	private class TimerRunnable implements Runnable{

		@Override
		public void run() {
			// The listener is looked up when the timer fires, so it may be set after startBootAd
			// as long as it is set before the delay ends.
			if(dealEvent != null){
				dealEvent.onBootViewShowFinish();
			}
		}
	}

	private class ImageSwitchRunnable implements Runnable{

		private void imageSwitch(){
			if(imgAdBitmapList != null){
				// Wraps the index after the last image, so three images show 0, 1, 2, 0, and so
				// on.
				if(showImgAdIdx >= imgAdBitmapList.size()){
					showImgAdIdx = 0;
				}
			}

			if(imgAdBitmapList != null && imgAdBitmapList.size()>0 && bootImgAd != null){
				bootImgAd.setImageBitmap(imgAdBitmapList.get(showImgAdIdx));
			}
		}

		@Override
		public void run() {
			imageSwitch();
			showImgAdIdx++;
			// The interval is split evenly across images. For example, interval "6" with three
			// images gives 6000 / 3 = 2000 ms per image. A non-numeric interval throws here.
			int intervalTime = (Integer.parseInt(imageAdInterval)*1000)/imgAdBitmapList.size();
			timerHandler.postDelayed(this, intervalTime);
		}
	}

	@Override
	public void extMoveTo(int left, int top, int width, int height) {
		// Assumes the current params are FrameLayout.LayoutParams, as set in video mode or by a
		// FrameLayout parent; the position is applied as margins.
		FrameLayout.LayoutParams layoutParams = (LayoutParams) getLayoutParams();
		layoutParams.leftMargin = left;
		layoutParams.topMargin = top;
		layoutParams.width = width;
		layoutParams.height = height;
		requestLayout();
	}

	@Override
	public void extMoveTo(Rect rect) {
		extMoveTo(rect.left, rect.top, rect.width(), rect.height());
	}

	@Override
	public boolean extOnKeyEvent(KeyEvent event) {
		// Key events are never consumed here, so XUL handles them itself.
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
		this.setVisibility(View.VISIBLE);
	}

	@Override
	public void extHide() {
		this.setVisibility(View.GONE);
	}

	@Override
	public void extDestroy() {
		XulLog.i(TAG, "extDestroy...");
		// Removes every pending runnable on timerHandler, both finish timers and slide steps; the
		// player is not destroyed here.
		timerHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void extSyncData() {
	}

	@Override
	public String getAttr(String s, String s2) {
		return null;
	}

	@Override
	public boolean setAttr(String s, String s2) {
		return false;
	}

}
