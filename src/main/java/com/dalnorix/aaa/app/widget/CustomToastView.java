/*
 * Draws a toast through a XUL render context built from a named page, "toast-page" by default. The
 * constructor creates the render and sizes the view from the page geometry, and onDraw lets the
 * render paint the whole view. setMsg stores the message and icon and pushes them as a "msg" data
 * binding once the render is ready. This happens either immediately or from onRenderIsReady, so
 * text set before readiness is not lost. syncText also sets the text node's width and collapses
 * the icon node when no icon is given. Key events go to the render first, and destory releases it.
 */
package com.dalnorix.aaa.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;

import java.io.InputStream;

public class CustomToastView extends View{
	private static final String TAG = CustomToastView.class.getSimpleName();

	private XulRenderContext renderContext;

    /**
     * Public and non-final; used as the page name by the one-argument constructor.
     */
    public static String NORMAL_TOAST = "toast-page"; //普通的toast

	private String msg;
	/**
	 * A value of 0 or less means "auto" width for the text node. It is read only in syncText, so
	 * it must be set before setMsg to take effect.
	 */
	private int viewWidth;
    private String iconUrl;
	private Rect rect;

	public CustomToastView(Context context) {
		super(context);
        initView(NORMAL_TOAST);
	}

    public CustomToastView(Context context, String toastType) {
        super(context);
        initView(toastType);
    }

    private void initView(String toastType) {
        // The render's UI work is posted to a Handler on the constructing thread; a null
        // invalidate rect repaints the whole view.
        renderContext = XulManager.createXulRender(toastType, new XulRenderContext.IXulRenderHandler() {
            private Handler _mHandler = new Handler();
            @Override
            public void uiRun(Runnable runnable, int i) {
                _mHandler.postDelayed(runnable, i);
            }

            @Override
            public void uiRun(Runnable runnable) {
                _mHandler.post(runnable);
            }

            @Override
            public void invalidate(Rect rect) {
                if (rect == null) {
                    CustomToastView.this.invalidate();
                } else {
                    CustomToastView.this.invalidate(rect);
                }
            }

            @Override
            public void onRenderIsReady() {
                xulOnRenderIsReady();
            }

            @Override
            public InputStream getAssets(XulWorker.DownloadItem downloadItem, String path) {
                // The resource hooks all return null, so the render gets no asset, sdcard or app
                // data through this handler.
                return null;
            }

            @Override
            public InputStream getSdcardData(XulWorker.DownloadItem downloadItem, String path) {
                return null;
            }

            @Override
            public InputStream getAppData(XulWorker.DownloadItem downloadItem, String path) {
                return null;
            }

            @Override
            public String resolve(XulWorker.DownloadItem downloadItem, String path) {
                return null;
            }

            @Override
            public IXulExternalView createExternalView(final String name, int x, int y, int width, int height, XulView parent) {
                return null;
            }

            @Override
            public void onRenderEvent(int type, int param1, int param2, Object o) {

            }

            @Override
            public void onDoAction(XulView xulView, String srcId, String eventName, String action, Object symbol) {
            }
        });


        XulPage page = renderContext.getPage();
        int pageViewX = page.getX();
        int pageViewY = page.getY();
        int pageViewWidth = page.getWidth();
        int pageViewHeight = page.getHeight();
        // 大于等于此值表示未指定具体尺寸
        if (pageViewX >= 2147483547) {
            pageViewX = 0;
        }
        if (pageViewY >= 2147483547) {
            pageViewY = 0;
        }
        if (pageViewWidth >= 2147483547) {
            // An unspecified width fills from x to the page edge; for example, page width 1280
            // with x 100 gives 1180.
            pageViewWidth = page.getPageWidth() - pageViewX;
        }
        if (pageViewHeight >= 2147483547) {
            pageViewHeight = page.getPageHeight() - pageViewY;
        }

        // Sizes are scaled to screen units. The compound assignment narrows back to int, so a
        // fraction is dropped (e.g. 200 * 1.5 = 300).
        pageViewHeight *= page.getYScalar();
        pageViewWidth *= page.getXScalar();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(pageViewWidth, pageViewHeight);
        setLayoutParams(layoutParams);
    }

    private void xulOnRenderIsReady() {
        syncText(msg, iconUrl);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d(TAG,"dispatchKeyEvent "+event.getKeyCode()+"hasFocus = "+hasFocus());
        boolean ret;
        // The render gets the first chance at each key; only unhandled keys reach normal View
        // dispatch.
        if (renderContext != null && renderContext.onKeyEvent(event)) {
            Log.i(TAG, "dispatchKeyEvent 按键已处理");
            ret = true;
        } else {
            Log.i(TAG, "dispatchKeyEvent 按键未处理");
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    @Override
	protected void onDraw(Canvas canvas) {
		if (renderContext != null) {
			// One Rect is kept and reset to the full view size on each draw.
			if (rect == null) {
				rect = new Rect(0, 0, getWidth(), getHeight());
			} else {
				rect.set(0, 0, getWidth(), getHeight());// 整个页面赋值
			}
			// endDraw is called only when beginDraw reports that drawing started.
			if (renderContext.beginDraw(canvas, rect)) {
				renderContext.endDraw();
			}
		}
	}


	/**
	 * 窗口中显示的内容
	 */
	public void setMsg(String msg, String iconUrl) {
		this.msg = msg;
        this.iconUrl = iconUrl;
        // Before the render is ready the values are only stored; xulOnRenderIsReady applies them
        // later.
        if (renderContext != null && renderContext.isReady()) {
            syncText(msg, iconUrl);
        }
	}

    private void syncText(String msg, String iconUrl) {
		if (renderContext != null) {
			renderContext.refreshBinding("msg", buildMsg(msg, iconUrl));
            // The page must define id-toast-text, since the result is used without a null check.
            XulView msgNode = renderContext.findItemById("id-toast-text");
            if (viewWidth <= 0) {
                msgNode.setAttr("width", String.valueOf("auto"));
            } else {
                msgNode.setAttr("width", String.valueOf(viewWidth));
            }
            msgNode.resetRender();
            XulView iconNode = renderContext.findItemById("id-toast-icon");
            if (iconNode != null) {
                // Without an icon, the icon node collapses to zero width; with one, its width is
                // left to the page ("auto").
                if (TextUtils.isEmpty(iconUrl)) {
                    iconNode.setAttr("width", "0");
                } else {
                    iconNode.setAttr("width", "auto");
                }
                iconNode.resetRender();
            }
		}
	}

    private XulDataNode buildMsg(String msg, String iconUrl) {
        // Builds the binding tree msg > toast > {msg, icon} that the page reads.
        XulDataNode msgDataNode = XulDataNode.obtainDataNode("msg");

        XulDataNode dataNode = XulDataNode.obtainDataNode("toast");
        dataNode.appendChild("msg", msg);
        dataNode.appendChild("icon", iconUrl);

        msgDataNode.appendChild(dataNode);

        return msgDataNode;
    }

	public void destory() {
		// After this, renderContext is null, so setMsg, onDraw and key dispatch skip the render.
		if (renderContext != null) {
			renderContext.destroy();
			renderContext = null;
		}
	}

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    /**
     * Unlike width, height is applied to the text node at once and needs id-toast-text to exist.
     */
    public void setViewHeight(int viewHeight) {
        if (renderContext != null) {
            XulView msgNode = renderContext.findItemById("id-toast-text");
            msgNode.setAttr("height", String.valueOf(viewHeight));
            msgNode.resetRender();
        }
    }
}
