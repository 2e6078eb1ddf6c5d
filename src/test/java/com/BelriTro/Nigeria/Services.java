package com.BelriTro.Nigeria;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the tests: runs each service that the app starts, and the main
 * looper, and records the app's local broadcasts.
 */
final class Services {
    private Services() {
    }

    /**
     * Drops the LocalBroadcastManager of an earlier test's application, with its receivers: one
     * process holds one application, but Robolectric makes a new one for every test.
     */
    static void reset() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Runs started services and the main looper until done, failing after ten seconds.
     */
    @SuppressWarnings("unchecked")
    static void runUntil(BooleanSupplier done) throws Exception {
        final long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                Robolectric.buildService(type, started).create().startCommand(0, 1);
            }
            Thread.sleep(5);
        }
    }

    /**
     * Records every local broadcast with one of the actions.
     */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * The first recorded broadcast with the action, or null.
     */
    static Intent find(List<Intent> received, String action) {
        for (Intent intent : received)
            if (action.equals(intent.getAction()))
                return intent;
        return null;
    }
}
