package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;

import java.util.List;

/**
 * Participants of the current conference call ("participantlist", a Vector of XsiUser). It
 * handles Back itself.
 */
public class ConferenceParticipantsFragment extends Fragment {

    public static final String TAG = "ConferenceParticipantsFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<?> participants = getArguments() != null ? (List<?>) getArguments().getSerializable("participantlist") : null;
        int count = participants != null ? participants.size() : 0;
        return Screens.text(inflater.getContext(), getString(R.string.screen_conference_participants, count));
    }

    /** Back leaves the participant list. */
    public void onBackRequested() {
        getParentFragmentManager().popBackStack();
    }
}
