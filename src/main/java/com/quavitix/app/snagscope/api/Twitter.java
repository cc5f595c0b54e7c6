package com.quavitix.app.snagscope.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.quavitix.app.snagscope.api.data.LiveVideoStreamStatus;
import com.quavitix.app.snagscope.api.data.ShowBroadcasts;

import java.util.List;

import k7.f_2;
import k7.s_2;
import k7.t_2;

import r5.h_2;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import app.login.AppConstants;
import v6.w_2;

import y4.p_2;

/**
 * Twitter API service endpoints.
 */
public interface Twitter {

    /**
     * Endpoint paths resolve against this base; the trailing slash keeps 1.1 in every URL.
     */
    String BASE_URL = "https://api.twitter.com/1.1/";

    static Gson gson = createGson();

    static Gson createGson() {
        v4.c_2 builder = new v4.c_2();
        // registers the ShowBroadcasts deserializer
        ShowBroadcastsDeserializer deserializer = new ShowBroadcastsDeserializer();
        // How the deserializer is registered for ShowBroadcasts depends on which of these types it
        // implements. Casting through Object lets each instanceof check compile either way.
        if ((Object) deserializer instanceof v4.d_2) {
            builder.d.put(ShowBroadcasts.class, (v4.d_2) (Object) deserializer);
        }
        b5.a_2 typeToken = new b5.a_2<>(ShowBroadcasts.class);
        List<v4.m_2> factories = builder.e;
        boolean exactType = typeToken.b == typeToken.a;
        factories.add(new y4.m_2.c_2(deserializer, typeToken, exactType, null));
        if ((Object) deserializer instanceof TypeAdapter) {
            List<v4.m_2> adapterFactories = builder.e;
            b5.a_2 adapterToken = new b5.a_2<>(ShowBroadcasts.class);
            TypeAdapter adapter = (TypeAdapter) (Object) deserializer;
            adapterFactories.add(new p_2(adapterToken, adapter));
        }
        // Snake_case field naming applies to every type this Gson reads, including the
        // ShowBroadcasts fields.
        builder.c = FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES;
        return builder.a();
    }

    static Retrofit retrofit = createRetrofit();

    static Retrofit createRetrofit() {
        Retrofit.Builder builder =  new Retrofit.Builder();
        builder.baseUrl(BASE_URL);
        // The app-wide client must be set before first use, or initialization of this interface
        // fails.
        w_2 client = AppConstants.httpClient;
        if (client == null) {
            throw new NullPointerException("client == null");
        }
        builder.b = client;
        builder.e.add(new RxJava2CallAdapterFactory(null, false));
        builder.d.add(new j7.a_2(gson));
        return builder.build();
    }

    /**
     * Must stay declared after gson and retrofit, which it depends on through initialization
     * order.
     */
    Twitter api = retrofit.create(Twitter.class);

    /**
     * Accesses data for a replay from the Twitter API.
     *
     * @param key stream key
     * @return asynchronous response
     */
    @f_2("live_video_stream/status/{key}")
    h_2<LiveVideoStreamStatus> liveVideoStreamStatus(@s_2("key") String key);

    /**
     * Accesses broadcast data for the given broadcast ids.
     *
     * @param broadcastIds broadcast ids
     * @return asynchronous response
     */
    @f_2("broadcasts/show.json")
    h_2<ShowBroadcasts> showBroadcasts(@t_2("ids") String broadcastIds);
}
