/*
 * Starts the app's activities and keeps a per-device record of which screen is showing. Device
 * pages first write their ScreenType into the device's DeviceState, then start the activity with a
 * fade transition. That lets navigateToState reopen the same page later from that record. Startup
 * and connection pages are opened with FLAG_ACTIVITY_CLEAR_TOP instead of a fade. A process-wide
 * startupFinished flag records whether the startup sequence has run; only markStartupFinished and
 * clearStartupFinished change it.
 */
package com.obmelio.jp.bleapp.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.control.DeviceState;
import com.obmelio.jp.bleapp.view.connect.ConnectionActivity;
import com.obmelio.jp.bleapp.view.connect.info.AppInfoActivity;
import com.obmelio.jp.bleapp.view.connect.info.LicenseActivity;
import com.obmelio.jp.bleapp.view.main.InputSelectActivity;
import com.obmelio.jp.bleapp.view.main.MainActivity;
import com.obmelio.jp.bleapp.view.main.SleepTimerActivity;
import com.obmelio.jp.bleapp.view.main.howto.HowtoAnalogChainActivity;
import com.obmelio.jp.bleapp.view.main.howto.HowtoStereoPairActivity;
import com.obmelio.jp.bleapp.view.main.setting.SettingNameActivity;
import com.obmelio.jp.bleapp.view.main.setting.SettingRootActivity;
import com.obmelio.pioneer.scsapp.R;

public class ScreenNavigator {

    /**
     * Intent extra keys; the sending and receiving pages must use these same fields so the names
     * match.
     */
    public static String subPageKey = "sub_page";
    public static String fromStartupKey = "from_startup";    // extra set when the connection page is opened from startup
    public static String startupSecondKey = "startup_second";

    /**
     * Static, so every activity in the process shares it and it outlives activity recreation but
     * not the process; it starts false.
     */
    static boolean startupFinished = false;

    /**
     * Marks that the startup sequence has completed.
     */
    public static void markStartupFinished() {
        startupFinished = true;
    }

    public static boolean isStartupFinished() {
        return startupFinished;
    }

    /**
     * After this call isStartupFinished() returns false until markStartupFinished() runs again.
     */
    public static void clearStartupFinished() {
        startupFinished = false;
    }

    // =========================================================================
    // Navigation from startup
    // =========================================================================

    public static void openConnectionFromStartup(Activity activity) {
        // Same target as openConnection, but the intent carries fromStartupKey=true so the
        // receiving page can read that it came from startup.
        Intent intent = new Intent(activity, ConnectionActivity.class);
        // setFlags replaces any flags already on the intent; CLEAR_TOP finishes pages stacked
        // above an existing ConnectionActivity rather than adding a second one on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(ScreenNavigator.fromStartupKey, true);
        activity.startActivity(intent);
    }

    public static void openStartup(Context context) {
        Intent intent = new Intent(context, StartupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    // =========================================================================
    // Navigation - Connection and device pages
    // =========================================================================

    //region Open connection page.
    public static void openConnection(Activity activity) {
        Intent intent = new Intent(activity, ConnectionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
    //endregion

    //region Open input select page.
    public static void openInputSelect(Activity activity, DapDevice device) {
        // The screen type is recorded before the activity starts, so navigateToState can later
        // return to this page from the device state.
        device.getDeviceState().setScreen(DeviceState.ScreenType.INPUT_SELECT);
        activity.startActivity(new Intent(activity, InputSelectActivity.class));
        // Called right after startActivity to replace the default transition with a fade; each
        // device page below does the same.
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }
    //endregion

    //region Open setting root page.
    public static void openSettingRoot(Activity activity, DapDevice device) {
        device.getDeviceState().setScreen(DeviceState.ScreenType.SETTING_ROOT);
        activity.startActivity(new Intent(activity, SettingRootActivity.class));
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }
    //endregion

    //region Open setting name page.
    public static void openSettingName(Activity activity, DapDevice device) {
        device.getDeviceState().setScreen(DeviceState.ScreenType.SETTING_NAME);
        activity.startActivity(new Intent(activity, SettingNameActivity.class));
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Opens the setting name page without updating the screen state.
     */
    public static void openSettingNameDirect(Activity activity) {
        // Leaves DeviceState untouched, so a STARTUP screen stays STARTUP. navigateToState and
        // navigateToCurrent therefore keep sending a device without a room name back to this page.
        activity.startActivity(new Intent(activity, SettingNameActivity.class));
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }
    //endregion

    //region Open sleep timer page.
    public static void openSleepTimer(Activity activity, DapDevice device) {
        device.getDeviceState().setScreen(DeviceState.ScreenType.SLEEP_TIMER);
        activity.startActivity(new Intent(activity, SleepTimerActivity.class));
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    public static void openStereoPairHowto(Activity activity, DapDevice device) {
        device.getDeviceState().setScreen(DeviceState.ScreenType.HOW_TO_STEREO_PAIR);
        activity.startActivity(new Intent(activity, HowtoStereoPairActivity.class));
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    public static void openAnalogChainHowto(Activity activity, DapDevice device) {
        device.getDeviceState().setScreen(DeviceState.ScreenType.HOW_TO_ANALOG_CHAIN);
        activity.startActivity(new Intent(activity, HowtoAnalogChainActivity.class));
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }
    //endregion

    // =========================================================================
    // Navigation - App info and state-based navigation
    // =========================================================================

    //region App info and state navigation
    public static void openAppInfo(Activity activity) {
        activity.startActivity(new Intent(activity, AppInfoActivity.class));
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    public static void openLicense(Activity activity) {
        activity.startActivity(new Intent(activity, LicenseActivity.class));
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Reopens the page that matches the device's recorded screen type; a screen type with no case
     * here opens nothing.
     */
    public static void navigateToState(Activity activity, DapDevice device) {
        DeviceState state = device.getDeviceState();
        switch (state.getScreen()) {
            // With no room name this opens the name page and leaves the state as is. With a room
            // name it falls into MAIN, and openMain then rewrites the state from STARTUP to MAIN.
            case STARTUP:
                if (!device.hasRoomName()) {
                    openSettingNameDirect(activity);
                    break;
                }
                // fall through to the main page
            case MAIN:
                openMain(activity, device);
                break;
            case INPUT_SELECT:
                openInputSelect(activity, device);
                break;
            case SETTING_ROOT:
                openSettingRoot(activity, device);
                break;
            case SETTING_NAME:
                openSettingName(activity, device);
                break;
            case SLEEP_TIMER:
                openSleepTimer(activity, device);
                break;
            case HOW_TO_STEREO_PAIR:
                openStereoPairHowto(activity, device);
                break;
            case HOW_TO_ANALOG_CHAIN:
                openAnalogChainHowto(activity, device);
                break;
        }
    }

    /**
     * Opens the setting name page when the screen state is STARTUP and
     * hasRoomName() returns false, otherwise the main page.
     */
    public static void navigateToCurrent(Activity activity, DapDevice device) {
        DeviceState state = device.getDeviceState();
        // Unlike navigateToState, every other recorded page is replaced by the main page, so a
        // state such as SLEEP_TIMER becomes MAIN.
        if (state.getScreen() == DeviceState.ScreenType.STARTUP && !device.hasRoomName()) {
            openSettingNameDirect(activity);
        } else {
            openMain(activity, device);
        }
    }

    private static void openMain(Activity activity, DapDevice device) {
        // Private: outside callers reach the main page only through navigateToState or
        // navigateToCurrent.
        device.getDeviceState().setScreen(DeviceState.ScreenType.MAIN);
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }
    //endregion
}
