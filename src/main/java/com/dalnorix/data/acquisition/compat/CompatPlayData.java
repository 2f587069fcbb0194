/*
 * Wraps an internal PlayParams and, on each getPlayParams call, copies its fields into a new
 * beanExternal PlayParams along with the playback position stored here.
 */
package com.dalnorix.data.acquisition.compat;

import com.dalnorix.data.acquisition.bean.PlayParams;
import com.dalnorix.data.acquisition.beanExternal.IPlayData;
import com.dalnorix.data.acquisition.beanExternal.type.VideoType;
import com.dalnorix.data.acquisition.utils.Tools;

public class CompatPlayData implements IPlayData {


    /**
     * Callers update this public field, and the value present when getPlayParams runs is the
     * position that gets sent.
     */
    public long currentPosition = 0;

    PlayParams playParams;

    public CompatPlayData(PlayParams playParams) {
        this.playParams = playParams;
    }

    public String identifier = Tools.getUUID();

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public com.dalnorix.data.acquisition.beanExternal.PlayParams getPlayParams() {

        // VideoType is mapped by constant name, so a name absent from the beanExternal enum makes
        // valueOf throw IllegalArgumentException.
        com.dalnorix.data.acquisition.beanExternal.PlayParams replace_playParams =
        new com.dalnorix.data.acquisition.beanExternal.PlayParams(playParams.getAsset_id(),playParams.getCategory_id(),
                playParams.getVideo_id(), VideoType.valueOf(playParams.getVideo_type().name()),playParams.getEpisode_id(),
                playParams.getMedia_id(),playParams.getPlaybill_start_time(),playParams.getPlaybill_length(),
                playParams.getVideo_name(),playParams.getPlaybill_name(),playParams.getEvent_status(),
                playParams.getPage_id(),currentPosition);
        return replace_playParams;
    }
}
