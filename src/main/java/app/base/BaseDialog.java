/*
 * Base for the app's dialogs: it removes the title bar and reports each show and dismiss to the
 * shared DialogManager. On Lollipop and later it plays a circular reveal on open and its reverse
 * before closing. Callers pass createRevealArgs(view) as arguments so the circle grows from that
 * view's centre; if the orientation has changed since then, or no view was given, it grows from
 * the root's centre. Back presses go through dismiss(), so they animate too, while
 * dismissImmediately skips the animation.
 */
package app.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialogFragment;

import app.core.CityBusUtils;
import app.core.DialogManager;

public class BaseDialog extends AppCompatDialogFragment {

    public static Bundle createRevealArgs(View v) {
        Bundle args = new Bundle();
        // A null view gives an empty bundle; the stored orientation then reads as 0, which matches
        // no real orientation, so the reveal starts from the root centre.
        if (v != null) {
            args.putInt("centerX", (int) (CityBusUtils.getAbsoluteX(v) + v.getWidth() / 2f));
            args.putInt("centerY", (int) (CityBusUtils.getAbsoluteY(v) + v.getHeight() / 2f));
            args.putInt("orientation", v.getContext().getResources().getConfiguration().orientation);
        }
        return args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dlg;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel is reported to the manager here, before the fragment's own cancel handling
        // runs.
        DialogManager.getInstance().onDialogDismissed();
        super.onCancel(dialog);
    }

    private boolean onBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // The back key is consumed on both down and up, and only the up event dismisses, so the
        // dialog's default cancel never runs and the close is animated through dismiss().
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                dismiss();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Counted only on first creation; a restore after recreation passes a non-null bundle and
        // skips it, so one show is not counted twice.
        if (savedInstanceState == null) {
            DialogManager.getInstance().onDialogShown();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Runs once, on the first layout, when the root has a real width and height
                    // for the radius.
                    v.removeOnLayoutChangeListener(this);
                    animateReveal(v, true);
                }
            });
            Dialog dlg = getDialog();
            dlg.setOnKeyListener(this::onBackKey);
        }
    }

    // Circular reveal from the point stored in the arguments, or from the centre if the orientation changed
    private Animator animateReveal(View v, boolean reveal) {
        View rootView = v.getRootView();
        int[] locations = new int[2];
        rootView.getLocationOnScreen(locations);

        int centerX, centerY;
        boolean fromRootCentre = true;
        Bundle args = getArguments();
        if (args != null && getActivity().getResources().getConfiguration().orientation == args.getInt("orientation")) {
            fromRootCentre = false;
        }

        // Stored coordinates are absolute screen values, so the root's screen location and offset
        // are subtracted to get a point local to the root; for example, a stored x of 500 with the
        // root at screen x 40 and getX 0 gives 460.
        centerX = fromRootCentre ? rootView.getWidth() / 2 : args.getInt("centerX") - (int) rootView.getX() - locations[0];
        centerY = fromRootCentre ? rootView.getHeight() / 2 : args.getInt("centerY") - (int) rootView.getY() - locations[1];

        // The radius is the distance from the centre to the root's farthest corner, e.g. (300,
        // 400) in a 600 x 800 root gives 500.
        int finalRadius = (int) Math.hypot(Math.max(centerX, rootView.getWidth() - centerX), Math.max(centerY, rootView.getHeight() - centerY));

        // A reveal grows from 0 to the radius and a hide shrinks from the radius to 0, over 300
        // ms; the started animator is returned so dismiss can wait for its end.
        Animator anim = ViewAnimationUtils.createCircularReveal(rootView, centerX, centerY, reveal ? 0 : finalRadius, reveal ? finalRadius : 0);
        anim.setDuration(300);
        anim.start();
        return anim;
    }

    @Override
    public void dismiss() {
        // Without animation support, a view or a window attachment, the dialog is closed at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || getView() == null || !getView().isAttachedToWindow()) {
            DialogManager.getInstance().onDialogDismissed();
            super.dismiss();
        } else {
            animateReveal(getView(), false)
                    .addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The fragment may have been removed or had its state saved during the
                            // 300 ms; in that case neither the manager nor the dismissal is
                            // touched.
                            if (isAdded() && !getParentFragmentManager().isStateSaved()) {
                                DialogManager.getInstance().onDialogDismissed();
                                BaseDialog.super.dismiss();
                            }
                        }
                    });
        }
    }

    public void dismissImmediately() {
        // Does nothing when the fragment is not added or its state is saved, because a dismiss
        // commit after state saving throws.
        if (isAdded() && !getParentFragmentManager().isStateSaved()) {
            DialogManager.getInstance().onDialogDismissed();
            super.dismiss();
        }
    }
}
