/*
 * Robolectric tests of the application as a whole: startup bringing up the connection service, the
 * settings reset, tips, stored settings, crash logging, and the connection following the app into
 * the background and back. Each test starts from Phone.setUp and ends with Phone.tearDown, which
 * resets the scanner, device cache and startup flag. AppServices is reached through its shared
 * instance, the same one the code under test reads. Asynchronous effects are awaited with
 * Phone.runUntil, which steps the main looper until a condition holds or the timeout passes.
 */
package com.obmelio.jp.bleapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.FrameLayout;

import com.obmelio.jp.bleapp.AppServices.BleFeature;
import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.gatt.DeviceCache;
import com.obmelio.jp.bleapp.gatt.DeviceScanner;
import com.obmelio.jp.bleapp.gatt.GattDevice;
import com.obmelio.jp.bleapp.view.StartupActivity;
import com.obmelio.jp.bleapp.view.connect.info.AppInfoActivity;
import com.obmelio.jp.bleapp.view.connect.info.LicenseActivity;
import com.obmelio.jp.bleapp.view.tips.TipManager;
import com.obmelio.pioneer.scsapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleApplicationTest {

    /** The handler in place before the app installs its own: it must be handed the crash. */
    private static final List<Throwable> handedOn = new ArrayList<>();

    private BleApplication app;
    private final AppServices services = AppServices.getInstance();

    @BeforeClass
    public static void previousHandler() {
        // Set once for the class, ahead of every test's setup, so the recorder is already the
        // default handler when the app replaces it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
    }

    @Before
    public void setUp() {
        app = Phone.setUp();
    }

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    private SharedPreferences prefs() {
        // If this name differed from the one the app writes to, getAll would be empty from the
        // start and the reset test's wait would pass without testing anything.
        return app.getSharedPreferences("obmelio_scs_app", Context.MODE_PRIVATE);
    }

    @Test
    public void startupBringsTheConnectionServiceUp() {
        assertEquals(PropertyId.obmelio, PropertyId.getCurrent());
        // Before startup has finished, opening LicenseActivity starts StartupActivity. The last
        // line of this test shows that after startup the same screen stays open.
        Robolectric.buildActivity(LicenseActivity.class).setup();
        assertEquals(StartupActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Robolectric.buildActivity(StartupActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // The service comes up asynchronously, so the looper is stepped until it exists. Only then
        // can its device map be checked for the DEMO speaker's address.
        Phone.runUntil(10000, () -> app.getConnectionService() != null);
        assertTrue(app.getConnectionService().getDevices().containsKey("00:00:00:00:00:00"));
        assertFalse(Robolectric.buildActivity(LicenseActivity.class).setup().get().isFinishing());
    }

    @Test
    public void resetClearsSettingsFilesAndRememberedSpeakers() throws Exception {
        app.initConnection();
        services.disableTip(BleFeature.POWER);
        DeviceCache.getInstance().saveLastDevice(Phone.connectDemo());
        // Disabling a tip and saving the last device give the reset something to remove. The wait
        // makes sure at least one file was written before the reset starts.
        Phone.runUntil(10000, () -> app.fileList().length > 0);

        AppInfoActivity info = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
        info.findViewById(R.id.info_reset_button).performClick();
        // Confirming the dialog starts the reset. The cleanup is asynchronous, so the test waits
        // for the preferences to empty before it checks the files, the remembered device, the
        // scanner's selection and that the info screen closes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Phone.runUntil(10000, () -> prefs().getAll().isEmpty());
        assertEquals(0, app.fileList().length);
        assertNull(DeviceCache.getInstance().getLastDevice());
        assertNull(DeviceScanner.getInstance().getSelectedDevice());
        assertTrue(info.isFinishing());
    }

    @Test
    public void dismissedTipStaysDismissedUntilShowTips() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(screen);
        screen.setContentView(frame);
        // TipHandle is an inner class, so it is created through a TipManager instance. show adds
        // exactly one tip view to the frame.
        TipManager.TipHandle tip = new TipManager(screen).new TipHandle(BleFeature.CONTROL_VOLUME, frame);
        tip.show();
        assertEquals(1, frame.getChildCount());
        // hide(true) dismisses the tip for good. The disabled flag is stored asynchronously and is
        // awaited here; after that, a new handle for the same feature adds nothing, while other
        // features stay enabled.
        tip.hide(true);
        Phone.runUntil(10000, () -> !services.isTipEnabled(BleFeature.CONTROL_VOLUME));

        FrameLayout later = new FrameLayout(screen);
        new TipManager(screen).new TipHandle(BleFeature.CONTROL_VOLUME, later).show();
        assertEquals(0, later.getChildCount());
        assertTrue(services.isTipEnabled(BleFeature.POWER));

        services.enableAllTips();
        Phone.runUntil(10000, () -> services.isTipEnabled(BleFeature.CONTROL_VOLUME));
    }

    @Test
    public void settingsReadBackUnderTheNamesTheyWereWrittenWith() {
        final List<Boolean> done = new ArrayList<>();
        // The same listener is passed to every save. The last wait only checks that it was called
        // at least once, whatever Boolean it received.
        AppServices.DeviceNameListener listener = done::add;
        assertTrue(services.isAutoConnect());
        services.setAutoConnect(listener, false);
        services.saveNickname(listener, "A1B2C3", "Kitchen");
        Phone.runUntil(10000, () -> !services.isAutoConnect() && services.getNickname("A1B2C3").equals("Kitchen"));

        // the app picker remembers the slot
        services.savePreset(listener, "A1B2C3", 2, "Spotify");
        Phone.runUntil(10000, () -> services.getPresetMessage("A1B2C3", 2).equals("Spotify"));
        // The preset area read back equals the key presetKey builds from the label and the slot,
        // so saving a preset also records which slot was written.
        assertEquals(services.presetKey("A1B2C3", 2), services.getPresetArea());

        services.clearPreset(listener, "A1B2C3", 2);
        // Clearing must empty both the URL and the message for the slot.
        Phone.runUntil(10000, () -> services.getPresetUrl("A1B2C3", 2).isEmpty()
                && services.getPresetMessage("A1B2C3", 2).isEmpty());
        Phone.runUntil(10000, () -> listener != null && !done.isEmpty());
    }

    @Test
    public void crashIsAppendedToTheLogAndHandedOn() throws Exception {
        Throwable first = new IllegalStateException("first");
        Throwable second = new IllegalStateException("second");
        // Both calls go to the handler the app installed. Each is expected to append to the log,
        // not overwrite it, and to pass the throwable on to the recorder installed before the
        // app's handler.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), first);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), second);

        CharSequence label = app.getPackageManager().getApplicationLabel(app.getApplicationInfo());
        // The log sits in the app's external files directory, named after the app label followed
        // by -crash.log.
        File log = new File(app.getExternalFilesDir(null), label + "-crash.log");
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("IllegalStateException: first"));
        assertTrue(text.contains("IllegalStateException: second"));
        assertTrue(handedOn.contains(first) && handedOn.contains(second));
    }

    @Test
    public void backgroundTurnsNotifyOffAndComingBackReconnects() {
        app.initConnection();
        ActivityController<LicenseActivity> screen = Robolectric.buildActivity(LicenseActivity.class).setup();
        DapDevice demo = Phone.connectDemo();

        // Pausing and stopping the only screen sends the app to the background, which should put
        // the demo speaker into NOTIFYOFF. Starting the screen again should return it to ACTIVE.
        screen.pause().stop();
        Phone.runUntil(10000, () -> demo.getState() == GattDevice.ConnectionState.NOTIFYOFF);
        screen.start();
        Phone.runUntil(10000, () -> demo.getState() == GattDevice.ConnectionState.ACTIVE);

        // Destroying the screen releases the connection service. initConnection then returns true
        // and brings the service back.
        screen.pause().stop().destroy();
        Phone.runUntil(10000, () -> app.getConnectionService() == null);
        assertTrue(app.initConnection() && app.getConnectionService() != null);
    }
}
