package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.voicemail.VoicemailFragment;

import java.util.ArrayList;

/**
 * The tablet "common dialog": shows the screen chosen by the "fragmentId" argument in its own
 * content_frame (the activity reaches it through getChildFragmentManager()). Ids: 2001 member
 * list ("participantList"), 2002 dial pad, 2003 new call ("type"), 2004 recent calls, 2005 home,
 * 2006 call-control settings, 2010 contact profile, 2011 native contact, 2012 conference
 * participants ("participantlist"), and drawer ids (1005 … 1034). Without an id it shows the
 * screens the activity saved from its back stack.
 */
public class CommonDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return Screens.frame(inflater.getContext(), R.id.content_frame);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            showContent();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Screens.fillScreen(this);
    }

    /** Replaces the arguments and shows the screen they choose. */
    public void updateArguments(Bundle args) {
        getArguments().clear();
        if (args != null) {
            getArguments().putAll(args);
        }
        if (getView() != null) {
            showContent();
        }
    }

    private void showContent() {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        if (args.getInt("fragmentId", -1) == -1) {
            // Without an id the dialog takes the screens the activity moved out of its own back stack.
            ((HomeScreenActivity) getActivity()).restoreBackStackFragments(getChildFragmentManager());
            return;
        }
        Fragment fragment = createFragment(args);
        if (fragment == null) {
            return;
        }
        if (fragment.getArguments() == null) {
            fragment.setArguments(new Bundle(args));
        }
        // the home screen keeps its own tag, which refreshHomeFragment looks up
        String tag = fragment instanceof HomeFragment ? HomeFragment.TAG : fragment.getClass().getSimpleName();
        getChildFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    @SuppressWarnings("unchecked")
    private static Fragment createFragment(Bundle args) {
        switch (args.getInt("fragmentId", -1)) {
            case 2001: {
                GroupMemberFragment fragment = new GroupMemberFragment();
                fragment.setMembers((ArrayList<GroupMember>) args.getSerializable("participantList"));
                return fragment;
            }
            case 2002:
            case 1009:
                return new DialPadFragment();
            case 2003:
                return new CallFragment();
            case 2004:
                return new CallsFragment();
            case 2005:
                return new HomeFragment();
            case 2006:
            case 1015:
                return new ContactsFragment();
            case 2010:
                return new ContactProfileFragment();
            case 2011:
                return new CallHistoryFragment();
            case 2012:
                return new ConferenceParticipantsFragment();
            case 1005:
                return new FavoritesFragment();
            case 1006:
                return new GroupsFragment();
            case 1007:
                return new DirectoryFragment();
            case 1013: {
                Fragment fragment = new CallForwardFragment();
                Bundle forward = new Bundle();
                forward.putInt("call_fwd_id", 201);
                fragment.setArguments(forward);
                return fragment;
            }
            case 1014:
                return new PersonalAssistantFragment();
            case 1018:
                return new SupportLinksFragment();
            case 1025:
                return new VoicemailFragment();
            case 1034:
                return new CallSettingsFragment();
            default:
                return null;
        }
    }
}
