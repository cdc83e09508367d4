/*
 * Drives the sleep timer screen under Robolectric against the DEMO speaker from Phone. Taps on the
 * time label move the speaker through its presets, and the label and the ArcView circle are read
 * back once the speaker's state has changed. The speaker's own reports are injected through the
 * Callback that speaker() reaches by reflection, so the test can feed values the app never asked
 * for. Phone.setUp and initConnection come first, and Phone.tearDown runs after the test.
 */
package com.obmelio.jp.bleapp.view.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.obmelio.jp.bleapp.Phone;
import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.control.SleepTimerStatusHandler.SleepTimerPreset;
import com.obmelio.jp.bleapp.gatt.BleTransport;
import com.obmelio.jp.bleapp.gatt.DeviceScanner;
import com.obmelio.jp.bleapp.gatt.GattUuid;
import com.obmelio.jp.bleapp.gatt.Request;
import com.obmelio.jp.bleapp.view.widget.ArcView;
import com.obmelio.pioneer.scsapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerActivityTest {

    @After
    public void tearDown() {
        // Pairs with the Phone.setUp call in the test so that phone state does not carry into the
        // next test.
        Phone.tearDown();
    }

    /** Each tap on the time sets the speaker's next preset; the circle and label follow its reports. */
    @Test
    public void tapCyclesTheTimerAndShowsTheSpeakersReports() {
        Phone.setUp().initConnection();
        // opened while the speaker is not connected, the circle draws without its base
        DeviceScanner.getInstance().selectDevice("00:00:00:00:00:00");
        // This screen is built before connectDemo, so it sees no connected speaker.
        View idle = Robolectric.buildActivity(SleepTimerActivity.class).setup().get().findViewById(R.id.circle_view);
        // Drawing into a 240 by 240 bitmap makes the view's drawing code run; the test only needs
        // it not to throw.
        idle.draw(new Canvas(Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)));
        final DapDevice demo = Phone.connectDemo();
        // The screen used for the rest of the test is built after the connection, so it starts
        // from the speaker's state.
        SleepTimerActivity screen = Robolectric.buildActivity(SleepTimerActivity.class).setup().get();
        final TextView time = screen.findViewById(R.id.timer_value);
        ArcView circle = screen.findViewById(R.id.circle_view);
        // The timer starts off and shows "0".
        assertEquals("0", time.getText().toString());

        time.performClick();
        // Waits, with a limit of 10000, because the label changes only after the speaker reports
        // the new preset.
        Phone.runUntil(10000, () -> "30".equals(time.getText().toString()));
        assertEquals(SleepTimerPreset.k30, demo.getDeviceState().getSleepTimer());
        // A fresh 30 minute timer has a maximum of 30 and nothing elapsed yet.
        assertArc(circle, 0, 30);
        // opened again, the screen shows the time left at once
        SleepTimerActivity reopened = Robolectric.buildActivity(SleepTimerActivity.class).setup().get();
        assertEquals("30", ((TextView) reopened.findViewById(R.id.timer_value)).getText().toString());

        // the speaker reports the minutes left: 20 left, so 10 elapsed
        Request report = new Request.ByteRequest(GattUuid.SLEEP_TIMER_ELAPSED_TIME);
        // The single byte is the number of minutes left.
        report.setValue(new byte[] {20});
        speaker(demo).onCharacteristicChanged(report);
        Phone.runUntil(10000, () -> "20".equals(time.getText().toString()));
        // The arc shows elapsed time: 30 - 20 = 10, with the maximum still 30.
        assertArc(circle, 10, 30);

        // After 30, each further tap moves to 60, then 90, then off. Each pass waits for the
        // speaker to take the preset and then checks that the label shows that preset's minutes.
        for (final SleepTimerPreset next : new SleepTimerPreset[] {
                SleepTimerPreset.k60, SleepTimerPreset.k90, SleepTimerPreset.kOff}) {
            time.performClick();
            Phone.runUntil(10000, () -> demo.getDeviceState().getSleepTimer() == next);
            assertEquals(String.valueOf(next.getMinutes()), time.getText().toString());
        }
    }

    /**
     * Reads ArcView's private fields maxValue and value by reflection, so renaming either field
     * breaks this check.
     */
    private static void assertArc(ArcView circle, int progress, int max) {
        assertEquals(max, (int) ReflectionHelpers.<Integer>getField(circle, "maxValue"));
        assertEquals(progress, (int) ReflectionHelpers.<Integer>getField(circle, "value"));
    }

    /** The DEMO speaker's side of its link to the app. */
    static BleTransport.Callback speaker(DapDevice demo) {
        // Follows the private chain demo.gatt.driver.callback; a change to any of those field
        // names breaks every test that injects reports.
        Object transport = ReflectionHelpers.getField(demo, "gatt");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(transport, "driver"), "callback");
    }
}
