/*
 * Keeps an ordered list of steps and a cursor. start and each dismissal call showNext, which moves
 * the cursor past steps already seen and shows the first unseen one with this sequence attached,
 * so that its dismissal calls back here.
 */
package ua.in.citybus.materialshowcaseview;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its steps one after another: each step appears when the one before is dismissed. Steps
 * already seen (their status key recorded) are passed over.
 */
public class ShowcaseSequence {

    private final Activity activity;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private int next;
    private boolean cancelled;

    public ShowcaseSequence(Activity activity) {
        this.activity = activity;
    }

    public ShowcaseSequence addSequenceItem(MaterialShowcaseView view) {
        items.add(view);
        return this;
    }

    public void start() {
        showNext();
    }

    public void cancel() {
        // This only stops later steps from appearing; a step already on screen stays until it is
        // dismissed.
        cancelled = true;
    }

    void onItemDismissed() {
        showNext();
    }

    private void showNext() {
        while (!cancelled && next < items.size()) {
            // The cursor advances before the check, so no step is visited twice, and the sequence
            // ends silently once the cursor passes the last item.
            MaterialShowcaseView view = items.get(next++);
            if (!view.hasBeenSeen()) {
                view.show(activity, this);
                return;
            }
        }
    }
}
