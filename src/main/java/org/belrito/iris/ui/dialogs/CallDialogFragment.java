package org.belrito.iris.ui.dialogs;

/**
 * The call dialog under the name ChatFragment2 imports.
 */
public class CallDialogFragment extends org.belrito.iris.call.dialog.CallDialogFragment {
}
