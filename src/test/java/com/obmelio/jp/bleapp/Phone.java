package com.obmelio.jp.bleapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.gatt.DeviceCache;
import com.obmelio.jp.bleapp.gatt.DeviceScanner;
import com.obmelio.jp.bleapp.gatt.GattDevice;
import com.obmelio.jp.bleapp.view.ScreenNavigator;
import com.obmelio.pioneer.scsapp.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** The phone the tests run on: set up as a user's phone is, with helpers to let time pass. */
public final class Phone {

    private Phone() {
    }

    /** Bluetooth on, BLE present, the location permission granted. */
    public static BleApplication setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Both the adapter and its shadow are switched on, so the app finds Bluetooth enabled.
        adapter().enable();
        shadowOf(adapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Android withholds BLE scan results without a location permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        return (BleApplication) app;
    }

    public static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Turns Bluetooth on or off, telling the app as the system does. */
    public static void bluetooth(boolean on) {
        shadowOf(adapter()).setEnabled(on);
        // Both the new and the previous state are sent, as the system's own broadcast carries
        // them.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON));
    }

    /** Drops what the app keeps in static singletons, as a new process would. */
    public static void tearDown() {
        ((BleApplication) RuntimeEnvironment.getApplication()).initConnection();
        DeviceScanner.getInstance().release();
        DeviceCache.getInstance().clear();
        ScreenNavigator.clearStartupFinished();
    }

    /** Lets about the given time pass, on the clock and on the main looper's clock alike. */
    public static void run(long millis) {
        // The loop always runs at least one step, even for zero or negative millis. Each step
        // takes 20 ms of real time, so run(100) is about five steps.
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void runUntil(long timeoutMillis, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (true) {
                // The condition is checked before any step, so one that already holds returns
                // without letting time pass.
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not reached in " + timeoutMillis + " ms");
                }
                step();
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The startup screen's intro plays to its end, after the app had a second to start. */
    public static void endIntro(Activity startup) {
        run(1000);
        VideoView intro = startup.findViewById(R.id.startup_video);
        // The shadow plays no video, so its completion listener is called directly and is handed
        // no MediaPlayer.
        shadowOf(intro).getOnCompletionListener().onCompletion(null);
    }

    /** The texts the view shows, in layout order (visible text views only). */
    public static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.add(((TextView) view).getText().toString());
            }
            // Only ViewGroups are descended into, and a view that is not VISIBLE hides its whole
            // subtree.
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** Selects the DEMO speaker, connects and waits until it is active. */
    public static DapDevice connectDemo() {
        // The scanner returns a GattDevice, and the DEMO speaker is a DapDevice.
        final DapDevice demo = (DapDevice) DeviceScanner.getInstance().selectDevice("00:00:00:00:00:00");
        demo.connect();
        runUntil(5000, () -> demo.getState() == GattDevice.ConnectionState.ACTIVE);
        return demo;
    }

    /** Starts the next activity the app asked for, as the system would; null when none was asked for. */
    public static Activity next() {
        // Taking the intent consumes it, so each requested start is handled once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            // Only intents with an explicit component can be started here.
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** 20 ms pass: timer threads run in real time, handlers on the main looper's clock. */
    private static void step() {
        try {
            // The real-time sleep lets timer threads move on.
            Thread.sleep(STEP);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // idleFor advances the main looper's clock by the same 20 ms and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
    }

    private static final long STEP = 20;
}
