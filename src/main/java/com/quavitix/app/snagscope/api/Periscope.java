package com.quavitix.app.snagscope.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.quavitix.app.snagscope.api.data.AccessPublic;
import com.quavitix.app.snagscope.api.data.AccessVideo;
import com.quavitix.app.snagscope.api.data.AccessVideoPublic;
import com.quavitix.app.snagscope.api.data.Broadcast;
import com.quavitix.app.snagscope.api.data.BroadcastPublic;
import com.quavitix.app.snagscope.api.data.LoginTwitter;
import com.quavitix.app.snagscope.api.data.LoginTwitterResponse;
import com.quavitix.app.snagscope.api.data.Session;

import java.util.List;

import k7.a_2;
import k7.f_2;
import k7.i_2;
import k7.k_2;
import k7.o_2;
import k7.t_2;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import v6.g0_2;
import v6.w_2;

import app.login.AppConstants;
import r5.h_2;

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
        v4.c_2 builder = new v4.c_2();
        // Maps camelCase fields to snake_case JSON keys, so replayUrl is read and written as
        // replay_url.
        builder.c = FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES;
        return builder.a();
    }

    static Retrofit retrofit = createRetrofit();

    static Retrofit createRetrofit() {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(BASE_URL);
        // The app-wide client must be set before this interface is first used. Otherwise
        // initialization fails here, and the interface stays unusable afterwards.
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
    @o_2("accessVideo")
    @k_2("X-Periscope-Csrf: Periscope")
    h_2<AccessVideoPublic> accessVideo(@i_2("Cookie") String sessionToken, @a_2 AccessVideo requestBody);

    /**
     * Logs in using the specified Twitter credentials.
     *
     * @param requestBody loginTwitter post json body
     * @return asynchronous response
     */
    @o_2("loginTwitter")
    h_2<LoginTwitterResponse> loginTwitter(@a_2 LoginTwitter requestBody);

    /**
     * Reports the broadcast feed of followed users.
     *
     * @param requestBody followingBroadcastFeed post json body
     * @return asynchronous response
     */
    @o_2("followingBroadcastFeed")
    h_2<List<Broadcast>> followingBroadcastFeed(@a_2 Session requestBody);

    /**
     * Gets public access information.
     *
     * @param token access token
     * @return asynchronous response
     */
    @f_2("getAccessPublic")
    h_2<AccessPublic> getAccessPublic(@t_2("token") String token);

    /**
     * Gets broadcast information for a public broadcast.
     *
     * @param token broadcast token
     * @return asynchronous response
     */
    @f_2("getBroadcastPublic")
    h_2<BroadcastPublic> getBroadcastPublic(@t_2("token") String token);

    /**
     * Prepares access parameters for a public broadcast.
     *
     * @param id broadcast token
     * @return asynchronous response
     */
    @f_2("accessVideoPublic")
    h_2<AccessVideoPublic> accessVideoPublic(@t_2("token") String id);

    /**
     * Prepares access parameters for a public broadcast.
     *
     * @param broadcastId   broadcast id
     * @param replayRedirect replay_redirect query value
     * @param latestReplayPlaylist latest_replay_playlist query value
     * @return asynchronous response
     */
    @f_2("accessVideoPublic")
    h_2<AccessVideoPublic> accessVideoPublic(@t_2("broadcast_id") String broadcastId,
                                             @t_2("replay_redirect") boolean replayRedirect,
                                             @t_2("latest_replay_playlist") boolean latestReplayPlaylist);

    /**
     * Obtains the encryption key used for hls streams.
     *
     * @param cookie session cookie
     * @param streamName from the stream uri
     * @return call that supplies the key in its body
     */
    @f_2("hlsEncryptionKey")
    Call<g0_2> hlsEncryptionKey(@i_2("Cookie") String cookie, @t_2("stream_name") String streamName);

}
