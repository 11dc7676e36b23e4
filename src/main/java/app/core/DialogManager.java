/*
 * Shows app dialogs one at a time through the attached FragmentManager under the tag
 * managed_dialog. Requests wait in a priority queue, highest priority first, and a request equal
 * to one already queued or showing is dropped. The host attaches its FragmentManager and calls
 * resume, and dialogs report back through onDialogShown and onDialogDismissed so the next request
 * can start. show bypasses the queue, and one shared instance comes from getInstance.
 */
package app.core;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import java.util.PriorityQueue;

import app.base.AboutDialog;
import app.base.BaseDialog;
import app.base.InfoDialog;
import app.base.LikeDialog;
import app.base.MapConfigDialog;

import app.favorites.FavoritesDialog;
import app.favorites.SaveFavRoutesFragment;

import app.routeinfo.RouteInfoDialogFragment;

import app.routes.RoutesDialogFragment;

public class DialogManager {

    /**
     * Set by resume; nothing here sets it back to false.
     */
    private boolean resumed = false;
    private boolean suspended = false;
    private boolean dialogShowing = false;
    // False from show() until the dialog is created: before that its fragment cannot be found.
    private boolean dialogCreated = false;
    /**
     * The request whose dialog is on screen, kept so an equal request is not queued again.
     */
    private PendingDialog currentRequest = null;
    private FragmentManager fragmentManager = null;
    private PriorityQueue<PendingDialog> pendingDialogs = new PriorityQueue<>();
    private static DialogManager instance = null;

    /**
     * Maps ids 10 to 80 to dialog classes; any other id falls back to AboutDialog.
     */
    private BaseDialog createDialog(int dialogId) {
        switch (dialogId) {
            case 10:
                return new AboutDialog();
            case 20:
                return new FavoritesDialog();
            case 30:
                return new SaveFavRoutesFragment();
            case 40:
                return new InfoDialog();
            case 50:
                return new LikeDialog();
            case 60:
                return new MapConfigDialog();
            case 70:
                return new RouteInfoDialogFragment();
            case 80:
                return new RoutesDialogFragment();
            default:
                return new AboutDialog();
        }
    }

    public static DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    /**
     * Marked showing before show is called so no second dialog starts; dialogCreated waits for
     * onDialogShown.
     */
    private void showDialog(int dialogId, Bundle arguments) {
        BaseDialog dialog = createDialog(dialogId);
        if (arguments != null) {
            dialog.setArguments(arguments);
        }
        dialogShowing = true;
        dialogCreated = false;
        dialog.show(fragmentManager, "managed_dialog");
    }

    /**
     * Shows the head of the queue only if not suspended, no dialog is showing, a FragmentManager
     * is attached and its state is not saved, since showing after state is saved is refused by the
     * fragment framework.
     */
    private void showNextDialog() {
        if (pendingDialogs.size() > 0 && !this.suspended && !this.dialogShowing
                && fragmentManager != null && !fragmentManager.isStateSaved()) {
            this.currentRequest = pendingDialogs.poll();
            if (this.currentRequest != null) {
                showDialog(currentRequest.dialogType, currentRequest.arguments);
            } else {
                showNextDialog();
            }
            return;
        }
        // If a dialog reported creation but its fragment is no longer found by tag, the showing
        // state is cleared so it stops blocking the queue.
        if (dialogShowing && dialogCreated && fragmentManager != null
                && fragmentManager.findFragmentByTag("managed_dialog") == null) {
            dialogShowing = false;
            currentRequest = null;
        }
    }

    public void enqueueDialog(int dialogId, Bundle args, int priority) {
        PendingDialog request = new PendingDialog(dialogId, args, priority);
        if (!this.pendingDialogs.contains(request)) {
            if (this.currentRequest == null || !this.currentRequest.equals(request)) {
                this.pendingDialogs.offer(request);
            }
        }
        // Triggers a show only when exactly one request is queued; with more, a show is already
        // waiting on a dismissal.
        if (resumed && this.pendingDialogs.size() == 1) {
            showNextDialog();
        }
    }

    public void onDialogShown() {
        this.dialogShowing = true;
        this.dialogCreated = true;
    }

    /**
     * When paused, the next dialog waits for resume instead.
     */
    public void onDialogDismissed() {
        this.dialogShowing = false;
        if (this.resumed) {
            if (this.pendingDialogs.size() != 0) {
                showNextDialog();
            } else {
                this.currentRequest = null;
            }
        }
    }

    /**
     * Re-running resume on attach shows whatever was queued while no manager was attached.
     */
    public void attachFragmentManager(FragmentManager fm) {
        fragmentManager = fm;
        if (resumed) {
            this.resume();
        }
    }

    /**
     * Ignores a different manager, so an old host detaching late cannot drop the newer one.
     */
    public void detachFragmentManager(FragmentManager fm) {
        if (fragmentManager != null && fragmentManager.equals(fm)) {
            fragmentManager = null;
        }
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * Skipped silently when a dialog is already showing; nothing is queued and currentRequest is
     * not set.
     */
    public void show(int dialogId, Bundle arguments) {
        if (!dialogShowing && fragmentManager != null && !fragmentManager.isStateSaved()) {
            showDialog(dialogId, arguments);
        }
    }

    public void resume() {
        resumed = true;
        if (pendingDialogs.size() > 0) {
            showNextDialog();
        }
    }

    static class PendingDialog implements Comparable<PendingDialog> {

        int dialogType;
        Bundle arguments;
        int priority;

        PendingDialog(int dialogType, Bundle arguments, int priority) {
            this.dialogType = dialogType;
            this.arguments = arguments;
            this.priority = priority;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof PendingDialog)) {
                return false;
            }
            PendingDialog pd = (PendingDialog) obj;
            boolean eq = dialogType == pd.dialogType;
            // Same type and either both arguments null, or both non-null and equal by equals.
            if (eq && !(arguments == null && pd.arguments == null)) {
                eq = arguments != null && pd.arguments != null
                        && arguments.equals(pd.arguments);
            }
            return eq;
        }

        @Override
        public int compareTo(PendingDialog o) {
            // Reversed subtraction puts the higher priority at the head of the PriorityQueue: for
            // this 5 and o 1 it returns -4, so 5 is polled first.
            return o.priority - this.priority;
        }
    }
}
