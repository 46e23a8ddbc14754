/*
 * Base fragment whose back action pops the fragment back stack and reports the event as handled.
 */
package tv.altetra.abviewer.fragment;

import tv.altetra.utils.Log;

public class WirelessBaseFragment extends BaseFragment {

	private static final Log LOG = Log.getLog();
	
	@Override
	public boolean onBack() {
		getFragmentManager().popBackStack();
		return true;
	}
}
