/*
 * Robolectric tests for several small parts of the app: the sliding panel's attribute reading, its
 * fade end and its saved-state parceling; the broadcast receiver's declaration; the binders of two
 * services; and the background file deleter. The deleter reports through a callback, and each test
 * waits with Services.runUntil until that callback has filled its reference.
 */
package com.BelriTro.Nigeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.AbsSavedState;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads a field declared on the object's own class and bypasses access checks. A field
     * inherited from a superclass is not found and throws NoSuchFieldException.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Test
    public void slidingPanelReadsItsDurationFadesAndSavesState() throws Exception {
        SlidingPanel panel = new SlidingPanel(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        assertEquals(500, field(panel, "duration"));
        assertNotNull(field(panel, "fadeAnimation"));

        // Ending the fade hides the panel. The test passes null in place of the animation.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());

        // Builds by hand the parcel a saved panel would write: the base view state followed by one
        // int. Reading it, writing it back and reading it again must give 42, which shows that
        // writeToParcel and the CREATOR agree on the layout.
        Parcel in = Parcel.obtain();
        new View.BaseSavedState(AbsSavedState.EMPTY_STATE).writeToParcel(in, 0);
        in.writeInt(42);
        in.setDataPosition(0);
        SlidingPanel.SavedState state = SlidingPanel.SavedState.CREATOR.createFromParcel(in);
        Parcel out = Parcel.obtain();
        state.writeToParcel(out, 0);
        out.setDataPosition(0);
        assertEquals(42, SlidingPanel.SavedState.CREATOR.createFromParcel(out).savedValue);
    }

    @Test
    public void receiverIsDeclaredAndChangesNothing() throws Exception {
        ComponentName receiver = new ComponentName(app, SoundboardIntentReceiver.class);
        assertNotNull(app.getPackageManager().getReceiverInfo(receiver, 0));

        // Any action will do, because the receiver is addressed by its component. Idling the main
        // looper delivers the broadcast before the check that no service was started.
        app.sendBroadcast(new Intent("com.BelriTro.Nigeria.test.ANY").setComponent(receiver));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bindersHandBackTheirService() {
        AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        assertSame(cacheService, ((LocalBinder<?>) cacheService.onBind(new Intent())).getService());
        SoundboardService soundboard = Robolectric.buildService(SoundboardService.class).create().get();
        assertSame(soundboard, ((ServiceBinder<?>) soundboard.onBind(new Intent())).getService());
    }

    @Test
    public void fileDeleterDeletesAndReportsAMissingFile() throws Exception {
        final File file = File.createTempFile("deleter", ".mp3");
        final AtomicReference<Boolean> deleted = new AtomicReference<>();
        // The reference stays null until the deleter reports, and that is the condition runUntil
        // waits on. A second delete of the file, now missing, must report false.
        new FileDeleter(deleted::set).execute(file.getAbsolutePath());
        Services.runUntil(() -> deleted.get() != null);
        assertTrue(deleted.get());
        assertFalse(file.exists());

        final AtomicReference<Boolean> missing = new AtomicReference<>();
        new FileDeleter(missing::set).execute(file.getAbsolutePath());
        Services.runUntil(() -> missing.get() != null);
        assertFalse(missing.get());
    }
}
