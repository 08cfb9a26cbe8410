package org.belrito.iris.http;

import android.content.Context;
import android.preference.PreferenceManager;

import com.access4.connect.android.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.LoginToken;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.UserProfileData;

import org.belrito.iris.app.AppModel;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.managers.MessageStore;
import org.belrito.iris.util.AppHelper;
import org.belrito.iris.managers.Session;
import org.belrito.iris.util.PreferenceUtil;
import org.json.JSONObject;

import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Client of the app's messaging/presence server. The base URL is the setting
 * {@code server_base_url}: the preference of that name when set, else the string resource.
 */
public class ApiClient {

    private static final String TAG = "ApiClient";

    /** Preference key (default SharedPreferences) that overrides the server's base URL. */
    public static final String PREF_BASE_URL = "server_base_url";
    /** Preference key (default SharedPreferences) of the time of the last message sync. */
    public static final String PREF_LAST_SYNC = "last_sync_timestamp";

    /** The server's HTTP interface. */
    interface Service {

        @FormUrlEncoded
        @POST("signin")
        Call<JsonObject> signIn(@retrofit2.http.Field("username") String userName, @retrofit2.http.Field("password") String password);

        @FormUrlEncoded
        @POST("login")
        Call<JsonObject> login(@retrofit2.http.Field("username") String userName, @retrofit2.http.Field("token") String token);

        @FormUrlEncoded
        @POST("password")
        Call<ResponseBody> updatePassword(@retrofit2.http.Field("token") String token, @retrofit2.http.Field("password") String password);

        @GET("profile")
        Call<UserProfileData> getProfile(@Query("user") String user);

        @GET("messages")
        Call<MessageResponse> getMessages(@Query("user") String user, @Query("since") long since);

        @POST("messages")
        Call<ResponseBody> sendMessage(@Body SendMessageRequest request);

        @GET("presence")
        Call<PresenceInfoResponse> getPresence(@Query("user") String user);

        @FormUrlEncoded
        @POST("presence")
        Call<ResponseBody> setPresence(@retrofit2.http.Field("user") String user, @retrofit2.http.Field("state") String state);

        @GET("rooms")
        Call<ResponseBody> getRoomInfo(@Query("userId") String userId, @Query("impId") String impId);
    }

    private static ApiClient instance;

    private Service service;
    private Callback<MessageResponse> callback;

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    private ApiClient() {
        reinitialize();
    }

    private static Context context() {
        return IrisApp.getInstance();
    }

    private static AppModel appModel() {
        return IrisApp.getInstance().getAppModel();
    }

    /** The server's base URL from the setting. */
    public static String getBaseUrl() {
        Context c = context();
        String url = PreferenceManager.getDefaultSharedPreferences(c)
                .getString(PREF_BASE_URL, c.getString(R.string.server_base_url));
        return url.endsWith("/") ? url : url + "/";
    }

    /** Connects anew to the base URL currently set. */
    public synchronized void reinitialize() {
        service = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(HttpManager.getClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Service.class);
        Logger.d(TAG, "Connected to " + getBaseUrl());
    }

    private synchronized Service service() {
        return service;
    }

    public String getUserName() {
        return appModel().getUserName();
    }

    /** The signed-in user's chat address ("" when signed out). */
    public String getUserJid() {
        return appModel().getUserJid();
    }

    /** Same as {@link #getUserJid()}. */
    public String getLoggedInUserId() {
        return getUserJid();
    }

    /** Same as {@link #getUserJid()}. */
    public String getUserId() {
        return getUserJid();
    }

    /** The signed-in user, by chat address. */
    public String getCurrentUser() {
        return getUserJid();
    }

    /**
     * Signs in with user name and password and keeps the token's expiry time; the token the sign-in
     * service hands back, or null when it refuses.
     */
    public LoginToken signIn(String userName, String password) throws IOException {
        Response<JsonObject> response = service().signIn(userName, password).execute();
        if (!response.isSuccessful() || response.body() == null) {
            return null;
        }
        // the expiry is kept in seconds
        PreferenceUtil.putLong("token_expiry_time", response.body().get("expiresAt").getAsLong() / 1000);
        return new LoginToken(response.body().get("token").getAsString());
    }

    /** Signs in with the user name and login token; true when the service accepts them. */
    public boolean fastLogin(String userName, LoginToken token) throws IOException {
        Response<JsonObject> response = service().login(userName, token.getToken()).execute();
        Logger.d(TAG, "Login answered " + response.code());
        if (response.isSuccessful() && response.body() != null && response.body().has("profile")) {
            Session.getInstance().setUserProfile(new Gson().fromJson(response.body().get("profile"), UserProfileData.class));
        }
        return response.isSuccessful();
    }

    /** The signed-in user's profile from the server. */
    public UserProfileData fetchProfile() throws IOException {
        return service().getProfile(getUserName()).execute().body();
    }

    /** Changes the signed-in user's password; true when the server accepts it. */
    public boolean updatePassword(String password) throws IOException {
        String token = IrisApp.getInstance().getSharedPreferences(AppModel.SESSION_PREFS, Context.MODE_PRIVATE)
                .getString(AppModel.KEY_LOGIN_TOKEN, null);
        return service().updatePassword(token, password).execute().isSuccessful();
    }

    /** Fetches all messages and reports them to the sync callback. */
    public void refreshMessages() {
        fetchMessages(0L, callback);
    }

    /** Fetches the messages since the time given; the callback becomes the sync callback. */
    public void getMessages(long sinceTimestamp, Callback<MessageResponse> cb) {
        setCallback(cb);
        fetchMessages(sinceTimestamp, cb);
    }

    /** Fetches the messages since the last sync and reports them to the sync callback. */
    public void sync() {
        long lastSync = PreferenceManager.getDefaultSharedPreferences(context()).getLong(PREF_LAST_SYNC, 0L);
        fetchMessages(lastSync, callback);
    }

    public void fetchNewMessages() {
        sync();
    }

    /** The receiver of sync results; null stops the reports. */
    public synchronized void setCallback(Callback<MessageResponse> cb) {
        callback = cb;
    }

    private void fetchMessages(long since, Callback<MessageResponse> cb) {
        long requestTime = System.currentTimeMillis();
        service().getMessages(getUserJid(), since).enqueue(new Callback<MessageResponse>() {
            @Override
            public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        for (JsonObject json : response.body().getMessages()) {
                            MessageBean message = new Gson().fromJson(json, MessageBean.class);
                            // A new incoming message makes the open chat play the receive sound.
                            if (!getUserJid().equalsIgnoreCase(message.getFrom())
                                    && MessageStore.getInstance().getMessage(message.getMsgId()) == null) {
                                AppHelper.playReceiveSound = true;
                            }
                            store(message);
                        }
                    }
                    PreferenceManager.getDefaultSharedPreferences(context()).edit()
                            .putLong(PREF_LAST_SYNC, requestTime).apply();
                }
                if (cb != null) {
                    cb.onResponse(call, response);
                }
            }

            @Override
            public void onFailure(Call<MessageResponse> call, Throwable t) {
                Logger.error(TAG, "Message fetch failed", t);
                if (cb != null) {
                    cb.onFailure(call, t);
                }
            }
        });
    }

    /** Stores a message in the app's store; it is the user's own when the user sent it. */
    private void store(MessageBean message) {
        message.setIsSender(getUserJid().equalsIgnoreCase(message.getFrom()));
        MessageStore.getInstance().saveMessage(message);
    }

    /**
     * Sends a message. The app's message is stored at once; one that can't be delivered is stored
     * again marked failed.
     */
    public void sendMessage(SendMessageRequest request) {
        if (request.getMessage() instanceof MessageBean) {
            store((MessageBean) request.getMessage());
        }
        service().sendMessage(request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                markFailed(request, !response.isSuccessful());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.error(TAG, "Send failed", t);
                markFailed(request, true);
            }
        });
    }

    private static void markFailed(SendMessageRequest request, boolean failed) {
        if (request.getMessage() instanceof MessageBean) {
            ((MessageBean) request.getMessage()).setFailed(failed);
            MessageStore.getInstance().saveMessage((MessageBean) request.getMessage());
        }
    }

    /** Fetches the presence of the user; {@code cb} may be null. */
    public void getPresence(Callback<PresenceInfoResponse> cb) {
        service().getPresence(getUserJid()).enqueue(new Callback<PresenceInfoResponse>() {
            @Override
            public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                if (cb != null) {
                    cb.onResponse(call, response);
                }
            }

            @Override
            public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                Logger.error(TAG, "Presence fetch failed", t);
                if (cb != null) {
                    cb.onFailure(call, t);
                }
            }
        });
    }

    /** Publishes the user's own presence state. */
    public void setPresence(String state) {
        service().setPresence(getUserJid(), state).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Logger.d(TAG, "Presence " + state + " answered " + response.code());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.error(TAG, "Presence update failed", t);
            }
        });
    }

    /**
     * Fetches the room information of a contact. The observer gets the room as a JSONObject; when
     * the server no longer accepts the login token, the token is renewed by a fresh login and the
     * observer gets the String "refresh token" instead, so it can fetch once more.
     */
    public void fetchRoomInfo(ContactInfo contact, Observer<Object> observer) {
        Observable.create(emitter -> {
            Response<ResponseBody> response = service().getRoomInfo(contact.getUserId(), contact.getImpId()).execute();
            if (response.code() == 401) {
                LoginToken token = appModel().loadLoginToken().blockingFirst();
                fastLogin(getUserName(), token);
                emitter.onNext("refresh token");
            } else if (response.isSuccessful() && response.body() != null) {
                emitter.onNext(new JSONObject(response.body().string()));
            } else {
                throw new IOException("Room info request answered " + response.code());
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).subscribe(observer);
    }
}
