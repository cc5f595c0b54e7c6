/*
 * Gson deserializer that turns a JSON object whose "broadcasts" member maps keys to broadcast
 * objects into a ShowBroadcasts with a key-to-Broadcast map. Each value is parsed with the shared
 * Twitter.gson instance rather than the supplied context.
 */
package com.quavitix.app.snagscope.api;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.quavitix.app.snagscope.api.data.Broadcast;
import com.quavitix.app.snagscope.api.data.ShowBroadcasts;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class ShowBroadcastsDeserializer implements JsonDeserializer<ShowBroadcasts> {

    @Override
    public ShowBroadcasts deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        ShowBroadcasts showBroadcasts = new ShowBroadcasts();
        // Gson's getAsJsonObject throws IllegalStateException if the input is not a JSON object.
        JsonObject jsonObject = json.getAsJsonObject();
        JsonElement elem = jsonObject.get("broadcasts");
        // When "broadcasts" is missing, elem is null and this call throws NullPointerException
        // instead of yielding an empty map.
        JsonObject broadcastsObject = ((JsonElement) (elem != null ? elem : null)).getAsJsonObject();
        // A HashMap does not keep the key order of the JSON object.
        Map<String, Broadcast> broadcasts = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : broadcastsObject.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            Broadcast broadcast = Twitter.gson.fromJson(value, Broadcast.class);
            broadcasts.put(key, broadcast);
        }
        showBroadcasts.setBroadcasts(broadcasts);
        return showBroadcasts;
    }
}
