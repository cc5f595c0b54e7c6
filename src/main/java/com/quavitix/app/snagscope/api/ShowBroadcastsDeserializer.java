package com.quavitix.app.snagscope.api;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.quavitix.app.snagscope.api.data.Broadcast;
import com.quavitix.app.snagscope.api.data.ShowBroadcasts;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import v4.f_2;
import v4.g_2;
import v4.i_2;
import x4.s_2;

/**
 * Parses the "broadcasts" object entry by entry, turning each member into a Broadcast stored under
 * its own key.
 */
public final class ShowBroadcastsDeserializer implements JsonDeserializer<ShowBroadcasts> {

    @Override
    public ShowBroadcasts deserialize(g_2 json, Type type, f_2 context) throws JsonParseException {
        ShowBroadcasts showBroadcasts = new ShowBroadcasts();
        i_2 jsonObject = json.a();
        // If "broadcasts" is absent, null reaches the cast below and the call on it throws
        // NullPointerException, not JsonParseException.
        s_2.e_2 elem = jsonObject.a.c("broadcasts");
        i_2 broadcastsObject = ((g_2) (elem != null ? elem.h : null)).a();
        // A later duplicate key replaces the earlier entry, and iteration order is not kept.
        Map<String, Broadcast> broadcasts = new HashMap<>();
        for (Map.Entry<String, g_2> entry : broadcastsObject.d()) {
            String key = entry.getKey();
            g_2 value = entry.getValue();
            Broadcast broadcast = Twitter.gson.fromJson(value, Broadcast.class);
            broadcasts.put(key, broadcast);
        }
        showBroadcasts.setBroadcasts(broadcasts);
        return showBroadcasts;
    }
}
