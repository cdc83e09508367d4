/*
 * First screen of the app: it optionally plays a startup video, then polls until the application's
 * connection is ready, asks for coarse location on Android M and above, and opens the connection
 * screen. Two TimerScheduler slots drive this: slot 0 delays the start of polling by 500 ms, and
 * slot TIMER_STARTUP polls every 100 ms. Whichever path proceeds first, the video's completion or
 * a poll that finds no video playing, cancels the poll. A share intent carrying a URL skips the
 * video and stores the URL and remaining text under the current preset key. Saved state sets flags
 * so that a recreated activity skips the video.
 */
package com.obmelio.jp.bleapp.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Menu;
import android.view.Window;
import android.widget.Toast;
import android.widget.VideoView;

import com.obmelio.jp.bleapp.AppServices;
import com.obmelio.jp.bleapp.BleApplication;
import com.obmelio.jp.bleapp.util.TimerScheduler;
import com.obmelio.pioneer.scsapp.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StartupActivity extends Activity {
	/** For startup sequence. */
	private final int TIMER_STARTUP = 1;
	
	/** Launcher animation and Share intent. */
	private boolean fromShare = false;
	/** Startup animation is finished and start Connection Activity. */
	private boolean startupDone = false;
	/** Whther or not to cancel launcher animation. */
	private boolean animeCancelled = false;
	
	/** Startup activity animation key. */
	public static String cancelAnimeKey = "cancel_anime";
	/** Timer schedule task class. */
	private TimerScheduler scheduler;
	/** For startup animation. */
	private VideoView videoView;
	/** App holder. */
	private BleApplication app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_startup);
		videoView = (VideoView)findViewById(R.id.startup_video);
		app = (BleApplication)getApplication();
		// The Handler is created on the thread running onCreate, so the scheduler's posted tasks
		// run on that same thread. The count is 2 because slots 0 and TIMER_STARTUP (1) are used.
		scheduler = new TimerScheduler(new Handler(), 2);
		
		/*
		 * Is startup expectation of launcher anime?
		 */
		if (savedInstanceState != null) {
			// Restores the flags so that a recreated activity does not replay the video;
			// onSaveInstanceState always stores animeCancelled as true.
			startupDone = savedInstanceState.getBoolean(ScreenNavigator.startupSecondKey, false);
			animeCancelled = savedInstanceState.getBoolean(cancelAnimeKey, false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (handleShareIntent(intent)) {
			fromShare = true;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Checked on each resume because the launching intent stays the same; a later intent
		// delivered through onNewIntent only sets fromShare.
		if (handleShareIntent(getIntent())) {
			fromShare = true;
		}
		// The result is ignored by the empty listener; only the call itself matters here.
		AppServices.getInstance().resetPresetArea(new AppServices.DeviceNameListener(){
			@Override public void onResult(boolean result){
			}
		});
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		//--------------------------------------------------
		// 起動アニメ
		//--------------------------------------------------
		
		/*
		 * 共有機能起動、Welcomeがすでに起動済み、起動アニメがすでにキャンセルされている場合は起動アニメスキップ
		 */
		if (!fromShare && !startupDone && !animeCancelled) {
			// The video is skipped for a share launch, after startup has already proceeded, or
			// after saved state was restored.
			String packageName = getPackageName();
			String videoStr = "android.resource://" + packageName + "/raw/startup";
			/*
			 * Stop new play back to avoid duplicate animations.
			 */
			if (!videoView.isPlaying()) {
				Display disp = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				disp.getSize(size);
				
				// The video is a raw resource addressed through the android.resource scheme and
				// this app's package name.
				videoView.setVideoURI(Uri.parse(videoStr));
				videoView.start();
				videoView.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						
						// Stops the poll so that it does not also call checkPermissionAndProceed
						// for this finish.
						scheduler.cancel(TIMER_STARTUP);
						
						//--------------------------------------------------
						// パーミッションチェック
						//--------------------------------------------------
						checkPermissionAndProceed();
					}
				});
			}
		}
		
		//--------------------------------------------------
		// BLE対応チェック
		//--------------------------------------------------
		PackageManager mgr = getPackageManager();
		// Without Bluetooth LE support the activity closes, and the return means the startup check
		// is never scheduled.
		if (!mgr.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast toast = Toast.makeText(this, "BLE not support device", Toast.LENGTH_SHORT);
			toast.show();
			finish();
			return;
		}
		
		//--------------------------------------------------
		// 既に起動済みかのチェック
		//--------------------------------------------------
		scheduler.scheduleDelayed(0, 500, new Runnable(){
			@Override
			public void run(){
				scheduleStartupCheck();
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		/*
		 * Stop video and cancel schedule
		 */
		scheduler.cancelAll();
		if (videoView.isPlaying()) {
			videoView.stopPlayback();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		/*
		 * Already startup action.
		 */
		if (savedInstanceState != null) {
			startupDone = savedInstanceState.getBoolean(ScreenNavigator.startupSecondKey, false);
			animeCancelled = savedInstanceState.getBoolean(cancelAnimeKey, false);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(ScreenNavigator.startupSecondKey, startupDone);
		// Forcing animeCancelled to true means any recreation from this state skips the video,
		// even if it had not yet played.
		animeCancelled = true;
		outState.putBoolean(cancelAnimeKey, animeCancelled);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Proceeds whatever the grant result is.
		proceedToMain();
	}
	
	//--------------------------------------------------
	// ステップアクション
	//--------------------------------------------------
	/**
	 * アニメーション開始から別アクティビティへ遷移するまでの
	 * ・起動アニメーション
	 * ・パーミッションチェック
	 * のタイマー処理です.
	 */
	private void scheduleStartupCheck() {
		scheduler.scheduleRepeating(TIMER_STARTUP, 0, 100, new Runnable(){
			@Override
			public void run(){
				// Polled every 100 ms until initConnection reports true; until then each tick does
				// nothing.
				if (app.initConnection()) {
					// 起動アニメ再生中の場合は、終わるまで待つ
					// but! ユーザが「共有ボタン」からの起動の場合はアニメ無しなのでスキップ.
					if (!videoView.isPlaying() || fromShare || startupDone || animeCancelled) {

						// Proceeds only when no video is playing or playback was skipped;
						// otherwise the poll keeps waiting for the completion listener.
						scheduler.cancel(TIMER_STARTUP);
						
						//--------------------------------------------------
						// パーミッションチェック
						//--------------------------------------------------
						checkPermissionAndProceed();
					}
				}
			}
		});
	}
	
	private void checkPermissionAndProceed() {
		// Runtime permission requests exist only from Android M; on older versions the
		// install-time grant applies and the flow goes straight on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				String[] permissions = new String[1];
				permissions[0] = "android.permission.ACCESS_COARSE_LOCATION";
				// Returning here leaves proceeding to onRequestPermissionsResult.
				requestPermissions(permissions, 0);
				return;
			}
		}
		proceedToMain();
	}
	
	private void proceedToMain() {
		//--------------------------------------------------
		// 接続画面へ
		//--------------------------------------------------
		if (!fromShare && !startupDone) {
			// The first normal launch uses openConnectionFromStartup; a share launch or any later
			// pass uses openConnection.
			ScreenNavigator.openConnectionFromStartup(StartupActivity.this);
		} else {
			ScreenNavigator.openConnection(StartupActivity.this);
		}
		fromShare = false;
		// After the first pass startupDone is true, so later resumes skip the video and take the
		// openConnection branch.
		startupDone = true;
	}
	

	//--------------------------------------------------
	// Shareアクション
	//--------------------------------------------------

	/**
	 * 共有情報を取り出し保存します.
	 * @param intent 共有
	 * @return 共有があった場合 true.
	 */
	private boolean handleShareIntent(Intent intent) {
		// Only ACTION_SEND intents are read; anything else returns false and leaves fromShare
		// unchanged.
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String text = extras.getString(Intent.EXTRA_TEXT);
				if (text != null) {
					String url = extractUrl(text);
					if (url != null && url.length() > 0) {
						/*
						 * [url] 除去後のテキストを[_message_]とする
						 */
						
						/*
						 * 現在のデバイス名から、プリファレンスを保存
						 */
						String presetKey = AppServices.getInstance().getPresetArea();
						// The message is the shared text with every occurrence of the URL removed,
						// so a text that is only a URL gives an empty message.
						String message = text.replace(url, "");
						// Without a preset key nothing is stored, yet the method still returns
						// true and the launch counts as a share.
						if(presetKey != null && presetKey.length() > 0){
							AppServices.getInstance().putValue(new AppServices.DeviceNameListener(){
								@Override public void onResult(boolean result){
								}
							}, presetKey + "_url_", url);
							
							// An empty message is not stored, so no empty value is written under
							// that key.
							if(message != null && message.length() > 0){
								AppServices.getInstance().putValue(new AppServices.DeviceNameListener(){
									@Override public void onResult(boolean result){
									}
								}, presetKey + "_message_", message);
							}
						}
						
						return true;
					}
				}
			}
		}
		
		return false;
	}

	public String extractUrl(String message) {
		String url = null;
		try {
			Pattern patt = Pattern.compile("(http://|https://){1}[\\w\\.\\-/:\\#\\?\\=\\&\\;\\%\\~\\+]+", Pattern.CASE_INSENSITIVE);
			Matcher m = patt.matcher(message);
			if (m.find()) {
				url = m.group();
			}
		} catch (Exception e) {
		}
		// Returns null when no match is found or when matching throws.
		return url;
	}
	
}
