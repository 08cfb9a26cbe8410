/*
 * Builds a small form in code: a number field, a description field and a save button. Saving sends
 * a change map through BroadWorksSettings.load, which runs the update on an IO thread and calls
 * back on the main thread only while this fragment is still added. The callback pops the back
 * stack, returning to the previous screen; a failed request is only logged and the form stays
 * open.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds an Anywhere location at the server: number (given as "telephonenumber" when known) and
 * description; back to the list once stored.
 */
public class AddLocationFragment extends Fragment {

    public static final String TAG = "AddLocationFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        EditText number = new EditText(inflater.getContext());
        number.setId(R.id.add_location_number);
        // Without arguments or without that key the field starts empty.
        number.setText(getArguments() != null ? getArguments().getString("telephonenumber") : null);
        root.addView(number);
        EditText description = new EditText(inflater.getContext());
        description.setId(R.id.add_location_description);
        root.addView(description);
        Button save = new Button(inflater.getContext());
        save.setText(R.string.save);
        save.setOnClickListener(v -> {
            Map<String, String> change = new HashMap<>();
            // Values are trimmed but not validated; empty fields are sent as empty strings.
            change.put("phoneNumber", number.getText().toString().trim());
            change.put("description", description.getText().toString().trim());
            // A new location is always sent as active.
            change.put("active", "true");
            // The returned settings are ignored; only the successful reply triggers leaving the
            // screen.
            BroadWorksSettings.load(this, change, settings -> getParentFragmentManager().popBackStack());
        });
        root.addView(save);
        return root;
    }
}
