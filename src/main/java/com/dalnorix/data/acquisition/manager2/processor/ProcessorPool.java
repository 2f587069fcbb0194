/*
 * Keeps one shared processor per type key and lends it out, marking it as in use. When that
 * processor is busy, or the key was missing, a fresh instance that is not in the pool is returned
 * instead. releaseProcessor lowers the pooled instance's counter so it can be lent again.
 */
package com.dalnorix.data.acquisition.manager2.processor;

import com.dalnorix.data.acquisition.dispather.Dispatcher;
import com.dalnorix.data.acquisition.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class ProcessorPool {
    protected Map<String, AbsProcessor> processorMap = new HashMap<>();

    public ProcessorPool() {
        processorMap.put(ProcessorType.TYPE_PAGE, createProcessor(ProcessorType.TYPE_PAGE));
        processorMap.put(ProcessorType.TYPE_PLAY, createProcessor(ProcessorType.TYPE_PLAY));
        processorMap.put(ProcessorType.TYPE_USERACTION, createProcessor(ProcessorType.TYPE_USERACTION));
    }

    public void setProcessor(String key, AbsProcessor processor) {
        if (processor == null) {
            return;
        }
        processorMap.put(key, processor);
    }

    public AbsProcessor getProcessor(String key) {
        AbsProcessor absProcessor = processorMap.get(key);
        // A missing key gets a new processor stored for later calls, while the caller gets a
        // second new instance whose counter stays at zero. An unknown key stores and returns null.
        if (absProcessor == null) {
            Log.e("-TEST", key + " processor is null");
            processorMap.put(key, createProcessor(key));
            absProcessor = createProcessor(key);
        } else {
            if (absProcessor.isUsing()) {
                Log.e("-TEST", key + "key processor is using");
                absProcessor = createProcessor(key);
            } else {
                absProcessor.use();
            }
        }
        return absProcessor;
    }

    public void releaseProcessor(String key) {
        // Keys with no pooled processor are ignored.
        if (processorMap.get(key) != null) {
            processorMap.get(key).unuse();
        }
    }

    /**
     * Maps the three ProcessorType keys to new processors bound to the dispatcher's data center;
     * any other key yields null.
     */
    AbsProcessor createProcessor(String key) {
        if (ProcessorType.TYPE_PAGE.equals(key)) {
            return new PageProcessor(Dispatcher.getInstance().getDataShareCenter());
        } else if (ProcessorType.TYPE_PLAY.equals(key)) {
            return new PlayActionProcessor(Dispatcher.getInstance().getDataShareCenter());
        } else if (ProcessorType.TYPE_USERACTION.equals(key)) {
            return new UserActionProcessor(Dispatcher.getInstance().getDataShareCenter());
        }
        return null;
    }
}
