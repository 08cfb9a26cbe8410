// Stand-in for the maker's common library (not served by any registry): callbacks from the call screen to its activity.
package com.belrito.android.common.activity;

import com.belrito.android.common.calls.Call;

public interface CallScreenListener {

    void onCallEnded(Call call, boolean isNoNetWork);

    void onShowXsiCall();

    void onShowDialpadTab();

    void handleCallContacts(Call call);

    void onVoicemailRequested();

    void onCallLogRequested();
}
