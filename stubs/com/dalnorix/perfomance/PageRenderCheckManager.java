// Stand-in for the performance check tool's PageRenderCheckManager: the two contracts between the
// tool and a page (the page's host and the page's own check settings).
package com.dalnorix.perfomance;

import android.content.Context;
import android.view.ViewGroup;

import com.dalnorix.xul.XulRenderContext;

public class PageRenderCheckManager {

    /**
     * What the tool needs of the activity hosting a page.
     */
    public interface IPerformanceCheckFace {
        int getPageTAG();

        Object getPageName();

        XulRenderContext getRenderCxt();

        Context getContext();

        ViewGroup getRootView();

        IPageSpecialFace getSpecialPace();
    }

    /**
     * The page's check settings, and the callback the tool makes once the page has loaded.
     */
    public interface IPageSpecialFace {
        boolean isNeedDisplayTipView();

        void reachStandard(long loadFinishMills);

        boolean isNeedCheckFocus();

        boolean isNeedCheckTxt();

        boolean isNeedCheckVisible();

        boolean isNeedCheckTempBindingA();

        boolean isNeedCheckTempBindingB();

        boolean isNeedCheckTempBindingC();

        boolean onJavaCallReady();

        long getStandardMills();
    }
}
