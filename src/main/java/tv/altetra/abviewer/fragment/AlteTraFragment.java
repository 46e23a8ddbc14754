/*
 * Base fragment that, each time it resumes, casts its activity to MainActivity and registers
 * itself as the back-press listener; onBack returns false unless a subclass overrides it.
 */
package tv.altetra.abviewer.fragment;

import android.app.Fragment;

import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.OnFragmentBackListener;
import tv.altetra.utils.Log;

public class AlteTraFragment extends Fragment implements OnFragmentBackListener {

    private static final Log LOG = Log.getLog();

    @Override
    public void onResume() {
        super.onResume();
        MainActivity main = (MainActivity) getActivity();
        main.setOnFragmentBackListener(this);
    }

    @Override
    public boolean onBack() {
        return false;
    }

}
