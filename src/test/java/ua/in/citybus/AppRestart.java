/*
 * Ends the running app the way the end of its process would, then lets it start again over the
 * same files and preferences. Stop closes both ObjectBox stores held by the repository, clears the
 * static current city and the DialogManager singleton, and drops sticky EventBus events. Restart
 * calls stop and then runs the application's onCreate again. Tests call stop in teardown so that
 * each test begins from an empty in-memory state.
 */
package ua.in.citybus;

import java.lang.reflect.Field;

import io.objectbox.BoxStore;

import app.core.BusRepository;

/**
 * Test helper: ends the running app as the end of its process would (its ObjectBox stores closed,
 * its static state gone), and starts the application class again over the same files and
 * preferences.
 */
public final class AppRestart {
    private AppRestart() {
    }

    /**
     * Closing must come before onCreate, so the new start opens the stores afresh rather than
     * finding the old ones still held.
     */
    public static void restart(CityBusApplication app) throws ReflectiveOperationException {
        stop();
        app.onCreate();
    }

    public static void stop() throws ReflectiveOperationException {
        BusRepository repository = CityBusApplication.getDataRepository();
        // Either store may not have been opened yet, so a null store is skipped.
        for (String name : new String[]{"citiesStore", "currentStore"}) {
            Field field = BusRepository.class.getDeclaredField(name);
            field.setAccessible(true);
            BoxStore store = (BoxStore) field.get(repository);
            if (store != null) {
                store.close();
            }
        }
        Field current = CityBusApplication.class.getDeclaredField("currentCity");
        current.setAccessible(true);
        current.set(null, null);
        // Sticky events would otherwise be delivered to subscribers after the restart as though
        // they were new.
        org.greenrobot.eventbus.EventBus.getDefault().removeAllStickyEvents();
        Field dialogs = app.core.DialogManager.class.getDeclaredField("instance");
        dialogs.setAccessible(true);
        dialogs.set(null, null);
    }
}
