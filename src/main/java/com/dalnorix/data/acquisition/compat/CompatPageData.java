/*
 * Keeps page values in public fields and fills most of them from a page-loaded event in copyData.
 * It then builds the PageParams that IPageData asks for from whatever those fields hold at call
 * time. The page id is fixed by the constructor, and copyData never changes it.
 */
package com.dalnorix.data.acquisition.compat;

import android.text.TextUtils;

import com.dalnorix.data.acquisition.bean.PageLoadedBean;
import com.dalnorix.data.acquisition.bean.PageReadyBean;
import com.dalnorix.data.acquisition.beanExternal.ABInfo;
import com.dalnorix.data.acquisition.beanExternal.IPageData;
import com.dalnorix.data.acquisition.beanExternal.PageEventValue;
import com.dalnorix.data.acquisition.beanExternal.PageParams;

public class CompatPageData implements IPageData {

	public String 	pageId = "",
					pageType = "",
					eventSource = "",
					assetId = "",
					categoryId = "",
					videoId = "",
					videoName = "",
					episodeId = "",
					mediaId = "",
	                recommend_code = "",
                    testItemId =  "",
					testItemTag = "";

	public ABInfo abInfo;

	public CompatPageData(String pageId) {
		this.pageId = pageId;
	}

	public void copyData(PageLoadedBean eventValue) {
		// Only a PageReadyBean supplies page type and event source; for any other PageLoadedBean
		// both keep their previous values, which are empty strings on a new object.
		if (eventValue instanceof PageReadyBean) {
			pageType = ((PageReadyBean) eventValue).getPage_type();
			eventSource = ((PageReadyBean) eventValue).getEvent_source();
		}

		assetId = eventValue.getAsset_id();
		categoryId = eventValue.getCategory_id();
		videoId = eventValue.getVideo_id();
		videoName = eventValue.getVideo_name();
		episodeId = eventValue.getEpisode_id();
		mediaId = eventValue.getMedia_id();
        testItemId=eventValue.getTest_item_id();
        testItemTag=eventValue.getTest_item_tag();
        recommend_code = eventValue.getRecommend_code();
        // AB info is created only when both test id and tag are non-empty; otherwise an abInfo
        // from an earlier call is kept, and on a new object it stays null.
        if(!TextUtils.isEmpty(eventValue.getTest_item_tag()) && !TextUtils.isEmpty(eventValue.getTest_item_id())){
            abInfo = new ABInfo(eventValue.getTest_item_id(),eventValue.getTest_item_tag());
        }
	}

	@Override
	public PageParams getPageParams() {
		PageEventValue eventValue = new PageEventValue(pageType, assetId, categoryId, videoId, videoName, episodeId, mediaId);
        eventValue.setRecommend_code(recommend_code);
        eventValue.setAb_info(abInfo);
        return new PageParams(pageId, eventSource, eventValue);
	}

	public String getPageId() {
		return pageId;
	}

	public String getPageType() {
		return pageType;
	}
}
