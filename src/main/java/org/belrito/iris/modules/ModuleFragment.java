package org.belrito.iris.modules;

import androidx.fragment.app.Fragment;

/**
 * Base of the screens of optional modules; top-level while modules are enabled.
 */
public class ModuleFragment extends Fragment {
}
