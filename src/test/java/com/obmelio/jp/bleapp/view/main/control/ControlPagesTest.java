/*
 * Exercises the volume, player, light and preset pages of MainActivity against the DEMO speaker,
 * using the openMain, page and swipeTo helpers from MainActivityTest. Each step acts on a view as
 * a user would. It then waits with Phone.runUntil until the screen shows the change and checks the
 * speaker's DeviceState, because the screen updates after the tap returns. Icons and backgrounds
 * are compared by resource entry name, taken from the resource id Robolectric recorded for each
 * drawable. Screens that a tap opens are followed through Phone.next or the shadow application's
 * queue of started activities.
 */
package com.obmelio.jp.bleapp.view.main.control;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelio.jp.bleapp.AppServices;
import com.obmelio.jp.bleapp.Phone;
import com.obmelio.jp.bleapp.control.DeviceState;
import com.obmelio.jp.bleapp.control.DeviceState.DeviceMode;
import com.obmelio.jp.bleapp.control.LightStatusHandler.LightState;
import com.obmelio.jp.bleapp.control.MuteHandler.MuteState;
import com.obmelio.jp.bleapp.control.PlaybackSourceHandler.PlaybackSource;
import com.obmelio.jp.bleapp.control.PlaybackStatusHandler.PlaybackState;
import com.obmelio.jp.bleapp.control.PlaybackStatusHandler.RepeatMode;
import com.obmelio.jp.bleapp.view.main.MainActivity;
import com.obmelio.jp.bleapp.view.widget.VolumeSlideBar;
import com.obmelio.pioneer.scsapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.obmelio.jp.bleapp.view.main.MainActivityTest.demo;
import static com.obmelio.jp.bleapp.view.main.MainActivityTest.openMain;
import static com.obmelio.jp.bleapp.view.main.MainActivityTest.page;
import static com.obmelio.jp.bleapp.view.main.MainActivityTest.swipeTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The four control pages of the main screen, driven as a user would on the DEMO speaker. */
@RunWith(RobolectricTestRunner.class)
public class ControlPagesTest {

    @After
    public void tearDown() {
        // Resets Phone after each test, because openMain builds on shared phone state.
        Phone.tearDown();
    }

    private static String drawableName(Drawable drawable) {
        // Returns null when there is no drawable. Otherwise it asks the shadow for the resource id
        // the drawable was created from and maps that to its entry name, such as "control_play".
        return drawable == null ? null : RuntimeEnvironment.getApplication().getResources()
                .getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
    }

    /** A finger's tap: only on a shown, enabled view. */
    private static void tap(View view) {
        // performClick alone checks neither visibility nor enabled state, so these asserts make a
        // click on a hidden or disabled view fail the test.
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(view.isEnabled());
        view.performClick();
    }

    private static String icon(View view, int id) {
        // Casts the found view to ImageView and names its drawable.
        return drawableName(((ImageView) view.findViewById(id)).getDrawable());
    }

    private static String nextView(MainActivity main) {
        // getNextStartedActivity takes the intent off the queue, so each started activity can be
        // read only once here.
        Intent intent = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Returns the intent's data URI as a string, such as a store link or a web address.
        return intent.getDataString();
    }

    @Test
    public void volumeSliderSetsTheVolumeAndMuteButtonToggles() {
        MainActivity main = openMain();
        View volume = page(main, DeviceMode.VOLUME);
        VolumeSlideBar slider = volume.findViewById(R.id.volume_slider);
        DeviceState speaker = demo().getDeviceState();
        int level = speaker.getVolumeLevel();
        // The slider's range is taken from the speaker's reported volume range.
        assertEquals(speaker.getVolumeRange().getMax(), slider.getMax());

        View mute = volume.findViewById(R.id.mute_button);
        tap(mute);
        // Muting shows the mask over the volume page and disables the slider.
        Phone.runUntil(10000, () -> volume.findViewById(R.id.mute_mask).getVisibility() == View.VISIBLE);
        assertEquals(MuteState.kOn, speaker.getMuteStatus());
        assertFalse(slider.isEnabled());
        // a finger on the muted bar that the pager takes for a swipe
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The gesture ends with a cancel instead of an up. The unmute that follows checks that the
        // mute button still works after such a gesture.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        tap(mute);
        Phone.runUntil(10000, () -> volume.findViewById(R.id.mute_mask).getVisibility() != View.VISIBLE);
        assertEquals(MuteState.kOff, speaker.getMuteStatus());
        assertTrue(slider.isEnabled());

        // the thumb is dragged up two steps: the value shows while dragging, and goes a while after the release
        float h = slider.getHeight();
        // The bar runs from the maximum at the top to zero at the bottom. For example, with height
        // 500, maximum 50 and level 20: y = 500 - 500 * 20 / 50 = 300, and two steps up gives 300
        // - 20 = 280.
        float y = h - h * level / slider.getMax();
        float up = y - h * 2 / slider.getMax();
        View indicator = volume.findViewById(R.id.indicator_frame);
        TextView label = volume.findViewById(R.id.volume_label);
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, up, 0));
        // While the finger is still down, the indicator shows with the new value.
        Phone.runUntil(10000, () -> indicator.getVisibility() == View.VISIBLE && label.getText().toString().equals(String.valueOf(level + 2)));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, up, 0));
        // After the release, the test first waits for the speaker to reach the new level, then for
        // the indicator to hide.
        Phone.runUntil(10000, () -> speaker.getVolumeLevel() == level + 2);
        Phone.runUntil(10000, () -> indicator.getVisibility() != View.VISIBLE);
        // The label keeps the new value after the indicator has gone.
        assertEquals(String.valueOf(level + 2), label.getText().toString());
    }

    @Test
    public void playbackButtonsActOnTheSpeakerAndInputSelectSwitchesTheSource() {
        MainActivity main = openMain();
        swipeTo(main, DeviceMode.PLAYER);
        View player = page(main, DeviceMode.PLAYER);
        DeviceState speaker = demo().getDeviceState();
        // The player starts paused with the play icon, and repeat is hidden for the starting
        // source.
        assertEquals("control_play", icon(player, R.id.play_button));
        assertEquals(View.INVISIBLE, player.findViewById(R.id.repeat_button).getVisibility());

        tap(player.findViewById(R.id.play_button));
        Phone.runUntil(10000, () -> "control_pause".equals(icon(player, R.id.play_button)));
        // The icon switches to pause only once the speaker is playing.
        assertEquals(PlaybackState.kPlay, speaker.getPlaybackStatus());
        tap(player.findViewById(R.id.play_button));
        Phone.runUntil(10000, () -> "control_play".equals(icon(player, R.id.play_button)));
        assertEquals(PlaybackState.kPause, speaker.getPlaybackStatus());
        tap(player.findViewById(R.id.next_button));
        // Next, tapped while paused, starts playback.
        Phone.runUntil(10000, () -> "control_pause".equals(icon(player, R.id.play_button)));
        tap(player.findViewById(R.id.play_button));
        Phone.runUntil(10000, () -> speaker.getPlaybackStatus() == PlaybackState.kPause);
        tap(player.findViewById(R.id.prev_button));
        // Previous, tapped while paused, also starts playback.
        Phone.runUntil(10000, () -> speaker.getPlaybackStatus() == PlaybackState.kPlay);

        // input select: USB allows repeat and shuffle
        tap(player.findViewById(R.id.input_button));
        // Phone.next() yields the input select screen. Choosing USB then starts a new
        // MainActivity, so the old main screen and its pages are dropped.
        Phone.next().findViewById(R.id.source_usb).performClick();
        main = (MainActivity) Phone.next();
        assertEquals(PlaybackSource.kUsb, speaker.getPlaybackSource());
        swipeTo(main, DeviceMode.PLAYER);
        View usb = page(main, DeviceMode.PLAYER);
        // Repeat becomes enabled only after the page learns the new source, so the test waits for
        // it.
        Phone.runUntil(10000, () -> usb.findViewById(R.id.repeat_button).isEnabled());
        assertEquals("cmn_input_usb", icon(usb, R.id.input_button));
        tap(usb.findViewById(R.id.repeat_button));
        tap(usb.findViewById(R.id.random_button));
        Phone.runUntil(10000, () -> "control_shuffle_on".equals(icon(usb, R.id.random_button)));
        // A single repeat tap gives repeat one, read here after the shuffle icon has already
        // updated.
        assertEquals("control_repeat_one", icon(usb, R.id.repeat_button));
        assertEquals(RepeatMode.kRepeatOne, speaker.getRepeatMode());

        // AUX has no playback controls
        tap(usb.findViewById(R.id.input_button));
        Phone.next().findViewById(R.id.source_aux).performClick();
        // The page taken for USB is reused here without a new Phone.next(). Choosing AUX hides its
        // control frame in place.
        Phone.runUntil(10000, () -> usb.findViewById(R.id.control_frame).getVisibility() == View.INVISIBLE);
        assertEquals("cmn_input_aux", icon(usb, R.id.input_button));
    }

    @Test
    public void lightButtonsSetStyleAndLevelAndScreensFollowTheStyle() {
        MainActivity main = openMain();
        swipeTo(main, DeviceMode.LIGHT);
        View light = page(main, DeviceMode.LIGHT);
        DeviceState speaker = demo().getDeviceState();
        TextView level = light.findViewById(R.id.light_level);

        tap(light.findViewById(R.id.light_button));
        // The light button turns the light on at rave high.
        Phone.runUntil(10000, () -> speaker.getRaveMode() == LightState.kRaveHi);
        tap(light.findViewById(R.id.light_rave));
        // The rave button steps the level down to mid.
        Phone.runUntil(10000, () -> speaker.getRaveMode() == LightState.kRaveMid);
        assertEquals("MID", level.getText().toString());
        assertEquals("light_rave_mid", drawableName(light.findViewById(R.id.light_rave).getBackground()));

        tap(light.findViewById(R.id.light_chill));
        Phone.runUntil(10000, () -> speaker.getRaveMode() == LightState.kChillMid);
        // Runs the clock for 3500 before reading the style-dependent views, instead of waiting on
        // a condition.
        Phone.run(3500);
        assertEquals("CHILL", ((TextView) light.findViewById(R.id.light_type)).getText().toString());
        assertEquals("light_chill_mid", drawableName(light.findViewById(R.id.light_chill).getBackground()));
        // The chill style reaches the main background, the preset page's background and the volume
        // bar.
        assertEquals("list_bg_chill", drawableName(((ImageView) main.findViewById(R.id.back_image)).getDrawable()));
        assertEquals("list_bg_chill", icon(page(main, DeviceMode.PRESET), R.id.back_image));
        Drawable bar = ((VolumeSlideBar) page(main, DeviceMode.VOLUME).findViewById(R.id.volume_slider)).getBarDrawable();
        assertEquals("volume_chill_base", drawableName(bar));
        // Non-empty bounds show that the bar drawable has been sized for drawing.
        assertFalse(bar.getBounds().isEmpty());
        swipeTo(main, DeviceMode.PLAYER);
        // A page reached after the style change shows the chill background too.
        assertEquals("list_bg_chill", icon(page(main, DeviceMode.PLAYER), R.id.back_image));
    }

    @Test
    public void presetSlotPicksAnAppOpensItsLinkIsRenamedAndCleared() {
        MainActivity main = openMain();
        swipeTo(main, DeviceMode.PRESET);
        AppServices services = AppServices.getInstance();
        // The speaker's label keys every preset value stored in AppServices.
        String label = demo().getLabel();

        // an empty slot opens the app picker; the choice is remembered for the slot and the app's store page opens
        tap(page(main, DeviceMode.PRESET).findViewById(R.id.preset_rave_2));
        assertTrue(main.isPopupShowing());
        // Clear is disabled while the slot is empty.
        assertFalse(main.findViewById(R.id.clear_button).isEnabled());
        tap(main.findViewById(R.id.spotify_button));
        // Spotify is not installed on the shadow device, so its store page opens instead.
        assertEquals("market://details?id=com.spotify.music", nextView(main));
        assertFalse(main.isPopupShowing());
        // preset_rave_2 is stored at index 1 of the label's slots.
        Phone.runUntil(10000, () -> services.getPresetMessage(label, 1).equals("Spotify"));

        // an installed app opens itself
        ComponentName tidal = new ComponentName("com.aspiro.tidal", "com.aspiro.tidal.Start");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(tidal);
        // A launcher intent filter for the activity makes the package manager treat Tidal as
        // installed.
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(tidal, new IntentFilter(Intent.ACTION_MAIN) {{
            addCategory(Intent.CATEGORY_LAUNCHER);
        }});
        tap(page(main, DeviceMode.PRESET).findViewById(R.id.preset_chill_3));
        tap(main.findViewById(R.id.tidal_button));
        assertEquals(tidal, shadowOf(main.getApplication()).getNextStartedActivity().getComponent());
        // preset_chill_3 is stored at index 5.
        Phone.runUntil(10000, () -> services.getPresetMessage(label, 5).equals("Tidal"));
        // The preset area now names the slot chosen last, which is where shared links land.
        assertEquals(services.presetKey(label, 5), services.getPresetArea());

        // a link shared to the app lands in the slot last chosen; the slot opens it
        services.putValue(null, services.getPresetArea() + "_url_", "https://radio.example/jazz");
        services.putValue(null, services.getPresetArea() + "_message_", "Jazz radio");
        Phone.runUntil(10000, () -> services.getPresetUrl(label, 5).length() > 0);
        // A new main screen is built so that the slot reads the stored link and message.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View slot = page(main, DeviceMode.PRESET).findViewById(R.id.preset_chill_3);
        TextView link = slot.findViewById(R.id.link_label);
        assertEquals("Jazz radio", link.getText().toString());
        tap(slot);
        // A slot holding a link opens that link rather than the picker.
        assertEquals("https://radio.example/jazz", nextView(main));

        // its label is renamed
        tap(link);
        ((EditText) main.findViewById(R.id.text_edit)).setText("Night jazz");
        tap(main.findViewById(R.id.send_button));
        // The label changes on the same slot view after sending.
        Phone.runUntil(10000, () -> link.getText().toString().equals("Night jazz"));
        assertFalse(main.isPopupShowing());

        // clear asks, then clears
        slot.performLongClick();
        // The long click opens the slot's popup, where Clear is now enabled and asks for
        // confirmation in an AlertDialog.
        tap(main.findViewById(R.id.clear_button));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.runUntil(10000, () -> link.getVisibility() != View.VISIBLE);
        // A cleared slot reads as an empty URL.
        assertEquals("", services.getPresetUrl(label, 5));
        tap(slot);
        // A cleared slot opens the picker again.
        assertTrue(main.isPopupShowing());
        // back closes the picker first
        main.onBackPressed();
        assertFalse(main.isPopupShowing());
        // Back only closed the picker; the speaker's mode stays on the preset page.
        assertEquals(DeviceMode.PRESET, demo().getDeviceState().getMode());
    }
}
