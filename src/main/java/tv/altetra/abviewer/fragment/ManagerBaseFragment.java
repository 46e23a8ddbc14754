/*
 * Handles a back press by popping the fragment back stack and returning true to report it handled.
 */
package tv.altetra.abviewer.fragment;

import tv.altetra.utils.Log;

public class ManagerBaseFragment extends BaseFragment {

    private static final Log LOG = Log.getLog();

    @Override
    public boolean onBack() {
        getFragmentManager().popBackStack();
        return true;
    }
}
