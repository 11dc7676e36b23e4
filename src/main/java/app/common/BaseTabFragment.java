/*
 * Base for pages hosted by MainActivity or CitiesActivity. On every resume it reports getPageId to
 * whichever of the two hosts it is in. Under a missing or different host the report is skipped,
 * because instanceof is false for null and for other types.
 */
package app.common;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ua.in.citybus.CitiesActivity;
import ua.in.citybus.MainActivity;

/**
 * A page of MainActivity or CitiesActivity: it names its page id, which the host records when the
 * page resumes, and may handle the back button first.
 */
public abstract class BaseTabFragment extends Fragment {

    public abstract int getPageId();

    /**
     * Returns true when the page handled the back press.
     */
    public boolean onBackPressed() {
        // By default the page does not consume the back press.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setCurrentPage(getPageId());
        } else if (activity instanceof CitiesActivity) {
            ((CitiesActivity) activity).setCurrentPage(getPageId());
        }
    }
}
