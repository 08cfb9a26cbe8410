package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

import com.belrito.android.logging.Logger;
import com.google.gson.JsonObject;

import org.belrito.iris.http.ApiClient;

import java.util.Map;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * The user's BroadWorks call settings at the server, read or changed off the main thread and
 * handed to the screen that asked while it is still shown.
 */
final class BroadWorksSettings {

    private BroadWorksSettings() {
    }

    /** Reads the settings (change null) or changes them, then shows the settings as they stand. */
    static void load(Fragment screen, Map<String, String> change, Consumer<JsonObject> show) {
        Single.fromCallable(() -> change == null ? ApiClient.getInstance().fetchCallSettings()
                        : ApiClient.getInstance().updateCallSettings(change))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(settings -> {
                    if (screen.isAdded()) {
                        show.accept(settings);
                    }
                }, error -> Logger.error("BroadWorksSettings", "Call settings request failed", error));
    }
}
