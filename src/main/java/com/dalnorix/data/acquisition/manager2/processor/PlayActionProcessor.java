/*
 * Builds a play action bean from play parameters plus page and play session ids, an event type and
 * a duration kept in fields. Instances come empty from the pool and are filled by reset. getResult
 * then copies the parameters field by field, turning numbers and enums into strings and stamping
 * the current time.
 */
package com.dalnorix.data.acquisition.manager2.processor;

import com.dalnorix.data.acquisition.beanExternal.PlayParams;
import com.dalnorix.data.acquisition.beanExternal.type.PlayEventType;
import com.dalnorix.data.acquisition.beanInternal.PlayActionBean_SDKSDKPrivate;
import com.dalnorix.data.acquisition.data2.STCDataShareCenter;

public class PlayActionProcessor extends AbsProcessor<PlayParams, PlayActionBean_SDKSDKPrivate> {
    private String pageSid;
    private String playSid;
    private PlayEventType playEventType;
    private long duration;

    public PlayActionProcessor(STCDataShareCenter dataCenter) {
        super(dataCenter);
    }

    public PlayActionProcessor(STCDataShareCenter dataCenter, PlayParams playParams, String pageSid, String playSid, PlayEventType playEventType, long duration) {
        super(dataCenter, playParams);
        this.pageSid = pageSid;
        this.playSid = playSid;
        this.playEventType = playEventType;
        this.duration = duration;
    }

    /**
     * Swaps in new input and fields so a pooled instance can be reused. Without this call,
     * getResult on an instance built with the one-argument constructor would dereference a null
     * input.
     */
    public void reset(PlayParams playParams, String pageSid, String playSid, PlayEventType playEventType, long duration) {
        this.i = playParams;
        this.pageSid = pageSid;
        this.playSid = playSid;
        this.playEventType = playEventType;
        this.duration = duration;
    }

    @Override
    protected PlayActionBean_SDKSDKPrivate createResult(STCDataShareCenter dataCenter, PlayParams playParams) {
        PlayActionBean_SDKSDKPrivate bean = new PlayActionBean_SDKSDKPrivate(dataCenter);
        bean.setPage_sid(pageSid);
        bean.setPlay_sid(playSid);
        bean.setPage_id(playParams.getPage_id());
        bean.setAsset_id(playParams.getAsset_id());
        bean.setCategory_id(playParams.getCategory_id());
        bean.setVideo_id(playParams.getVideo_id());
        bean.setVideo_name(playParams.getVideo_name());
        // The enum constant's name is stored in lower case. The video type here and the event type
        // below must not be null, since name() is called on them.
        bean.setVideo_type(playParams.getVideo_type().name().toLowerCase());
        bean.setEpisode_id(playParams.getEpisode_id());
        bean.setMedia_id(playParams.getMedia_id());

        bean.setPlaybill_start_time(String.valueOf(playParams.getPlaybill_start_time()));
        bean.setPlaybill_length(String.valueOf(playParams.getPlaybill_length()));
        bean.setPlaybill_name(playParams.getPlaybill_name());
        bean.setExt_info(playParams.getExt_info());

        bean.setEvent_status(playParams.getEvent_status());
        // The event time and the report time each read the clock separately, so they can differ by
        // a millisecond. The duration is passed through unchanged as a string.
        bean.setEvent_time(String.valueOf(System.currentTimeMillis()));
        bean.setDuration(String.valueOf(duration));
        bean.setEvent_type(playEventType.name().toLowerCase());
        bean.setReport_time(String.valueOf(System.currentTimeMillis()));

        return bean;
    }
}
