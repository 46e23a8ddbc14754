package tv.altetra.abviewer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.altetra.custom.OnAlteTraClickListener;
import tv.altetra.rinch.R;
import tv.altetra.utils.Log;

/**
 * Base of the scene pages that are opened from the wulian scene list (mode details, advance
 * modes, mode edit, schedule, devices edit) and, through WulianSensorBaseFragment, of the sensor
 * pages. Each page sets up its own action bar in an initActionbar override and sits on the back
 * stack.
 */
public class WulianSenceBaseModeFragment extends WulianBaseFragment implements OnAlteTraClickListener {

    private static final Log LOG = Log.getLog();

    /**
     * Inflates a fresh action bar title view. Subclasses fill in the title and buttons and set it
     * as the action bar's custom view.
     */
    protected View initActionbar() {
        return getActivity().getLayoutInflater().inflate(R.layout.action_bar_title, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The returned view is dropped here. Overrides run for their side effect of setting up
        // their own action bar, and that happens before the page's view is built.
        initActionbar();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Clicks are ignored here; pages that react to them override this.
     */
    @Override
    public void onAlteTraClick(View view) {
    }

    @Override
    public boolean onBack() {
        // The pages are on the back stack, so back returns to the page that opened them.
        getFragmentManager().popBackStack();
        // Back is always reported as handled, also when the back stack holds nothing to pop.
        return true;
    }
}
