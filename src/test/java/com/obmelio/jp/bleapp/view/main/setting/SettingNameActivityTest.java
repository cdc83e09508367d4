/*
 * Renames the DEMO speaker through the setting screens and reads the result from the title of the
 * MainActivity started afterward. A custom name is stored as a nickname in AppServices under the
 * speaker's label. Choosing a room sets the room number, clears the nickname, and shows the room's
 * name as the title. row finds list rows by building each adapter item and matching its title
 * label. title waits for the next started activity before taking it.
 */
package com.obmelio.jp.bleapp.view.main.setting;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.jp.bleapp.AppServices;
import com.obmelio.jp.bleapp.Phone;
import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.control.DeviceState.ScreenType;
import com.obmelio.jp.bleapp.view.main.MainActivity;
import com.obmelio.pioneer.scsapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingNameActivityTest {

    @After
    public void tearDown() {
        // Resets Phone so the next test can set it up again.
        Phone.tearDown();
    }

    /** The info screen lists the version and opens renaming; a custom name becomes the speaker's title. */
    @Test
    public void customNameFromTheInfoScreenBecomesTheTitle() {
        Phone.setUp().initConnection();
        final DapDevice demo = Phone.connectDemo();
        // The root setting screen is built with the speaker's screen already set to SETTING_ROOT.
        demo.getDeviceState().setScreen(ScreenType.SETTING_ROOT);
        final Activity root = Robolectric.buildActivity(SettingRootActivity.class).setup().get();
        String version = root.getString(R.string.menu_device_ver);
        // The version row fills in only after the DEMO speaker reports its version, so the test
        // waits for it.
        Phone.runUntil(10000, () -> "0000-0000-0000-0000".equals(
                ((TextView) row(root, R.id.menu_list, version).findViewById(R.id.data_label)).getText().toString()));
        row(root, R.id.menu_list, root.getString(R.string.info_change_device_name)).performClick();
        // Choosing the rename row starts the renaming screen, taken here from Phone.
        Activity names = Phone.next();

        row(names, R.id.name_list, names.getString(R.string.rename_custom)).performClick();
        EditText input = names.findViewById(R.id.text_edit);
        input.setText("A name far longer than twenty-two");
        names.findViewById(R.id.send_button).performClick();
        // The stored name is the first 22 characters of the input.
        String name = "A name far longer than";
        Phone.runUntil(10000, () -> name.equals(AppServices.getInstance().getNickname(demo.getLabel())));
        // A custom name leaves the room number at 0.
        assertEquals(0, (int) demo.getDeviceState().getRoomNo());
        assertEquals(name, title());
    }

    /** From startup an unnamed speaker is named; a room drops the nickname, an empty input keeps the name. */
    @Test
    public void roomDropsNicknameAndEmptyInputKeepsTheName() {
        Phone.setUp().initConnection();
        final DapDevice demo = Phone.connectDemo();
        Activity names = Robolectric.buildActivity(SettingNameActivity.class).setup().get();
        // Opened directly, as from startup, the renaming screen hides the right button.
        assertEquals(View.GONE, names.findViewById(R.id.right_button).getVisibility());

        row(names, R.id.name_list, names.getString(R.string.rename_custom)).performClick();
        ((EditText) names.findViewById(R.id.text_edit)).setText("Den");
        names.findViewById(R.id.send_button).performClick();
        Phone.runUntil(10000, () -> "Den".equals(AppServices.getInstance().getNickname(demo.getLabel())));
        // title() also consumes the started MainActivity, so the next step starts with an empty
        // queue.
        assertEquals("Den", title());

        names = Robolectric.buildActivity(SettingNameActivity.class).setup().get();
        row(names, R.id.name_list, names.getString(R.string.rename_custom)).performClick();
        // The delete button empties the input, so send carries an empty name.
        names.findViewById(R.id.delete_button).performClick();
        names.findViewById(R.id.send_button).performClick();
        // An empty name leaves the stored nickname as it was, and the title still reads "Den".
        assertEquals("Den", title());

        names = Robolectric.buildActivity(SettingNameActivity.class).setup().get();
        row(names, R.id.name_list, names.getString(R.string.rename_kitchen)).performClick();
        Phone.runUntil(10000, () -> AppServices.getInstance().getNickname(demo.getLabel()).isEmpty());
        // Kitchen is room 4, and choosing it clears the nickname.
        assertEquals(4, (int) demo.getDeviceState().getRoomNo());
        assertEquals(names.getString(R.string.rename_kitchen), title());
    }

    /** The title of the next screen, which is the main screen. */
    private static String title() {
        // Peeking does not consume the queued start, so Phone.next() can still take it.
        Phone.runUntil(10000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity screen = Phone.next();
        // Every rename path in these tests ends on the main screen.
        assertTrue(screen instanceof MainActivity);
        return ((TextView) screen.findViewById(R.id.title_label)).getText().toString();
    }

    /** The list row showing the given title. */
    private static View row(Activity screen, int listId, String title) {
        ListView list = screen.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each index.
            View row = list.getAdapter().getView(i, null, list);
            TextView label = row.findViewById(R.id.title_label);
            // Rows without a title label are skipped.
            if (label != null && title.equals(label.getText().toString())) {
                return row;
            }
        }
        // Fails with the title that was looked for, when no row shows it.
        throw new AssertionError("no row " + title);
    }
}
