package org.belrito.iris.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.access4.connect.android.R;

/**
 * The tablet split view: the messages list (menu_frame) beside a conversation (content_frame),
 * as a dialog over a non-messaging landing page. "fragmentId" 2008: the list, plus the
 * conversation of the "details" bundle when given; 2009: the arguments are themselves the
 * conversation's bundle.
 */
public class SplitViewFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return Screens.frames(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null && getArguments() != null) {
            showContent(getArguments());
        }
    }

    /** Back first closes a conversation shown beside the list, then the split view. */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                Fragment conversation = getChildFragmentManager().findFragmentById(R.id.content_frame);
                if (conversation != null && hasFragmentTag(MessagingFragment.TAG)) {
                    getChildFragmentManager().beginTransaction().remove(conversation).commitAllowingStateLoss();
                } else {
                    super.onBackPressed();
                }
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        Screens.fillScreen(this);
    }

    /** Shows what args choose: the list and/or a conversation. */
    public void showContent(Bundle args) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        Bundle details = null;
        if (args.getInt("fragmentId", -1) == 2008) {
            if (!hasFragmentTag(MessagingFragment.TAG)) {
                Bundle listArgs = new Bundle(args);
                listArgs.remove("details");
                MessagingFragment list = new MessagingFragment();
                list.setArguments(listArgs);
                transaction.replace(R.id.menu_frame, list, MessagingFragment.TAG);
            }
            details = args.getBundle("details");
        } else if (args.getInt("fragmentId", -1) == 2009) {
            details = args;
        }
        if (details != null) {
            // the split-view chat (2009) puts its menu into its own toolbar
            details.putInt("fragmentId", 2009);
            MainFragment conversation = new MainFragment();
            conversation.setArguments(details);
            transaction.replace(R.id.content_frame, conversation, MainFragment.TAG);
        }
        Screens.show(getView(), R.id.menu_frame, true);
        transaction.commitAllowingStateLoss();
    }

    /** Hides the list pane (before the split view closes on small screens). */
    public void collapse() {
        Screens.show(getView(), R.id.menu_frame, false);
    }

    /** True when the split view holds a fragment with this tag. */
    public boolean hasFragmentTag(String tag) {
        return getChildFragmentManager().findFragmentByTag(tag) != null;
    }
}
