/*
 * Callbacks that MaterialShowcaseView invokes right after adding itself to the window and after
 * removing itself on dismiss.
 */
package ua.in.citybus.materialshowcaseview;

/**
 * Told when a showcase step appears and when it is dismissed.
 */
public interface ShowcaseListener {
    void onDisplayed(MaterialShowcaseView showcaseView);

    void onDismissed(MaterialShowcaseView showcaseView);
}
