/*
 * Application subclass that sets up app-wide singletons at process start and ties the device
 * connection to whether activities are visible. Two counters track created and started activities:
 * when the last started activity stops, the selected device is disconnected and a once-per-second
 * timer releases it after 600 seconds in the background, while a new start cancels that and
 * reconnects. When the last created activity is destroyed, the whole DeviceScanner is released 500
 * ms later unless another activity is created first. An uncaught-exception handler appends crash
 * details to a log file before passing the crash on.
 */
package com.obmelio.jp.bleapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.obmelio.jp.bleapp.LogConfig.LogChannel;
import com.obmelio.jp.bleapp.gatt.DeviceScanner;
import com.obmelio.jp.bleapp.gatt.DeviceCache;
import com.obmelio.pioneer.scsapp.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class manages bluetooth service and needs to be initialized.
 */
public class BleApplication extends Application {

    /**
     * Null until initConnection stores the DeviceScanner singleton, and set back to null by the
     * release timer; while it is null the lifecycle callbacks skip all connection work.
     */
    private DeviceScanner connectionService;
    /**
     * Counts activities between onStart and onStop; reaching zero means the app went to the
     * background.
     */
    private AtomicInteger startedCount = new AtomicInteger(0);

    /**
     * Counts background seconds into idleSeconds; releaseTimer below delays the full release after
     * the last activity is destroyed.
     */
    private Timer idleTimer;
    private int idleSeconds;
    private Timer releaseTimer;

    /**
     * Counts activities between onCreate and onDestroy; zero means no activity remains.
     */
    private AtomicInteger createdCount = new AtomicInteger(0);

    private ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            LogChannel.appTag.log("onActivityCreated(" + activity + ", " + savedInstanceState + ")");

            // An activity created within the 500 ms window cancels the pending release, so the
            // scanner survives an activity being destroyed and quickly recreated.
            createdCount.incrementAndGet();
            if (releaseTimer != null) {
                releaseTimer.cancel();
                releaseTimer = null;
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            LogChannel.appTag.log("onActivityDestroyed(" + activity + ")");

            // Only the destruction that brings the count to 0 schedules the release; the idle
            // countdown is stopped first because the scanner as a whole is about to go.
            if (createdCount.decrementAndGet() == 0) {
                LogChannel.appTag.log("No more activity");
                if (idleTimer != null) {
                    idleTimer.cancel();
                    idleTimer = null;
                }
                if (releaseTimer != null) {
                    releaseTimer.cancel();
                }
                // Fires once on the Timer's own thread after 500 ms, releasing the scanner and
                // nulling the field so a later initConnection sets it up again.
                releaseTimer = new Timer();
                releaseTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (connectionService != null) {
                            connectionService.release();
                            connectionService = null;
                        }
                    }
                }, 500);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            LogChannel.appTag.log("onActivityPaused(" + activity + ")");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            LogChannel.appTag.log("onActivityResumed(" + activity + ")");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            LogChannel.appTag.log("onActivitySaveInstanceState(" + activity + ", " + outState + ")");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            LogChannel.appTag.log("onActivityStarted(" + activity + ")");

            startedCount.incrementAndGet();
            // Coming to the foreground cancels both the background countdown and any pending
            // release.
            if (idleTimer != null) {
                idleTimer.cancel();
                idleTimer = null;
            }
            if (releaseTimer != null) {
                releaseTimer.cancel();
                releaseTimer = null;
            }
            // A count of 600 or more means the idle timer already released the selected device and
            // stopped itself, so the count is zeroed.
            if (idleSeconds >= 600) {
                idleSeconds = 0;
            }
            // Reconnects on every start, including the start of a second activity while another is
            // already visible.
            if (connectionService != null && connectionService.isEnabled()) {
                connectionService.connectSelected();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            LogChannel.appTag.log("onActivityStopped(" + activity + ")");

            // Only the stop that leaves no started activity continues; switching activities starts
            // the new one before stopping the old, so the count stays above 0.
            if (startedCount.decrementAndGet() != 0) {
                return;
            }

            if (connectionService != null) {
                connectionService.disconnectSelected();

                // counts seconds spent in background, once per second
                idleSeconds = 0;
                // First tick after 1 s, then one every second on the Timer thread; at tick 600
                // (ten minutes) releaseSelected is posted and the timer cancels itself.
                idleTimer = new Timer();
                idleTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        idleSeconds++;
                        if (idleSeconds >= 600) {
                            // Posted through mainHandler so the scanner call runs on the main
                            // thread, not the Timer thread.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    connectionService.releaseSelected();
                                }
                            });
                            idleTimer.cancel();
                            idleTimer = null;

                        } else if (idleSeconds >= 660) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    connectionService.rememberSelected();
                                }
                            });
                        }
                    }
                }, 1000, 1000);
            }
        }
    };

    /**
     * Created in onCreate on the main thread, so runnables posted to it run there; null before
     * onCreate.
     */
    private static Handler mainHandler;

    public static Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Returns true at once if already set up; otherwise it stores and initializes the scanner and
     * connects the selected device when enabled. Every path returns true.
     */
    public final boolean initConnection() {
        if (connectionService != null) return true;

        connectionService = DeviceScanner.getInstance();

        connectionService.init(this);
        if (connectionService.isEnabled()) {
            connectionService.connectSelected();
        }
        return true;
    }

    public final DeviceScanner getConnectionService() {
        return connectionService;
    }

    /**
     * Requires initConnection to have run, since connectionService is dereferenced. Preferences
     * are cleared on a background thread while files are deleted synchronously, so the clear may
     * finish after this returns.
     */
    public final void resetApplication() {
        connectionService.reset();
        AppServices.getInstance().clearAllPreferences(null);
        AppServices.getInstance().deleteAllFiles();
    }

    /**
     * True while any activity is between onStart and onStop.
     */
    public boolean hasStartedActivities() {
        return startedCount.get() > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogChannel.appTag.log("onCreate()");
        // Created first, on the main thread, so the idle timer can post back to it.
        mainHandler = new Handler();

        // Installed before the remaining setup, so a crash during that setup is logged too.
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(getApplicationContext()));
        // Throws for a model string that PropertyId does not know, which stops startup.
        PropertyId.setModelByName(getResources().getString(R.string.appModel));
        // Both services get the application context before DeviceCache and DeviceScanner are
        // initialized.
        AppServices.getInstance().setContext(this);
        ResourceProvider.getInstance().setContext(this);

        DeviceCache.getInstance().loadAll();
        // Initializes the scanner without storing it in connectionService; connection handling in
        // the callbacks waits for initConnection.
        DeviceScanner.getInstance().init(this);

        registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    @Override
    public void onTerminate() {
        LogChannel.appTag.log("onTerminate()");
        super.onTerminate();
    }

    /**
     * Appends a timestamped crash record to "<app label>-crash.log" in the app's external files
     * directory, then delegates to the handler that was the default when it was built, so normal
     * crash handling still follows.
     */
    class CrashLogHandler implements Thread.UncaughtExceptionHandler {
        private Context context;
        private Thread.UncaughtExceptionHandler defaultHandler;

        private CrashLogHandler(Context context) {
            this.context = context;
            // Read in the constructor, before onCreate installs this handler, so it holds the
            // previous default.
            this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            try {
                PackageManager pm = this.context.getPackageManager();
                PackageInfo info = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
                CharSequence app_name = pm.getApplicationLabel(info.applicationInfo);
                Calendar cal = new GregorianCalendar();
                File dir = getExternalFilesDir(null);
                // getExternalFilesDir returns null when external storage is unavailable; then
                // nothing is written, but the crash is still passed on.
                if (dir != null) {
                    dir.mkdirs();
                    File file = new File(dir, app_name + "-crash.log");
                    FileOutputStream stream = null;
                    stream = new FileOutputStream(file, true);

                    PrintWriter writer = new PrintWriter(stream);
                    // Version, then month/day and time; Calendar.MONTH is zero-based, hence +1
                    // (index 2 prints as 3), and %2d pads the hour, so hour 9, minute 5, second 4
                    // prints as " 9:05:04".
                    writer.append(String.format("%s  %d/%d %2d:%02d:%02d\r",
                            info.versionName, cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                            cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)));
                    e.printStackTrace(writer);
                    writer.append("\r");
                    writer.flush();
                    writer.close();
                }
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            } catch (FileNotFoundException e2) {
                e2.printStackTrace();
            }

            defaultHandler.uncaughtException(t, e);
        }
    }

}
