package com.quavitix.app.snagscope.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.quavitix.app.snagscope.api.data.LiveVideoStreamStatus;
import com.quavitix.app.snagscope.api.data.ShowBroadcasts;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import io.reactivex.Single;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import app.login.AppConstants;
import okhttp3.OkHttpClient;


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
        GsonBuilder builder = new GsonBuilder();
        // registers the ShowBroadcasts deserializer
        ShowBroadcastsDeserializer deserializer = new ShowBroadcastsDeserializer();
        // How the deserializer is registered for ShowBroadcasts depends on which of these types it
        // implements.
        builder.registerTypeAdapter(ShowBroadcasts.class, deserializer);
        // Snake_case field naming applies to every type this Gson reads, including the
        // ShowBroadcasts fields.
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        return builder.create();
    }

    static Retrofit retrofit = createRetrofit();

    static Retrofit createRetrofit() {
        Retrofit.Builder builder =  new Retrofit.Builder();
        builder.baseUrl(AppConstants.serverUrl(BASE_URL));
        // The app-wide client must be set before first use, or initialization of this interface
        // fails.
        OkHttpClient client = AppConstants.httpClient;
        if (client == null) {
            throw new NullPointerException("client == null");
        }
        builder.client(client);
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        builder.addConverterFactory(GsonConverterFactory.create(gson));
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
    @GET("live_video_stream/status/{key}")
    Single<LiveVideoStreamStatus> liveVideoStreamStatus(@Path("key") String key);

    /**
     * Accesses broadcast data for the given broadcast ids.
     *
     * @param broadcastIds broadcast ids
     * @return asynchronous response
     */
    @GET("broadcasts/show.json")
    Single<ShowBroadcasts> showBroadcasts(@Query("ids") String broadcastIds);
}
