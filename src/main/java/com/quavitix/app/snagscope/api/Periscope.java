package com.quavitix.app.snagscope.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quavitix.app.snagscope.api.data.AccessPublic;
import com.quavitix.app.snagscope.api.data.AccessVideo;
import com.quavitix.app.snagscope.api.data.AccessVideoPublic;
import com.quavitix.app.snagscope.api.data.Broadcast;
import com.quavitix.app.snagscope.api.data.BroadcastPublic;
import com.quavitix.app.snagscope.api.data.LoginTwitter;
import com.quavitix.app.snagscope.api.data.LoginTwitterResponse;
import com.quavitix.app.snagscope.api.data.Session;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import app.login.AppConstants;
import io.reactivex.Single;

/**
 * Periscope API service endpoints.
 */
public interface Periscope {
    /**
     * The endpoint paths below are relative and resolve against this base. The trailing slash
     * keeps them appended after v2/ rather than replacing the last path segment.
     */
    String BASE_URL = "https://api.periscope.tv/api/v2/";

    /**
     * Interface fields initialize in textual order, and createRetrofit reads gson. If this line
     * moved below retrofit, gson would still be null there.
     */
    static Gson gson = createGson();

    static Gson createGson() {
        GsonBuilder builder = new GsonBuilder();
        // Maps camelCase fields to snake_case JSON keys, so replayUrl is read and written as
        // replay_url.
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        return builder.create();
    }

    static Retrofit retrofit = createRetrofit();

    static Retrofit createRetrofit() {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(AppConstants.serverUrl(BASE_URL));
        // The app-wide client must be set before this interface is first used. Otherwise
        // initialization fails here, and the interface stays unusable afterwards.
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
     * The shared proxy can only be built after gson and retrofit exist, so it must stay declared
     * after them.
     */
    Periscope api = retrofit.create(Periscope.class);

    /**
     * Given a session cookie, prepares access parameters for a broadcast.
     *
     * @param requestBody accessVideo post json body
     * @return asynchronous response
     */
    @POST("accessVideo")
    @Headers("X-Periscope-Csrf: Periscope")
    Single<AccessVideoPublic> accessVideo(@Header("Cookie") String sessionToken, @Body AccessVideo requestBody);

    /**
     * Logs in using the specified Twitter credentials.
     *
     * @param requestBody loginTwitter post json body
     * @return asynchronous response
     */
    @POST("loginTwitter")
    Single<LoginTwitterResponse> loginTwitter(@Body LoginTwitter requestBody);

    /**
     * Reports the broadcast feed of followed users.
     *
     * @param requestBody followingBroadcastFeed post json body
     * @return asynchronous response
     */
    @POST("followingBroadcastFeed")
    Single<List<Broadcast>> followingBroadcastFeed(@Body Session requestBody);

    /**
     * Gets public access information.
     *
     * @param token access token
     * @return asynchronous response
     */
    @GET("getAccessPublic")
    Single<AccessPublic> getAccessPublic(@Query("token") String token);

    /**
     * Gets broadcast information for a public broadcast.
     *
     * @param token broadcast token
     * @return asynchronous response
     */
    @GET("getBroadcastPublic")
    Single<BroadcastPublic> getBroadcastPublic(@Query("token") String token);

    /**
     * Prepares access parameters for a public broadcast.
     *
     * @param id broadcast token
     * @return asynchronous response
     */
    @GET("accessVideoPublic")
    Single<AccessVideoPublic> accessVideoPublic(@Query("token") String id);

    /**
     * Prepares access parameters for a public broadcast.
     *
     * @param broadcastId   broadcast id
     * @param replayRedirect replay_redirect query value
     * @param latestReplayPlaylist latest_replay_playlist query value
     * @return asynchronous response
     */
    @GET("accessVideoPublic")
    Single<AccessVideoPublic> accessVideoPublic(@Query("broadcast_id") String broadcastId,
                                             @Query("replay_redirect") boolean replayRedirect,
                                             @Query("latest_replay_playlist") boolean latestReplayPlaylist);

    /**
     * Obtains the encryption key used for hls streams.
     *
     * @param cookie session cookie
     * @param streamName from the stream uri
     * @return call that supplies the key in its body
     */
    @GET("hlsEncryptionKey")
    Call<ResponseBody> hlsEncryptionKey(@Header("Cookie") String cookie, @Query("stream_name") String streamName);

}
