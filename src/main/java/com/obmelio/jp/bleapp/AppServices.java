/*
 * Gives the rest of the app one shared access point to the private preference file
 * "obmelio_scs_app" and to the app's private files directory, both reached through a Context that
 * setContext must supply before any other instance method runs. Reads happen synchronously on the
 * caller's thread. Most writes wrap a PreferenceEdit in a PreferenceWriteTask, which commits on
 * the AsyncTask thread pool and then hands the commit result to the optional DeviceNameListener on
 * the main thread; disableTip instead commits synchronously. Preset entries are keyed through
 * presetKey, and savePreset also records the last saved key under "preset_area_".
 */
package com.obmelio.jp.bleapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.obmelio.jp.bleapp.LogConfig.LogChannel;
import com.obmelio.jp.bleapp.util.WeakSet;
import com.obmelio.pioneer.scsapp.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * This class provides read/write access for application resource.
 * User preferences and private files.
 */
public class AppServices {
    private static AppServices instance;
    /**
     * Application context supplied by setContext; every preference and file method dereferences
     * it, so it must be set first.
     */
    private Context context;

    private AppServices() {}

    /**
     * Creates the single instance on the first call and returns it afterwards; the instance has no
     * context until setContext is called, which BleApplication.onCreate does.
     */
    public static AppServices getInstance() {
        if (instance == null) {
            instance = new AppServices();
        }
        return instance;
    }

    /**
     * Fixed set of tips, each pairing a preference key, which stores whether the tip still shows,
     * with the layout resource that displays it. The private constructor means the constants here
     * are the only instances.
     */
    public static final class BleFeature {
        public static final BleFeature POWER = new BleFeature("tips_power", R.layout.layout_tips_power);
        public static final BleFeature SWIPE = new BleFeature("tips_swipe", R.layout.layout_tips_swipe);
        public static final BleFeature CONTROL_VOLUME = new BleFeature("tips_control_volume", R.layout.layout_tips_control_volume);
        public static final BleFeature CONTROL_LIGHT_RAVE = new BleFeature("tips_control_light_rave", R.layout.layout_tips_control_light_rave);
        public static final BleFeature CONTROL_LIGHT_CHILL = new BleFeature("tips_control_light_chill", R.layout.layout_tips_control_light_chill);
        public static final BleFeature CONTROL_PLAYBACK = new BleFeature("tips_control_playback", R.layout.layout_tips_control_playback);
        public static final BleFeature CONTROL_PRESET = new BleFeature("tips_control_preset", R.layout.layout_tips_control_preset);
        public static final BleFeature SLEEP_TIMER = new BleFeature("tips_sleep_timer", R.layout.layout_tips_sleep_timer);
        public static final BleFeature DISPLAY_INFO = new BleFeature("tips_display_info", R.layout.layout_tips_infomation);

        /**
         * enableAllTips iterates this list, so a new constant must also be added here for its tip
         * to be re-enabled.
         */
        private static final List<BleFeature> ALL = Arrays.asList(
                POWER,
                SWIPE,
                CONTROL_VOLUME,
                CONTROL_LIGHT_RAVE,
                CONTROL_LIGHT_CHILL,
                CONTROL_PLAYBACK,
                CONTROL_PRESET,
                SLEEP_TIMER,
                DISPLAY_INFO
        );

        private String key;
        private int layoutId;

        private BleFeature(String key, int layoutId) {
            this.key = key;
            this.layoutId = layoutId;
        }

        public String getKey() {
            return key;
        }

        public int getLayoutId() {
            return layoutId;
        }
    }

    private static String presetNamePrefix = "preset_name_";

    /**
     * Used as a whole key rather than as a prefix: it holds the key of the preset last saved by
     * savePreset.
     */
    private static String presetAreaPrefix = "preset_area_";

    /**
     * Pairs a preference key with the value returned when that key has never been written.
     */
    private class Setting<T> {
        private final String key;
        private final T defaultValue;

        private Setting(String key, T defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }
    }

    /**
     * Auto-connect reads as on until setAutoConnect stores false.
     */
    private final Setting<Boolean> autoConnectSetting = new Setting<>("app_auto_connect", true);

    /**
     * A key never written reads as true, so every tip shows until disableTip stores false; a null
     * feature gives false, and an empty key counts as enabled without reading preferences.
     */
    public boolean isTipEnabled(BleFeature feature) {
        if (feature == null) return false;
        if (feature.getKey().length() == 0) return true;
        return context.getSharedPreferences("obmelio_scs_app", Context.MODE_PRIVATE)
                .getBoolean(feature.getKey(), true);
    }

    /**
     * Commits synchronously on the caller's thread, unlike the other writers; null features and
     * empty keys are ignored, so nothing is stored under an empty key.
     */
    public void disableTip(BleFeature feature) {
        if (feature == null) return;
        if (feature.getKey().length() == 0) return;
        SharedPreferences.Editor editor = context.getSharedPreferences("obmelio_scs_app", Context.MODE_PRIVATE).edit();
        editor.putBoolean(feature.getKey(), false);
        editor.commit();
    }

    /**
     * Writes true for every key in ALL in one background commit; the null listener means nobody
     * learns the outcome.
     */
    public void enableAllTips() {
        new PreferenceWriteTask(null)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PreferenceEdit() {
                    @Override
                    public boolean execute() {
                        SharedPreferences.Editor editor = context.getSharedPreferences("obmelio_scs_app", Context.MODE_PRIVATE).edit();

                        for (BleFeature feature : BleFeature.ALL) {
                            editor.putBoolean(feature.getKey(), true);
                        }

                        return editor.commit();
                    }
                });
    }

    public boolean isAutoConnect() {
        return context.getSharedPreferences("obmelio_scs_app", Context.MODE_PRIVATE)
                .getBoolean(autoConnectSetting.key, autoConnectSetting.defaultValue);
    }

    /**
     * The listener receives commit's result on the main thread once the background write finishes.
     */
    public void setAutoConnect(DeviceNameListener listener, final boolean enabled) {
        new PreferenceWriteTask(listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PreferenceEdit() {
                    @Override
                    public boolean execute() {
                        SharedPreferences.Editor editor = context.getSharedPreferences("obmelio_scs_app", Context.MODE_PRIVATE).edit();

                        editor.putBoolean(autoConnectSetting.key, enabled);

                        return editor.commit();
                    }
                });
    }

    /**
     * Receives the boolean returned by SharedPreferences.Editor.commit; every asynchronous writer
     * here uses it, not only the nickname writer.
     */
    public interface DeviceNameListener {
        void onResult(boolean successed);
    }

    /**
     * Stored under "device_" plus the id, so a nickname saved for id X is read back by
     * getNickname(X).
     */
    public void saveNickname(DeviceNameListener listener, final String deviceId, final String name) {
        new PreferenceWriteTask(listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PreferenceEdit() {
                    @Override
                    public boolean execute() {
                        SharedPreferences.Editor editor = context.getSharedPreferences("obmelio_scs_app", Context.MODE_PRIVATE).edit();

                        editor.putString("device_" + deviceId, name);

                        return editor.commit();
                    }
                });
    }

    /**
     * Returns an empty string when no nickname was saved for this id.
     */
    public String getNickname(String deviceId) {
        return context.getSharedPreferences("obmelio_scs_app", Context.MODE_PRIVATE)
                .getString("device_" + deviceId, "");
    }

    /**
     * Stores under an arbitrary key in the same file as tips, nicknames and presets, so a matching
     * key overwrites that entry.
     */
    public void putValue(DeviceNameListener listener, final String key, final String value) {
        new PreferenceWriteTask(listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PreferenceEdit() {
                    @Override
                    public boolean execute() {
                        SharedPreferences.Editor editor = context.getSharedPreferences("obmelio_scs_app", Context.MODE_PRIVATE).edit();

                        editor.putString(key, value);

                        return editor.commit();
                    }
                });
    }

    /**
     * Queues the write on the thread pool and returns at once; commit's result reaches the
     * listener later on the main thread.
     */
    public void putValueAsync(DeviceNameListener listener, final String key, final String value) {
        new PreferenceWriteTask(listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PreferenceEdit() {
                    @Override
                    public boolean execute() {
                        SharedPreferences.Editor editor = context.getSharedPreferences("obmelio_scs_app", Context.MODE_PRIVATE).edit();

                        editor.putString(key, value);

                        return editor.commit();
                    }
                });
    }

    /**
     * Returns the preset key last saved, such as "preset_fm_3", not the bare area; empty after
     * resetPresetArea or when nothing was saved.
     */
    public String getPresetArea() {
        return context.getSharedPreferences("obmelio_scs_app", Context.MODE_PRIVATE)
                .getString(presetAreaPrefix, "");
    }

    /**
     * Blanks only the last-saved marker; every preset's url and message entries stay as they were.
     */
    public void resetPresetArea(DeviceNameListener listener) {
        new PreferenceWriteTask(listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PreferenceEdit() {
                    @Override
                    public boolean execute() {
                        SharedPreferences.Editor editor = context.getSharedPreferences("obmelio_scs_app", Context.MODE_PRIVATE).edit();

                        editor.putString(presetAreaPrefix, "");

                        return editor.commit();
                    }
                });
    }

    /**
     * For area "fm" and preset 3 the key is "preset_fm_3": it becomes the last-saved marker,
     * "preset_fm_3_url_" is set to empty and "preset_fm_3_message_" gets the message, all in one
     * commit so the three entries are stored together.
     */
    public void savePreset(DeviceNameListener listener, final String area, final int preset, final String message) {
        new PreferenceWriteTask(listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PreferenceEdit() {
                    @Override
                    public boolean execute() {
                        SharedPreferences.Editor editor = context.getSharedPreferences("obmelio_scs_app", Context.MODE_PRIVATE).edit();

                        String key = presetKey(area, preset);
                        editor.putString(presetAreaPrefix, key);
                        editor.putString(key + "_url_", "");
                        editor.putString(key + "_message_", message);

                        return editor.commit();
                    }
                });
    }

    /**
     * Empties the url and message entries but keeps the last-saved marker, so getPresetArea can
     * still return the key of a cleared preset.
     */
    public void clearPreset(DeviceNameListener listener, final String area, final int preset) {
        new PreferenceWriteTask(listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PreferenceEdit() {
                    @Override
                    public boolean execute() {
                        SharedPreferences.Editor editor = context.getSharedPreferences("obmelio_scs_app", Context.MODE_PRIVATE).edit();

                        editor.putString(presetKey(area, preset) + "_url_", "");
                        editor.putString(presetKey(area, preset) + "_message_", "");

                        return editor.commit();
                    }
                });
    }

    /**
     * Empty when the entry is unset or blank.
     */
    public String getPresetUrl(String area, int preset) {
        return context.getSharedPreferences("obmelio_scs_app", Context.MODE_PRIVATE)
                .getString(presetKey(area, preset) + "_url_", "");
    }

    public String getPresetMessage(String area, int preset) {
        return context.getSharedPreferences("obmelio_scs_app", Context.MODE_PRIVATE)
                .getString(presetKey(area, preset) + "_message_", "");
    }

    /**
     * Builds "preset_" + area + "_" + number, so ("fm", 12) gives "preset_fm_12"; %d is formatted
     * with the default locale, so the digits in the key follow that locale.
     */
    public String presetKey(String area, int preset) {
        return "preset_" + area + "_" + String.format(Locale.getDefault(), "%d", preset);
    }

    /**
     * Removes every key in the file, so tips and auto-connect fall back to their true defaults and
     * nicknames, presets and the last-saved marker read as empty.
     */
    public void clearAllPreferences(DeviceNameListener listener) {
        new PreferenceWriteTask(listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PreferenceEdit() {
                    @Override
                    public boolean execute() {
                        SharedPreferences.Editor editor = context.getSharedPreferences("obmelio_scs_app", Context.MODE_PRIVATE).edit();

                        editor.clear();

                        return editor.commit();
                    }
                });

    }

    // File IO
    public void deleteAllFiles() {
        // Deletes each file in the app's private files directory; the result of each deleteFile is
        // ignored.
        for (String filename : context.fileList()) {
            context.deleteFile(filename);
        }
    }

    /**
     * MODE_PRIVATE replaces any existing content; an IOException gives null instead of an
     * exception, so callers must check for null.
     */
    public FileOutputStream openOutputFile(String filename) {
        try {
            return context.openFileOutput(filename, Context.MODE_PRIVATE);
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Returns null when the file is missing or unreadable, since FileNotFoundException is an
     * IOException.
     */
    public FileInputStream openInputFile(String filename) {
        try {
            return context.openFileInput(filename);
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * BleApplication passes the Application itself, so the context lives as long as the process.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * One unit of preference work, run on a pool thread and returning commit's result.
     */
    private interface PreferenceEdit {
        boolean execute();
    }

    /**
     * Single-use task: it runs only the first PreferenceEdit passed to execute and reports to at
     * most the one listener given to its constructor.
     */
    private static class PreferenceWriteTask extends AsyncTask<PreferenceEdit, Void, Boolean> {
        private final ListenerNotifier notifier = new ListenerNotifier();

        private static class ListenerNotifier extends WeakSet<DeviceNameListener> {
            public void notifyListeners(boolean successed) {
                for (DeviceNameListener listener : snapshot()) {
                    listener.onResult(successed);
                }
            }
        }

        /**
         * A null listener leaves the set empty, so the result is dropped.
         */
        PreferenceWriteTask(DeviceNameListener listener) {
            if (listener != null) {
                notifier.add(listener);
            }
        }

        @Override
        protected Boolean doInBackground(PreferenceEdit... params) {
            LogChannel.appTag.log("preference write start");
            long started = System.currentTimeMillis();
            boolean result = params[0].execute();
            long finished = System.currentTimeMillis();
            LogChannel.appTag.log("preference wirte completed in " + (finished - started) + "ms");
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            notifyResult(result);
        }

        /**
         * Clearing after notifying leaves no listener in the set, so a repeated call reports to
         * nobody.
         */
        protected void notifyResult(Boolean result) {
            notifier.notifyListeners(result);
            notifier.clear();
        }
    }

}
