package com.obmelio.jp.bleapp;

import android.app.Activity;
import android.content.Intent;

import com.obmelio.jp.bleapp.view.StartupActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import speaker.StandInSpeaker;

/** Starts the app as a phone's launcher does and prints the screen it reaches. Run: see README. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    @Test
    public void start() {
        BleApplication app = Phone.setUp();
        // the stand-in speaker advertises nearby while the app starts
        new StandInSpeaker("12:34:56:78:9A:BC", "SP:Garden speaker", 0xA1B2C3).advertise();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, StartupActivity.class);
        Activity screen = Robolectric.buildActivity(StartupActivity.class, launch).setup().get();
        // Ending the intro lets startup go on to the next screen.
        Phone.endIntro(screen);
        // Thirty rounds of 100 ms give the app about three seconds, and the last screen it starts
        // is the one printed.
        for (int i = 0; i < 30; i++) {
            Phone.run(100);
            Activity next = Phone.next();
            if (next != null) {
                screen = next;
            }
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        // Only visible, non-empty text views are printed, in layout order.
        for (String text : Phone.texts(screen.getWindow().getDecorView(), new ArrayList<String>())) {
            System.out.println("  " + text);
        }
    }
}
