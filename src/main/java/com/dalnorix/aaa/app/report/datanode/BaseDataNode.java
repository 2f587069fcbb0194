/*
 * Subclasses add @FieldMapping fields and fix the type and event type in their constructors;
 * callers set any public fields and then call reportData(). That call fills the common fields from
 * the user cache, device info, app version and clock. It then reflects over the class chain to
 * build a JSON object and stores it under a unique key in the static cache domain.
 * setCacheDomain() must have been called first, or reports are dropped.
 */
package com.dalnorix.aaa.app.report.datanode;

import com.dalnorix.aaa.app.config.AppVersion;
import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.report.FieldMapping;
import com.dalnorix.aaa.app.utils.DateTools;
import com.dalnorix.aaa.app.utils.DeviceInfo;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.utils.XulTime;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One report for the report server. reportData() turns every @FieldMapping field of the node,
 * its own and its superclasses', into a JSON object and queues it in the report cache, from which
 * DataUploader sends it. Besides the node's own type and event type, each report names the user,
 * the device and the app version and the time of the report. Null fields are left out; where a
 * subclass maps a name the base maps too, the subclass's value wins.
 */
public abstract class BaseDataNode {
    /**
     * Static and shared by all nodes. reportData() reads it once into a local, so the null check
     * and the put see the same domain.
     */
    private static XulCacheDomain cacheDomain;
    /**
     * A counter shared by all nodes, so two reports with the same reportTime still get distinct
     * keys.
     */
    private static final AtomicLong serial = new AtomicLong();

    @FieldMapping(name = "type")
    private final String type;
    @FieldMapping(name = "event_type")
    private String eventType;
    @FieldMapping(name = "user_id")
    private String userId;
    @FieldMapping(name = "device_id")
    private String deviceId;
    @FieldMapping(name = "mac")
    private String mac;
    @FieldMapping(name = "version")
    private String version;
    @FieldMapping(name = "report_time")
    private String reportTime;

    public static void setCacheDomain(XulCacheDomain domain) {
        cacheDomain = domain;
    }

    protected BaseDataNode(String type, String eventType) {
        this.type = type;
        this.eventType = eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    /**
     * Queues the report. Without a report cache (no report service) it is dropped.
     */
    public void reportData() {
        XulDataNode user = ProviderCacheManager.loadUserInfo();
        // With no cached user, userId stays null and is left out of the JSON.
        userId = user == null ? null : user.getChildNodeValue("id");
        deviceId = DeviceInfo.getDeviceId();
        mac = DeviceInfo.getMac();
        version = AppVersion.getVersion();
        reportTime = DateTools.getUtcTime(XulTime.currentTimeMillis());
        XulCacheDomain domain = cacheDomain;
        if (domain != null) {
            // Key example: report time T on the third report so far gives report_T_3.
            domain.put("report_" + reportTime + "_" + serial.incrementAndGet(), toJson());
        }
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Walks from the runtime class up to, but not including, Object, so subclass fields are
        // seen before base fields.
        for (Class<?> c = getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                FieldMapping mapping = field.getAnnotation(FieldMapping.class);
                // json.has() makes the first mapping seen win. OttRegisterDataNode's user_id is
                // written before BaseDataNode's, so the cached user's id is skipped.
                if (mapping == null || json.has(mapping.name())) {
                    continue;
                }
                // A field whose read throws is logged and left out; the remaining fields are still
                // added.
                try {
                    field.setAccessible(true);
                    Object value = field.get(this);
                    if (value != null) {
                        json.put(mapping.name(), value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return json;
    }

    @Override
    public String toString() {
        // Rebuilt on every call from the current field values.
        return toJson().toString();
    }
}
