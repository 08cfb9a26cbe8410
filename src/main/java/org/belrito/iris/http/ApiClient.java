package org.belrito.iris.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.util.Consumer;

import com.access4.connect.android.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.cisco.uc.Presence;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.UCConfiguration;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.LoginToken;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.model.XsiUser;

import org.belrito.iris.app.AppModel;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.NotificationItem;
import org.belrito.iris.datamodel.db.GroupInfo;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.managers.MessageStore;
import org.belrito.iris.managers.NotificationCenter;
import org.belrito.iris.managers.Session;
import org.belrito.iris.util.AppHelper;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.managers.PresenceManager;
import org.belrito.iris.managers.RoomInfoManager;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
        Call<PresenceInfoResponse> setPresence(@retrofit2.http.Field("user") String user, @retrofit2.http.Field("state") String state);

        @GET("calls")
        Call<JsonObject> getCallAccount(@Query("user") String user);

        @FormUrlEncoded
        @POST("calls")
        Call<JsonObject> setCallSetting(@retrofit2.http.Field("user") String user, @retrofit2.http.Field("key") String key,
                                        @retrofit2.http.Field("value") String value);

        @GET("directory")
        Call<List<GroupMember>> searchDirectory(@Query("q") String text);

        @GET("favorites")
        Call<List<GroupMember>> getFavorites(@Query("user") String user);

        @GET("groups")
        Call<List<GroupInfo>> getGroups(@Query("user") String user);

        @GET("groups")
        Call<List<GroupMember>> getGroupMembers(@Query("user") String user, @Query("group") String groupId);

        @GET("config")
        Call<ConfigDetailsBean> getConfig(@Query("user") String user);

        @GET("branding")
        Call<DynamicBrandingResponse> getBranding();

        @FormUrlEncoded
        @POST("token")
        Call<JsonObject> renewToken(@retrofit2.http.Field("token") String token);

        @GET("callsettings")
        Call<JsonObject> getCallSettings(@Query("user") String user);

        @FormUrlEncoded
        @POST("callsettings")
        Call<JsonObject> updateCallSettings(@retrofit2.http.FieldMap Map<String, String> fields);

        @GET("rooms")
        Call<ResponseBody> getRoomInfo(@Query("userId") String userId, @Query("impId") String impId, @Query("user") String user);

        @GET("participants")
        Call<JsonObject> getParticipants(@Query("room") String room);

        @FormUrlEncoded
        @POST("participants")
        Call<JsonObject> setParticipant(@retrofit2.http.Field("room") String room, @retrofit2.http.Field("user") String user,
                                        @retrofit2.http.Field("join") boolean join);

        @GET("invites")
        Call<JsonObject> getInvites(@Query("user") String user);

        @FormUrlEncoded
        @POST("invites")
        Call<JsonObject> declineInvite(@retrofit2.http.Field("user") String user, @retrofit2.http.Field("room") String room);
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
            UserProfileData profile = new Gson().fromJson(response.body().get("profile"), UserProfileData.class);
            Session.getInstance().setUserProfile(profile);
            // the user's own room
            Response<ResponseBody> room = service().getRoomInfo(profile.getUserId(), profile.getImpId(), userName).execute();
            if (room.isSuccessful() && room.body() != null) {
                JSONObject own = storeRoom(profile.getUserId(), profile.getImpId(), room.body().string());
                // a user with a room can send invitations to it, with its guest link when it has one
                UCConfiguration configuration = new UCConfiguration();
                configuration.setMeetingInviteEnabled(true);
                configuration.setGuestJoinLink(own.optString("guestLink"));
                CallController.getInstance().setUCConfiguration(configuration);
            }
            // the XSI account lives on the same server
            XsiUser account = new XsiUser();
            account.setXspUrl(getBaseUrl());
            Session.getInstance().setXsiUser(account);
        }
        return response.isSuccessful();
    }

    /** The signed-in user's profile from the server. */
    public UserProfileData fetchProfile() throws IOException {
        return service().getProfile(getUserName()).execute().body();
    }

    /**
     * Downloads the account's configuration and the branding and applies them: the configuration
     * with its landing page (pref "landing_page" as TargetType ordinal, "landing_page_url"), the
     * branding colours, texts and logo, and the XSI endpoint as the session's XSP address.
     * True when the landing page changed.
     */
    public boolean loadConfiguration() throws IOException {
        ConfigDetailsBean config = service().getConfig(getUserName()).execute().body();
        AppHelper.setConfigDetails(config);
        boolean landingChanged = false;
        if (config != null && config.getDeploymentModel() != null) {
            DeploymentModel model = config.getDeploymentModel();
            int landing = model.getTargetType() != null ? model.getTargetType().ordinal() : -1;
            int previous = PreferenceUtil.getInt("landing_page", -1);
            // an unset landing page reads as messaging
            landingChanged = landing != (previous == -1 ? DeploymentModel.TargetType.MESSAGING.ordinal() : previous);
            PreferenceUtil.putInt("landing_page", landing);
            if (model.getLandingPageLink() != null) {
                PreferenceUtil.putString("landing_page_url", model.getLandingPageLink().getUrl());
            }
        }
        DynamicBrandingResponse branding = service().getBranding().execute().body();
        if (branding != null) {
            ColorUtils.setBranding(branding);
            ColorUtils.applyBranding(context());
            XsiUser xsiUser = new XsiUser();
            xsiUser.setXspUrl(ColorUtils.getEndpointUrl());
            Session.getInstance().setXsiUser(xsiUser);
        }
        return landingChanged;
    }

    /** A fresh login token for the stored one (a web link's %(BWToken)). */
    public String renewLoginToken(String token) throws IOException {
        Response<JsonObject> response = service().renewToken(token).execute();
        if (!response.isSuccessful() || response.body() == null) {
            throw new IOException("Token request answered " + response.code());
        }
        return response.body().get("token").getAsString();
    }

    /** The user's BroadWorks call settings: "callFrom" and the Anywhere "locations". */
    public JsonObject fetchCallSettings() throws IOException {
        return callSettings(service().getCallSettings(getUserName()));
    }

    /**
     * Changes the user's BroadWorks call settings: "callFrom", or a location by "phoneNumber" with
     * its "description" and "active"; the settings as they now stand.
     */
    public JsonObject updateCallSettings(Map<String, String> change) throws IOException {
        Map<String, String> fields = new HashMap<>(change);
        fields.put("user", getUserName());
        return callSettings(service().updateCallSettings(fields));
    }

    private static JsonObject callSettings(Call<JsonObject> call) throws IOException {
        Response<JsonObject> response = call.execute();
        if (!response.isSuccessful() || response.body() == null) {
            throw new IOException("Call settings request answered " + response.code());
        }
        return response.body();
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

    /**
     * Fetches the messages since the last sync and reports them to the sync callback; the directory
     * comes along, so the chats know their contacts.
     */
    public void sync() {
        long lastSync = PreferenceManager.getDefaultSharedPreferences(context()).getLong(PREF_LAST_SYNC, 0L);
        fetchMessages(lastSync, callback);
        searchDirectory(null, found -> { });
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
                        for (JsonObject json : response.body().getNotifications()) {
                            NotificationCenter.getInstance().addNotification(new Gson().fromJson(json, NotificationItem.class));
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
        getPresence(getUserJid(), cb);
    }

    /**
     * Fetches the presence of a user; a reported presence goes to the presence listeners, and for
     * the signed-in user also to the presence state. {@code cb} may be null.
     */
    public void getPresence(String user, Callback<PresenceInfoResponse> cb) {
        service().getPresence(user).enqueue(new Callback<PresenceInfoResponse>() {
            @Override
            public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                report(user, response);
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

    /** A reported presence goes to the presence listeners, and for the signed-in user also to the presence state. */
    private void report(String user, Response<PresenceInfoResponse> response) {
        PresenceInfoResponse presence = response.body();
        if (response.isSuccessful() && presence != null) {
            if (user.equals(getUserJid())) {
                PresenceManager.getInstance().setShowValue(presence.getState());
            }
            com.cisco.uc.PresenceManager.getInstance().update(new Presence(user, presence.getState()));
        }
    }

    /** Publishes the user's own presence state; the server's answer is reported as a fetch is. */
    public void setPresence(String state) {
        String user = getUserJid();
        service().setPresence(user, state).enqueue(new Callback<PresenceInfoResponse>() {
            @Override
            public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                Logger.d(TAG, "Presence " + state + " answered " + response.code());
                report(user, response);
            }

            @Override
            public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                Logger.error(TAG, "Presence update failed", t);
            }
        });
    }

    /** The members of a room; an empty list when the server can't be reached. */
    public List<String> getParticipants(String roomJid) {
        return names(call(service().getParticipants(roomJid)), "participants");
    }

    /** Joins (true) or leaves (false) a room; true when the server took it. */
    public boolean setParticipant(String roomJid, boolean join) {
        return call(service().setParticipant(roomJid, getUserJid(), join)) != null;
    }

    /** The rooms the signed-in user is invited to. */
    public List<String> getInvites() {
        return names(call(service().getInvites(getUserJid())), "invites");
    }

    /** Declines the invitation to a room. */
    public void declineInvite(String roomJid) {
        call(service().declineInvite(getUserJid(), roomJid));
    }

    private static JsonObject call(Call<JsonObject> call) {
        try {
            Response<JsonObject> response = call.execute();
            return response.isSuccessful() ? response.body() : null;
        } catch (IOException e) {
            Logger.error(TAG, "Request failed", e);
            return null;
        }
    }

    private static List<String> names(JsonObject body, String key) {
        List<String> names = new ArrayList<>();
        if (body != null && body.has(key)) {
            for (JsonElement e : body.getAsJsonArray(key)) {
                names.add(e.getAsString());
            }
        }
        return names;
    }

    /** Records the room of its owner (by user id and IM address) and returns it. */
    private static JSONObject storeRoom(String userId, String impId, String body) throws IOException {
        JSONObject room;
        try {
            room = new JSONObject(body);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        for (String owner : new String[]{userId, impId}) {
            if (owner != null) {
                RoomInfoManager.getInstance().putRoom(owner, room.optString("roomJid"), room.optInt("type"), room.optString("url"));
            }
        }
        return room;
    }

    /**
     * Fetches the room information of a contact. The observer gets the room as a JSONObject; when
     * the server no longer accepts the login token, the token is renewed by a fresh login and the
     * observer gets the String "refresh token" instead, so it can fetch once more.
     */
    public void fetchRoomInfo(ContactInfo contact, Observer<Object> observer) {
        Observable.create(emitter -> {
            Response<ResponseBody> response = service().getRoomInfo(contact.getUserId(), contact.getImpId(), getUserName()).execute();
            if (response.code() == 401) {
                LoginToken token = appModel().loadLoginToken().blockingFirst();
                fastLogin(getUserName(), token);
                emitter.onNext("refresh token");
            } else if (response.isSuccessful() && response.body() != null) {
                emitter.onNext(storeRoom(contact.getUserId(), contact.getImpId(), response.body().string()));
            } else {
                throw new IOException("Room info request answered " + response.code());
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).subscribe(observer);
    }

    /** The user's call account (voicemail, pullable call, call settings, history), or null. */
    public JsonObject fetchCallAccount() throws IOException {
        return service().getCallAccount(getUserName()).execute().body();
    }

    /** Stores one call setting of the user; the account as the server then holds it, or null. */
    public JsonObject updateCallSetting(String key, String value) throws IOException {
        return service().setCallSetting(getUserName(), key, value).execute().body();
    }

    /** Directory entries whose name or address holds the text; all of them for an empty text. */
    public void searchDirectory(String text, Consumer<List<GroupMember>> result) {
        deliver(service().searchDirectory(text == null ? "" : text), result);
    }

    /** The signed-in user's favorite contacts. */
    public void getFavorites(Consumer<List<GroupMember>> result) {
        deliver(service().getFavorites(getUserJid()), result);
    }

    /** The signed-in user's contact groups. */
    public void getGroups(Consumer<List<GroupInfo>> result) {
        deliver(service().getGroups(getUserJid()), result);
    }

    /** The members of one of the signed-in user's groups. */
    public void getGroupMembers(String groupId, Consumer<List<GroupMember>> result) {
        deliver(service().getGroupMembers(getUserJid(), groupId), result);
    }

    /**
     * Hands the answer's list (empty when the request fails) to {@code result} on the main thread;
     * the contacts in it are kept in the chat database first.
     */
    private static <T> void deliver(Call<List<T>> call, Consumer<List<T>> result) {
        call.enqueue(new Callback<List<T>>() {
            @Override
            public void onResponse(Call<List<T>> c, Response<List<T>> response) {
                List<T> list = response.isSuccessful() && response.body() != null ? response.body() : new ArrayList<>();
                for (T item : list) {
                    if (item instanceof GroupMember) {
                        IrisApp.getInstance().getDatabase().saveGroupMember((GroupMember) item);
                    }
                }
                new Handler(Looper.getMainLooper()).post(() -> result.accept(list));
            }

            @Override
            public void onFailure(Call<List<T>> c, Throwable t) {
                Logger.error(TAG, "Request failed", t);
                new Handler(Looper.getMainLooper()).post(() -> result.accept(new ArrayList<>()));
            }
        });
    }
}
