/*
 * Feeds data messages straight into MyFirebaseMessagingService.onMessageReceived and reads what
 * the shadow NotificationManager recorded: channel, title, action buttons, and the intents behind
 * a tap and a dismissal. A message whose city_id is not the current city posts nothing. One test
 * launches MainActivity with a string page_id, as a notification tap would, and another checks
 * that onNewToken stores the token in AppPrefs.
 */
package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.List;

import app.core.AppPrefs;
import app.routes.RoutesFragment;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.materialshowcaseview.TutorialManager;

/** Pushed data messages become notifications that open the main screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private MyFirebaseMessagingService service;
    private NotificationManager notifications;

    @Before
    public void start() {
        // setupService creates the service and runs its onCreate, so onMessageReceived can be
        // called with no messaging backend.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stop() throws Exception {
        AppRestart.stop();
    }

    /**
     * keyValues alternate key and value; an odd count would read past the end at keyValues[i + 1].
     */
    private void deliver(String... keyValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("app@fcm");
        for (int i = 0; i < keyValues.length; i += 2) {
            message.addData(keyValues[i], keyValues[i + 1]);
        }
        service.onMessageReceived(message.build());
    }

    @Test
    public void aMessageForThisCityBecomesANotificationWithItsButtons() {
        // city_id 10 is expected to match the current city, unlike 20 in
        // aMessageForAnotherCityPostsNothing. With play_button on and a button name and URL, two
        // actions are posted, the named one second.
        deliver("title", "Road works", "message", "Route 5 goes round", "city_id", "10",
                "play_button", "true", "button_name", "Details", "button_url", "https://example.org/works");

        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("admin_channel", notification.getChannelId());
        assertEquals("Road works", shadowOf(notification).getContentTitle().toString());
        assertEquals(2, notification.actions.length);
        assertEquals("Details", notification.actions[1].title.toString());
        // getSavedIntent reads the intent a PendingIntent wraps, so the test checks where a tap
        // leads and which extras it carries without firing it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Route 5 goes round", open.getStringExtra("message"));
        // The delete intent is sent when the notification is swiped away, and it must reach
        // NotificationDismissedReceiver.
        Intent dismissed = shadowOf(notification.deleteIntent).getSavedIntent();
        assertEquals(NotificationDismissedReceiver.class.getName(), dismissed.getComponent().getClassName());

        // The next message, while this one is still unread, opens with its own text.
        deliver("title", "Detour ends", "message", "Route 5 is back", "city_id", "10");
        Notification next = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Route 5 is back", shadowOf(next.contentIntent).getSavedIntent().getStringExtra("message"));
    }

    @Test
    public void aMessageForAnotherCityPostsNothing() {
        deliver("title", "Elsewhere", "message", "Not here", "city_id", "20");

        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aPushedPageIdOpensThatPage() {
        ShadowChoreographer.setPaused(true);
        TutorialManager.setTutorialsEnabled(false);
        // Here page_id is a string, as data message values are, while MainScreenTest passes the
        // int 2; both must open RoutesFragment.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("page_id", "2");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, open).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RoutesFragment);
        controller.pause().stop().destroy();
    }

    @Test
    public void aNewTokenIsSaved() {
        service.onNewToken("token-1");

        assertEquals("token-1", AppPrefs.getToken());
    }
}
