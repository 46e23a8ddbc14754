package tv.altetra.abviewer.fragment;

import tv.altetra.utils.Log;

/**
 * Base of the pages opened from the setting tab (change password, system tools, device info,
 * upgrade, sharing, debug). They are added on the back stack, so Back pops the page and returns
 * to the settings list.
 */
public class SettingBaseFragment extends BaseFragment {

    private static final Log LOG = Log.getLog();

    @Override
    public boolean onBack() {
        // Pops only the top page, the one the settings list added with addToBackStack.
        getFragmentManager().popBackStack();
        return true;
    }
}
