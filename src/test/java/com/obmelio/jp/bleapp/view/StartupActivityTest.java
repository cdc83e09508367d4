/*
 * Starts StartupActivity under Robolectric with different intents and phone set-ups and checks
 * where it leads: the intro video and then ConnectionActivity, a toast and finish on a phone
 * without BLE, the coarse-location request and its answer, and shared text saved to the preset
 * slot last chosen through AppServices. Phone.endIntro ends the intro, and opened() takes the next
 * intent that Robolectric recorded as started, so each call uses one up.
 */
package com.obmelio.jp.bleapp.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.VideoView;

import com.obmelio.jp.bleapp.AppServices;
import com.obmelio.jp.bleapp.BleApplication;
import com.obmelio.jp.bleapp.Phone;
import com.obmelio.jp.bleapp.view.connect.ConnectionActivity;
import com.obmelio.pioneer.scsapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    private BleApplication app;

    @Before
    public void setUp() {
        app = Phone.setUp();
    }

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    /**
     * setClass points the given intent at StartupActivity and keeps its action, category and
     * extras; setup() takes the activity through create, start and resume.
     */
    private StartupActivity start(Intent intent) {
        return Robolectric.buildActivity(StartupActivity.class, intent.setClass(app, StartupActivity.class)).setup().get();
    }

    /**
     * Each call removes the intent it returns from the application's queue of started activities,
     * so two calls see two different starts.
     */
    private Intent opened() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launchPlaysIntroThenOpensConnectionScreen() {
        StartupActivity startup = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(startup.<VideoView>findViewById(R.id.startup_video).isPlaying());
        Phone.endIntro(startup);
        Intent next = opened();
        assertEquals(ConnectionActivity.class.getName(), next.getComponent().getClassName());
        // The connection screen learns through this extra that it was opened from startup.
        assertTrue(next.getBooleanExtra(ScreenNavigator.fromStartupKey, false));
    }

    @Test
    public void phoneWithoutBleIsToldAndLeft() {
        // Without the BLE feature the activity shows a toast and finishes during setup, before any
        // intro is ended.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        StartupActivity startup = start(new Intent(Intent.ACTION_MAIN));
        assertEquals("BLE not support device", ShadowToast.getTextOfLatestToast());
        assertTrue(startup.isFinishing());
    }

    @Test
    public void locationPermissionIsAskedThenAnswered() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        StartupActivity startup = start(new Intent(Intent.ACTION_MAIN));
        Phone.endIntro(startup);
        String[] asked = shadowOf(startup).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, asked);
        // The permission request is itself recorded as a started activity, so it has to be taken
        // off the queue before the connection screen's intent can be read.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, opened().getAction());
        // Answering granted, with request code 0, lets startup go on to the connection screen.
        startup.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ConnectionActivity.class.getName(), opened().getComponent().getClassName());
    }

    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /** The user picks a preset slot (its app is remembered), then shares from that app. */
    private void choosePresetSlot() {
        final AppServices services = AppServices.getInstance();
        services.savePreset(null, "rave", 2, "TuneIn");
        // The wait holds until the preset area is non-empty, so that a later share finds a chosen
        // slot to fill.
        Phone.runUntil(10000, () -> services.getPresetArea().length() > 0);
    }

    @Test
    public void sharedLinkIsSavedForTheLastChosenSlot() {
        final AppServices services = AppServices.getInstance();
        choosePresetSlot();
        // Text with no link still uses up the chosen slot: the area is cleared, an empty URL is
        // saved, and the message already stored stays.
        start(share("no link in this text"));
        Phone.runUntil(10000, () -> services.getPresetArea().isEmpty());
        // A short extra run lets any work still pending finish before the slot is read.
        Phone.run(300);
        assertEquals("", services.getPresetUrl("rave", 2));
        assertEquals("TuneIn", services.getPresetMessage("rave", 2));

        choosePresetSlot();
        // The link is taken out of the shared text as the URL, and the rest, with its trailing
        // space, becomes the slot's message.
        start(share("Jazz radio https://tunein.com/radio/s1234/"));
        Phone.runUntil(10000, () -> services.getPresetUrl("rave", 2).length() > 0);
        assertEquals("https://tunein.com/radio/s1234/", services.getPresetUrl("rave", 2));
        Phone.runUntil(10000, () -> services.getPresetMessage("rave", 2).equals("Jazz radio "));
    }
}
