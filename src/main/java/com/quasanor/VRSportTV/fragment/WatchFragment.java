/*
 * Drives the treadmill-style workout screen: the user starts, pauses and stops a session with
 * D-pad keys, and live step, pulse or distance data from a sensor service and a wristband service
 * fill in mileage, time, speed, heart rate and calories. onClick sends start messages through
 * BindServiceHelper's messengers with replyTo set to the SensorHandler or BandHandler messengers,
 * and those handlers update the shared fields distance, calories, maxSpeed and the resetPending
 * and isPaused flags. ElapsedTicker reposts itself each second on the fragment handler, and the
 * hours, minutes and seconds it counts are read by finishExercise. finishExercise stops the
 * services, resets the screen, builds a record, saves it to SQLite and posts it to the server. The
 * request 46 success callback later deletes that saved record. Two broadcast receivers and
 * onFocusChange keep the connection icon in step with service state and focus.
 */
package com.quasanor.VRSportTV.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.application.BaseApplication;
import com.quasanor.VRSportTV.application.BaseResponse;
import com.quasanor.VRSportTV.bean.BandStepInfo;
import com.quasanor.VRSportTV.bean.SportRecordItem;
import com.quasanor.VRSportTV.bean.SensorSportType;
import com.quasanor.VRSportTV.httpbean.SportRecord;
import com.quasanor.VRSportTV.httpbean.UserInfo;
import com.quasanor.VRSportTV.util.BindServiceHelper;
import com.quasanor.VRSportTV.util.NetworkUtil;
import com.quasanor.VRSportTV.util.SQLiteManager;
import com.quasanor.VRSportTV.view.CircleImageView;
import com.solrolin.framework.BaseFragment;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Acts as click, focus and one-shot layout listener for its own views, so each callback switches
 * on the view id.
 */
public class WatchFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener,
		ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Logical focus positions. Focus moves are computed by hand in onKeyDown from this value
	 * rather than left to Android's focus search, and loadData uses it to restore focus.
	 */
	private enum CheckView {
		IMG_BT_CONNECT, IMG_DOWNLOAD, TV_WATCH, IMG_START, IMG_PAUSE, IMG_STOP
	}

	private BaseApplication app;
	private BindServiceHelper deviceManager;
	private SharedPreferences preferences;
	private Messenger sensorMessenger;
	private Messenger replyMessenger;
	private Dialog noticeDialog;
	/**
	 * Must stay in step with the view that really holds focus, because onKeyDown decides every
	 * D-pad move from it and the receivers pick the checked or unchecked icon by it.
	 */
	private CheckView focusedView;
	private TextView nicknameText, realText, watchText;
	private ImageView myBackground, realBackground, fictitiousBackground,
			watchBackground, rankingBackground;
	
	private ImageView btConnectImage, downloadImage;
	private CircleImageView headImage;
	private TextView mileageText, timeCountText, heartRateText, speedText,
			consumeText, pauseText;
	private ImageView startImage, pauseImage, stopImage;
	private LinearLayout navigationLayout;
	private RelativeLayout startLayout,pauseStopLayout;
	
	private float distance;
	private float calories;

	/**
	 * Common factor in every calorie increment in SensorHandler, multiplied again by 2.7 for the
	 * rowing machine and 10 for the abdominal wheel.
	 */
	private static final double SLEEP_RATE = 0.366;
	// 运动状态：true运动中 false已结束
	private boolean isExercising;
	// 暂停健身：是否已暂停,默认不暂停
	private boolean isPaused = false;
	// 是否已向手环服务发送开始消息
	private boolean isStartSent;
	// 需要重置数据
	private boolean resetPending;

	/**
	 * Single instance. Every start of the ticker removes pending callbacks first, so there is
	 * never more than one tick chain.
	 */
	private ElapsedTicker elapsedTicker;
	//用户体重
	private int userWeight;
	/**
	 * Elapsed session time, advanced only by ElapsedTicker and turned into total seconds by
	 * finishExercise.
	 */
	private int hours;
	private int minutes;
	private int seconds;
	//最大速度
	private float maxSpeed;

	/**
	 * Created and registered in initViews and unregistered in onDestroy.
	 */
	private BandConnectReceiver bandConnectReceiver;
	private SensorConnectReceiver sensorConnectReceiver;

	/**
	 * Handles the sensor connect broadcast. On disconnect in pedometer mode, a running band still
	 * counts as connected, so the icon and the exercise prompt depend on both services.
	 */
	private class SensorConnectReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the isConnect extra directly from getExtras, so the broadcast must carry an
			// extras bundle.
			if (intent.getExtras().getBoolean("isConnect")) {
				if (focusedView == CheckView.IMG_BT_CONNECT) {
					btConnectImage
							.setImageResource(R.drawable.tag_bt_connect_check);
				} else {
					btConnectImage
							.setImageResource(R.drawable.tag_bt_connect_no_check);
				}
			} else {
				// 计步项目中只要手环连接着，就继续显示已连接图片
				if (BaseApplication.isPedometerSport()
						&& deviceManager.isAnyBandServiceRunning()) {
					if (focusedView == CheckView.IMG_BT_CONNECT) {
						btConnectImage
								.setImageResource(R.drawable.tag_bt_connect_check);
					} else {
						btConnectImage
								.setImageResource(R.drawable.tag_bt_connect_no_check);
					}
				} else {
					if (focusedView == CheckView.IMG_BT_CONNECT) {
						btConnectImage
								.setImageResource(R.drawable.tag_bt_no_connect_check);
					} else {
						btConnectImage
								.setImageResource(R.drawable.tag_bt_no_connect_no_check);
					}

					// A prompt to reconnect appears only during a session. Its confirm button
					// opens DeviceChooseFragment because isExit is false.
					if (isExercising) {
						showNoticeDialog(false, "蓝牙设备已断开，前往连接？",
								"火速前往", "下次再说");
					}
				}
			}
		}
	}

	/**
	 * Handles the band connect broadcast, and only in pedometer mode. On band disconnect, a
	 * running sensor service keeps the connected icon, and only when neither is available does a
	 * session get the reconnect prompt.
	 */
	private class BandConnectReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (BaseApplication.isPedometerSport()) {
				if (intent.getExtras().getBoolean("isConnect")) {
					if (focusedView == CheckView.IMG_BT_CONNECT) {
						btConnectImage
								.setImageResource(R.drawable.tag_bt_connect_check);
					} else {
						btConnectImage
								.setImageResource(R.drawable.tag_bt_connect_no_check);
					}
				} else {
					if (deviceManager.isSensorServiceRunning()) {
						if (focusedView == CheckView.IMG_BT_CONNECT) {
							btConnectImage
									.setImageResource(R.drawable.tag_bt_connect_check);
						} else {
							btConnectImage
									.setImageResource(R.drawable.tag_bt_connect_no_check);
						}
					} else {
						if (focusedView == CheckView.IMG_BT_CONNECT) {
							btConnectImage
									.setImageResource(R.drawable.tag_bt_no_connect_check);
						} else {
							btConnectImage
									.setImageResource(R.drawable.tag_bt_no_connect_no_check);
						}

						if (isExercising) {
							showNoticeDialog(false, "蓝牙设备已断开，前往连接？",
									"火速前往", "下次再说");
						}
					}
				}
			}
		}
	}

	/**
	 * unregisterReceiver throws if the receiver was never registered, so this relies on initViews
	 * having run.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(bandConnectReceiver);
		activity.unregisterReceiver(sensorConnectReceiver);
	}

	/**
	 * One-second tick that rolls the counters and formats them as HH:MM:SS. For example, 00:59:59
	 * becomes seconds 60, then minutes 60 with seconds 0, then hours 1 with minutes 0, and shows
	 * "01:00:00".
	 */
	private class ElapsedTicker implements Runnable {

		@Override
		public void run() {
			seconds = seconds + 1;
            StringBuilder time = new StringBuilder();
			if (seconds > 59) {
				minutes++;
				seconds = 0;
			}
			if (minutes > 59) {
				hours++;
				minutes = 0;
			}
			if (hours < 10) {
				time.append("0").append(hours).append(":");
			} else {
				time.append(hours).append(":");
			}

			if (minutes < 10) {
				time.append("0").append(minutes).append(":");
			} else {
				time.append(minutes).append(":");
			}

			if (seconds < 10) {
				time.append("0").append(seconds);
			} else {
				time.append(seconds);
			}
			timeCountText.setText(time.toString());
			// Reschedules itself. Pausing and finishing stop the chain with removeCallbacks, and
			// the handlers restart it on reset.
			getHandler().postDelayed(this, 1000);
		}
	}

	/**
	 * 处理手环数据
	 */
	private static class BandHandler extends Handler {

		/**
		 * Holds the fragment weakly so queued replies from the band service don't keep a destroyed
		 * fragment alive. Every message returns early once it has been collected.
		 */
		private WeakReference<WatchFragment> fragmentRef;
        /**
         * Band values captured at the last reset: band calories and the prior fragment calories,
         * which later readings are measured against. lastDistance holds the previous distance
         * reading, used for speed.
         */
        private int startCalories;
        private int lastDistance;
        private int baseCalories;

		private BandHandler(WatchFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			WatchFragment fragment = fragmentRef.get();
			if (fragment == null) {
				return;
			}
			switch (msg.what) {
			// Message 11 carries a BandStepInfo under the key "stepInfo". The mileage field shows
			// its step count, not a distance.
			case 11:
				
				BandStepInfo info = (BandStepInfo) msg.getData()
						.getSerializable("stepInfo");
				if (info != null) {
					int curCalories = (int) info.getCalories();
					int curDistance = info.getDistance();
					Log.i("Watch", "The distance is " + curDistance);
                    // While paused, only lastDistance follows the band, so the first speed after
                    // resuming covers just one interval.
                    if (fragment.isPaused) {
                        lastDistance = curDistance;
                        break;
                    }
					
					// The first reading after start or finish only records baselines and restarts
					// the ticker. Nothing is displayed for it, so the clock starts when data first
					// arrives, not on the click.
					if (fragment.resetPending) {
                        fragment.resetPending = false;
						baseCalories = (int) fragment.calories;
						startCalories = curCalories;
						lastDistance = curDistance;
						fragment.getHandler().removeCallbacks(fragment.elapsedTicker);
						fragment.getHandler().post(fragment.elapsedTicker);
						break;
					}
					
					fragment.mileageText.setText(String.valueOf(info.getSteps()));

                    // Calories are relative to the band's reading at reset. For example, base 0,
                    // band 120 at reset and band 135 now show 15.0.
                    fragment.calories = baseCalories + curCalories - startCalories;
					String calorie = new BigDecimal(fragment.calories)
							.setScale(1, BigDecimal.ROUND_HALF_UP).toString();
					fragment.consumeText.setText(calorie);
					
					// Speed is 3.6 times the distance gained since the previous message. A gain of
					// 5 gives 18.0, which raises maxSpeed if it is higher.
					float trueSpeed = 3.6f * (curDistance - lastDistance);
					if (trueSpeed > fragment.maxSpeed) {
						fragment.maxSpeed = trueSpeed;
					}
					lastDistance = curDistance;
				}
				break;
			// Message 17 shows arg1 in the heart rate field, and only during a session.
			case 17:
				if (fragment.isExercising) {
					fragment.heartRateText.setText(String.valueOf(msg.arg1));
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 处理传感器数据
	 */
	private static class SensorHandler extends Handler {

		/**
		 * Turns sensor readings into distance, smoothed speed and calories. Message 3 carries a
		 * running pulse counter in arg1, and message 4 carries a per-message amount in arg1.
		 */
		private WeakReference<WatchFragment> fragmentRef;
		// 上一次脉冲
		private int startCount, lastCount;
		/**
		 * The last two raw speeds and the last shown average, which feed the three-point moving
		 * average and the start of the speed animation.
		 */
		private float olderSpeed, lastSpeed, smoothedSpeed;
		// 重置前累计的里程
		private float baseDistance;
		
		private SensorHandler(WatchFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {

			WatchFragment fragment = fragmentRef.get();
			if (fragment == null) {
				return;
			}
			BigDecimal preciseDistance, preciseCalories;
			float trueSpeed;
			switch (msg.what) {
			// Pulse counter path. The distance since reset comes from the pulses beyond
			// startCount, and the speed from the pulses beyond lastCount.
			case 3: {
				int cur = msg.arg1;
				if (fragment.isPaused) {
					lastCount = cur;
					break;
				}
				// Consumes the shared reset flag. Calories restart at 0, but distance keeps its
				// total through baseDistance, and both counters are pinned to the current reading.
				if (fragment.resetPending) {
					fragment.resetPending = false;
					// 重置
					fragment.calories = 0.f;
					olderSpeed = lastSpeed = smoothedSpeed = 0.f;
					baseDistance = fragment.distance;
					startCount = lastCount = cur;

					fragment.getHandler().removeCallbacks(
							fragment.elapsedTicker);
					fragment.getHandler().post(fragment.elapsedTicker);
					break;
				}

				// A counter lower than the last one is treated like a reset: the device restarted
				// counting, so the baselines move to the new value instead of producing a negative
				// distance.
				if (cur < lastCount) {
					fragment.resetPending = false;
					// 重置
					fragment.calories = 0.f;
					olderSpeed = lastSpeed = smoothedSpeed = 0.f;
					baseDistance = fragment.distance;
					startCount = lastCount = cur;
					fragment.getHandler().removeCallbacks(
							fragment.elapsedTicker);
					fragment.getHandler().post(fragment.elapsedTicker);
					break;
				}

				// The displayed value is the distance divided by 1000 and rounded to two decimals.
				// For example, baseDistance 0 with 2000 pulses beyond startCount and currentMet 1
				// gives 1450, shown as 1.45.
				preciseDistance = new BigDecimal(baseDistance / 1000f + (cur - startCount)
						* BaseApplication.currentMet / 1000f * .725)
						.setScale(2, BigDecimal.ROUND_HALF_UP);
				fragment.distance = baseDistance + (cur - startCount)
						* BaseApplication.currentMet * .725f;
				fragment.mileageText.setText(String.valueOf(preciseDistance));

				// 本次间隔内的米数
				float meters = (cur - lastCount)
						* BaseApplication.currentMet * .97f;
				// 3.6 times the meters in this interval. For example, 5 meters gives 18.0 before
				// smoothing.
				trueSpeed = 3.6f * meters;
				Log.i("WatchFragment", "The trueSpeed is " + trueSpeed
						+ "km/h");

				// 取平均值
				float averageSpeed = (olderSpeed + lastSpeed + trueSpeed) / 3f;
				// Shows the mean of the last three raw speeds, animated from the previous mean.
				// For example, raw speeds 0, 0 and 18 give 6.0. The history then shifts by one.
				fragment.updateSpeedText(smoothedSpeed, averageSpeed);
				olderSpeed = lastSpeed;
				lastSpeed = trueSpeed;
				smoothedSpeed = averageSpeed;

				// The calorie increment scales with interval meters and user weight. A null sport
				// type is treated like the default type, with multiplier 1.
				if (BaseApplication.getCurrentSportType() == null) {
					fragment.calories += meters
                            * fragment.userWeight * 1.96f / 4200f * SLEEP_RATE;
				} else {
					if (BaseApplication.getCurrentSportType() == SensorSportType.ROWING_MACHINE) {
						fragment.calories += meters
                                * fragment.userWeight * 1.96f / 4200f
								* SLEEP_RATE * 2.7;
					} else if (BaseApplication.getCurrentSportType() == SensorSportType.ABDOMINAL_WHEEL) {
						fragment.calories += meters
                                * fragment.userWeight * 1.96f / 4200f
								* SLEEP_RATE * 10;
					} else {
						fragment.calories += meters
                                * fragment.userWeight * 1.96f / 4200f * SLEEP_RATE;
					}
				}
				preciseCalories = new BigDecimal(fragment.calories)
						.setScale(1, BigDecimal.ROUND_HALF_UP);
				fragment.consumeText.setText(String.valueOf(preciseCalories));
				if (trueSpeed > fragment.maxSpeed) {
					fragment.maxSpeed = trueSpeed;
				}
				lastCount = cur;
			}
				break;

			// Per-message amount path. arg1 divided by 1000 is added to the running distance, and
			// readings arriving while paused are simply dropped.
			case 4: {
				int cur = msg.arg1;
				if (fragment.isPaused) {
					break;
				}

				// Here the reset moves the total into baseDistance and zeroes distance. The next
				// reading adds them back together, so the total survives the reset.
				if (fragment.resetPending) {
					fragment.resetPending = false;
					// 重置
					fragment.calories = 0.f;
					olderSpeed = lastSpeed = smoothedSpeed = 0.f;
					baseDistance = fragment.distance;
					fragment.distance = 0.f;
					fragment.getHandler().removeCallbacks(
							fragment.elapsedTicker);
					fragment.getHandler().post(fragment.elapsedTicker);
					break;
				}

				// baseDistance is folded in once and then cleared, so it only ever adds the total
				// saved at reset.
				fragment.distance = baseDistance + fragment.distance + cur
						/ 1000f;
				baseDistance = 0.f;
				preciseDistance = new BigDecimal(baseDistance / 1000f +
						fragment.distance / 1000f)
						.setScale(2, BigDecimal.ROUND_HALF_UP);
				fragment.mileageText.setText(String.valueOf(preciseDistance));
				// Speed is 3.6 × arg1/1000. For example, arg1 5000 gives 18.0.
				trueSpeed = 3.6f * (cur / 1000f);
				Log.i("Watch", "The trueSpeed is " + trueSpeed
						+ "km/h");

				// 取平均值
				float averageSpeed = (olderSpeed + lastSpeed + trueSpeed) / 3f;
				fragment.updateSpeedText(smoothedSpeed, averageSpeed);
				olderSpeed = lastSpeed;
				lastSpeed = trueSpeed;
				smoothedSpeed = averageSpeed;

				// Same weight-based increment and sport-type multipliers as the pulse path,
				// applied to arg1/1000.
				if (BaseApplication.getCurrentSportType() == null) {
					fragment.calories += (cur / 1000f)
                            * fragment.userWeight * 1.96f / 4200f * SLEEP_RATE;
				} else {
					if (BaseApplication.getCurrentSportType() == SensorSportType.ROWING_MACHINE) {
						fragment.calories += (cur / 1000f)
                                * fragment.userWeight
								* 1.96f / 4200f * SLEEP_RATE * 2.7;
					} else if (BaseApplication.getCurrentSportType() == SensorSportType.ABDOMINAL_WHEEL) {
						fragment.calories += (cur / 1000f)
                                * fragment.userWeight
								* 1.96f / 4200f * SLEEP_RATE * 10;
					} else {
						fragment.calories += (cur / 1000f)
                                * fragment.userWeight
								* 1.96f / 4200f * SLEEP_RATE;
					}
				}
				preciseCalories = new BigDecimal(fragment.calories)
						.setScale(1, BigDecimal.ROUND_HALF_UP);
				fragment.consumeText.setText(String.valueOf(preciseCalories));
				if (trueSpeed > fragment.maxSpeed) {
					fragment.maxSpeed = trueSpeed;
				}
			}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * s is the previously shown average and e the new one. When both are 0, neither branch runs
	 * and the text is left as it is.
	 */
	private void updateSpeedText(final float s, final float e) {
		// A repeated nonzero value gets a random 0.0 to 0.9 added after rounding, so the display
		// keeps moving. For example, 6.04 becomes 6.0 plus 0.3, shown as 6.3.
		if (s == e && e != 0) {
			Random random = new Random();
			float temp = new BigDecimal(e).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
			final String tempValue =
                    new BigDecimal(temp + random.nextInt(10) / 10.f)
					.setScale(1, BigDecimal.ROUND_HALF_UP).toString();
            speedText.setText(tempValue);
		} else if (s != e || e != 0) {
			// Otherwise the change is animated in four steps 250 ms apart on a background thread,
			// with each text change posted through the fragment handler. For example, s=6 and e=10
			// give step -1 and show 7.0, 8.0, 9.0 and 10.0.
			final float step = (s - e) / 4f;

			new Thread() {

				@Override
				public void run() {
					for (int i = 1; i <= 4; i++) {
						final String value =
                                new BigDecimal(s - step * i).setScale(1, BigDecimal.ROUND_HALF_UP)
								.toString();
						getHandler().post(new Runnable() {
							
							@Override
							public void run() {
								speedText.setText(value);
							}
						});

						// No sleep after the last value, so the thread ends as soon as the final
						// text is posted.
						if (i == 4) {
							break;
						}

						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}.start();

		}
	}

	/**
	 * 显示带确认和取消按钮的提示对话框
	 * @param isExit 确认时是否结束运动，否则前往设备选择
	 * @param text 提示内容
	 * @param confirmLabel 确认按钮文字
	 * @param cancelLabel 取消按钮文字
	 */
	private void showNoticeDialog(final boolean isExit, String text,
			String confirmLabel, String cancelLabel) {
		// One Dialog is reused for every notice. Any open one is dismissed before a new layout is
		// inflated.
		if (noticeDialog != null) {
			noticeDialog.dismiss();
		}
		View dialogView = getLayoutInflater(null).inflate(R.layout.dialog_notify,
				new LinearLayout(activity));

		final TextView textView = (TextView) dialogView.findViewById(R.id.tv_text);
		final TextView confirmText = (TextView) dialogView.findViewById(R.id.tv_confirm);
		final TextView cancelText = (TextView) dialogView.findViewById(R.id.tv_cancel);
		final RelativeLayout confirmLayout = (RelativeLayout) dialogView.findViewById(R.id.ly_confirm);
		final RelativeLayout cancelLayout = (RelativeLayout) dialogView.findViewById(R.id.ly_cancel);

		textView.setText(text);
		confirmText.setText(confirmLabel);
		cancelText.setText(cancelLabel);

		// Both buttons close the dialog, and only confirm acts. It either ends the session through
		// finishExercise or opens DeviceChooseFragment, depending on isExit.
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (noticeDialog != null) {
					noticeDialog.dismiss();
				}
				switch (v.getId()) {
				case R.id.ly_confirm:
					if (isExit) {
						finishExercise();
					} else {
						activity.startFragment(DeviceChooseFragment.class);
					}
					break;
				}
			}
		};

		cancelLayout.setOnClickListener(listener);
		confirmLayout.setOnClickListener(listener);

		// Links confirm and cancel for left and right D-pad moves. The focus listener below marks
		// the focused button by its background color.
		confirmLayout.setNextFocusRightId(R.id.ly_cancel);
		cancelLayout.setNextFocusLeftId(R.id.ly_confirm);
		
		View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					switch (v.getId()) {
					case R.id.ly_confirm:

						confirmLayout.setBackgroundColor(getColor(R.color.theme_transparent_color));
						break;
					case R.id.ly_cancel:

						cancelLayout.setBackgroundColor(getColor(R.color.theme_transparent_color));
						break;
					default:
						break;
					}
				} else {
					switch (v.getId()) {
					case R.id.ly_confirm:
						confirmLayout.setBackground(null);
						break;
					case R.id.ly_cancel:
						cancelLayout.setBackground(null);
						break;
					default:
						break;
					}
				}
			}
		};
		confirmLayout.setOnFocusChangeListener(focusChangeListener);
		cancelLayout.setOnFocusChangeListener(focusChangeListener);
		
		
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Window flags and size are set only when the dialog is first made: centered, fullscreen,
		// 40% of screen width and 30% of height. For example, 1920×1080 gives 768×324. Later calls
		// only swap the content view.
		if (noticeDialog == null) {
			noticeDialog = new Dialog(activity, R.style.DialogStyle);
			noticeDialog.setContentView(dialogView);
			if (noticeDialog.getWindow() == null) {
				Log.w("WatchFragment", "Dialog getWindow() return null!");
			} else {
				//设置全屏
				noticeDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				WindowManager.LayoutParams lp = noticeDialog.getWindow()
						.getAttributes();
				lp.gravity = Gravity.CENTER;
				lp.width = displayMetrics.widthPixels * 4 / 10;
				lp.height = displayMetrics.heightPixels * 3 / 10;
				noticeDialog.onWindowAttributesChanged(lp);
			}
		} else {
			noticeDialog.dismiss();
			noticeDialog.setContentView(dialogView);
		}
		noticeDialog.show();
	}

	/**
	 * 完成健身
	 */
	private void finishExercise() {

		// Ending a session restores the start button and focus first, and sets resetPending so the
		// next start re-baselines the handlers.
		startLayout.setVisibility(View.VISIBLE);
		pauseStopLayout.setVisibility(View.GONE);
		
		startImage.requestFocus();
		focusedView = CheckView.IMG_START;
		
		resetPending = true;
		
		isExercising = false;

		// 通知传感器服务
		if (deviceManager.getSensorMessenger() != null) {
			// Message 8 goes to the sensor service only when its messenger exists. A
			// RemoteException is logged and ignored.
			try {
				Message message = Message.obtain();
				message.what = 8;
				deviceManager.getSensorMessenger().send(message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		// 通知手环服务
		if (deviceManager.getConnectedBandMessenger() != null) {
			// The band gets 8, 18 and then -2 with the reply messenger. isStartSent is cleared
			// only when all three sends succeed, so the next start sends -1 again.
			try {
				Message message = Message.obtain();
				message.what = 8;
				deviceManager.getConnectedBandMessenger().send(message);

				message = Message.obtain();
				message.what = 18;
				deviceManager.getConnectedBandMessenger().send(message);

				message = Message.obtain();
				message.what = -2;
				message.replyTo = replyMessenger;
				deviceManager.getConnectedBandMessenger().send(message);
				isStartSent = false;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		mileageText.setText(getString(R.string.zero_mileage));
		timeCountText.setText(getString(R.string.zero_time));
		heartRateText.setText(String.valueOf(0));
		speedText.setText(String.valueOf(0));
		consumeText.setText(String.valueOf(0));

		isPaused = false;
		
		// The ticker is stopped before the elapsed time is read, so no tick can change it in
		// between.
		getHandler().removeCallbacks(elapsedTicker);

		// When no time has elapsed, the method returns here, before the counters are cleared and
		// before any record is saved or sent.
		int allTime = hours * 3600 + minutes * 60 + seconds;
		if (allTime == 0) {
			return;
		}
		hours = 0;
		minutes = 0;
		seconds = 0;

		// Average speed is distance per second times 3.6, and mileage is distance/1000, both with
		// one decimal. For example, 1500 over 300 seconds gives "18.0" and "1.5".
		String speed = new BigDecimal(distance / allTime * 3.6
		).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
		String mileage = new BigDecimal(distance / 1000f).setScale(1,
                BigDecimal.ROUND_HALF_UP).toString();
		String topSpeed = new BigDecimal(maxSpeed)
				.setScale(1, BigDecimal.ROUND_HALF_UP).toString();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		String date = sdf.format(new Date(System.currentTimeMillis()));
		String encodeDate = "";
		try {
			encodeDate = URLEncoder.encode(date, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String sportType;

		// Pedometer mode always records type "6". Other modes map each known sensor sport type to
		// its own code, and any other type to "5".
		if (BaseApplication.isPedometerSport()) {
			sportType = "6";
		} else {
			switch (BaseApplication.getCurrentSportType()) {
			case EXERCISE_BIKE:
				sportType = "3";
				break;
			case DYNAMIC_BIKE:
				sportType = "1";
				break;
			case ROWING_MACHINE:
				sportType = "2";
				break;
			case ELLIPSE_BIKE:
				sportType = "4";
				break;
			default:
				sportType = "5";
				break;
			}
		}

		// Local record. Time is stored in milliseconds, for example 300 seconds as 300000, and
		// calories are truncated to an int.
		final SportRecordItem config = new SportRecordItem();
		//持续时间
		config.setTime(allTime * 1000);
		//结束时间
		config.setDate(date);
		//平均速度
		config.setAveSpeed(speed);
		//卡路里
		config.setConsume(String.valueOf((int)(calories)));
		//里程
		config.setMileage(mileage);
		//最大速度
		config.setMaxSpeed(topSpeed);
		//用户id
		config.setUserId(app.getCurrentUserId());
		config.setType("static");
		config.setVrId("");
		//设备名称
		config.setDeviceName(preferences.getString("BTDeviceName", "error"));
		//设备Mac地址
		config.setDeviceAddress(preferences.getString("BTDeviceAddress", "error"));
		config.setLatitude("");
		//运动类型
		config.setSportType(sportType);
		
		// Values for request 46 in the order the request expects. Unlike the local record, the
		// date here is URL-encoded with UTF-8.
		final List<Object> values = new ArrayList<>(14);
		values.add(allTime * 1000);
		values.add(speed);
		values.add((int)(calories));
		values.add(mileage);
		values.add(topSpeed);
		values.add(app.getCurrentUserId());
		values.add("static");
		values.add("");
		values.add(encodeDate);
		values.add(preferences.getString("BTDeviceName", "error"));
		values.add(preferences.getString("BTDeviceAddress", "error"));
		values.add("3");
		values.add(",");
		values.add(sportType);
		
		
		// Saving and the network check run off the calling thread. The request is sent only when
		// the network is available, and the local record is written either way.
		new Thread() {

			@Override
			public void run() {
        		// 保存到数据库
				SQLiteManager sqLiteManager = new SQLiteManager(activity);
				sqLiteManager.open();
				sqLiteManager.insertSportRecord(config);
				sqLiteManager.close();

				if (NetworkUtil.isNetworkAvailable(activity)) {
					// 请求服务器
					postRequest2(46, values);
				}
					
			}
		}.start();
		
		// Cleared only after the record is built from them. The worker thread only uses the
		// already built config and values.
		distance = 0.f;
		calories = 0.f;
	}

	@Override
	protected void initViews() {
		// Binds views and listeners, creates the reply messengers, sizes buttons to the screen,
		// sets the initial connection icon and registers both receivers.
		setTitleBarHidden(true);

		focusedView = CheckView.TV_WATCH;
		nicknameText = findView(R.id.tv_nickname);
		realText = findView(R.id.tv_real);
		watchText = findView(R.id.tv_watch);
		
		myBackground = findView(R.id.img_my_bg);
		realBackground = findView(R.id.img_real_bg);
		fictitiousBackground = findView(R.id.img_fictitious_bg);
		watchBackground = findView(R.id.img_watch_bg);
		rankingBackground = findView(R.id.img_ranking_bg);
		
		btConnectImage = findView(R.id.img_bt_connect);
		downloadImage = findView(R.id.img_download);
		headImage = findView(R.id.img_head);

		navigationLayout = findView(R.id.ly_navigation);

		mileageText = findView(R.id.tv_mileage);
		timeCountText = findView(R.id.tv_time_count);
		heartRateText = findView(R.id.tv_heart_rate);
		speedText = findView(R.id.tv_speed);
		consumeText = findView(R.id.tv_consume);
		pauseText = findView(R.id.tv_pause);

		startImage = findView(R.id.img_start);
		pauseImage = findView(R.id.img_pause);
		stopImage = findView(R.id.img_stop);
		
		startLayout = findView(R.id.ly_start);
		pauseStopLayout = findView(R.id.ly_pause_stop);

		btConnectImage.setOnClickListener(this);
		downloadImage.setOnClickListener(this);

		startImage.setOnClickListener(this);
		pauseImage.setOnClickListener(this);
		stopImage.setOnClickListener(this);
		
		
		// Removed on its first call in onGlobalLayout, so sizing from the measured text runs once.
		realText.getViewTreeObserver().addOnGlobalLayoutListener(this);

		watchText.setOnFocusChangeListener(this);
		btConnectImage.setOnFocusChangeListener(this);
		downloadImage.setOnFocusChangeListener(this);
		startImage.setOnFocusChangeListener(this);
		pauseImage.setOnFocusChangeListener(this);
		stopImage.setOnFocusChangeListener(this);
		
		
		// These messengers are passed as replyTo in service messages, so the services' replies
		// reach BandHandler and SensorHandler.
		replyMessenger = new Messenger(new BandHandler(WatchFragment.this));
		sensorMessenger = new Messenger(new SensorHandler(WatchFragment.this));

		preferences = getPrefs();
		// Weight is read once here, with 45 when unset. A weight cached later by onMessageSuccess
		// only takes effect on the next initViews.
		userWeight = preferences.getInt("weight", 45);

		elapsedTicker = new ElapsedTicker();
		app = (BaseApplication) getApp();
		deviceManager = BindServiceHelper.getInstance();

		
		// 按钮大小
		DisplayMetrics dm = WatchFragment.this.getResources()
				.getDisplayMetrics();
		float screenHeight = dm.heightPixels;
		// Start, pause and stop share one layout params object sized to 22% of screen height. For
		// example, 1080 gives 237. The avatar is 3.5% of screen width, 67 at 1920, and the
		// personal icon 2.8%, 53 at 1920.
		int size = (int) (0.22f * screenHeight);
		ViewGroup.LayoutParams params = startImage.getLayoutParams();
		params.width = size;
		params.height = size;
		
		startImage.setLayoutParams(params);
		pauseImage.setLayoutParams(params);
		stopImage.setLayoutParams(params);
		
		int screenWidth = dm.widthPixels;
    	int imageSize = screenWidth * 35 / 1000;
    	ViewGroup.LayoutParams headParams = headImage.getLayoutParams();
		headParams.width = imageSize;
		headParams.height = imageSize;
		headImage.setLayoutParams(headParams);
		
		
		ImageView personalImage = findView(R.id.img_personal);
		imageSize = screenWidth * 28 / 1000;
		ViewGroup.LayoutParams personalParams = personalImage.getLayoutParams();
		personalParams.width = imageSize;
		personalParams.height = imageSize;
		personalImage.setLayoutParams(personalParams);

		// 判断是否连接到传感器设备
		if (deviceManager.isSensorServiceRunning()) {
			// The initial icon is never the checked one, because focus starts on the watch tab. A
			// running sensor service, or a running band in pedometer mode, counts as connected.
			btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
		// 如果是计步应用，判断是否连接着手环
		} else if (BaseApplication.isPedometerSport()
				&& deviceManager.isAnyBandServiceRunning()) {
			btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
		} else {
			btConnectImage
					.setImageResource(R.drawable.tag_bt_no_connect_no_check);
		}

		bandConnectReceiver = new BandConnectReceiver();
		IntentFilter bandIntentFilter = new IntentFilter();
		bandIntentFilter.addAction("com.quasanor.VRSportTV.action.BandConnect");
		activity.registerReceiver(bandConnectReceiver, bandIntentFilter);
		
		sensorConnectReceiver = new SensorConnectReceiver();
		IntentFilter sensorIntentFilter = new IntentFilter();
		sensorIntentFilter.addAction("com.quasanor.VRSportTV.action.SensorConnect");
		activity.registerReceiver(sensorConnectReceiver, sensorIntentFilter);
	}

	@Override
	public void onMessageError(Message msg) {
		// A failed upload (46) only closes any open notice. The record stays in the database.
		switch (msg.what) {
		case 46:
			if (noticeDialog != null) {
				noticeDialog.dismiss();
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for back and the four D-pad keys even when a move does nothing, and false
		// for all other keys.
		boolean handle = true;
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			// During a session, back asks before ending it, and confirming runs finishExercise.
			// Otherwise it goes to LoginFragment.
			if (isExercising) {
				showNoticeDialog(true, "尚未结束运动，退出骑行？",
						"退出骑行", "继续骑行");
			} else {
				activity.startFragment(LoginFragment.class);
			}

			break;

		// Up from the watch tab lands on pause during a session and on start otherwise, matching
		// whichever button layout is visible.
		case KeyEvent.KEYCODE_DPAD_UP:
			switch (focusedView) {
			case TV_WATCH:
				if (isExercising) {
					pauseImage.requestFocus();
					focusedView = CheckView.IMG_PAUSE;
				} else {
					startImage.requestFocus();
					focusedView = CheckView.IMG_START;
				}
				break;

			case IMG_DOWNLOAD:
			case IMG_BT_CONNECT:
				break;
				
			case IMG_START:
			case IMG_PAUSE:
			case IMG_STOP:
				btConnectImage.requestFocus();
				focusedView = CheckView.IMG_BT_CONNECT;
				break;
			}

			break;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			switch (focusedView) {
			case TV_WATCH:
				break;

			case IMG_BT_CONNECT:
			case IMG_DOWNLOAD:
				if (isExercising) {
					pauseImage.requestFocus();
					focusedView = CheckView.IMG_PAUSE;
				} else {
					startImage.requestFocus();
					focusedView = CheckView.IMG_START;
				}
				break;
				
			case IMG_START:
			case IMG_PAUSE:
			case IMG_STOP:
				watchText.requestFocus();
				focusedView = CheckView.TV_WATCH;
				break;
			}

			break;

		// From the watch tab, right and left leave the screen for the ranking and scene pages.
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			switch (focusedView) {
			case TV_WATCH:
				activity.startFragment(RankingFragment.class);
				break;

			case IMG_BT_CONNECT:
				downloadImage.requestFocus();
				focusedView = CheckView.IMG_DOWNLOAD;
				break;
			case IMG_PAUSE:
				stopImage.requestFocus();
				focusedView = CheckView.IMG_STOP;
				break;
			default:
				break;
			}
			break;

		case KeyEvent.KEYCODE_DPAD_LEFT:
			switch (focusedView) {
			case TV_WATCH:
				// The static page selector is set before starting SceneFragment so it opens on the
				// FICTITIOUS page.
				SceneFragment.currentPage = SceneFragment.CurrentPage.FICTITIOUS;
				activity.startFragment(SceneFragment.class);
				break;
			case IMG_DOWNLOAD:
				btConnectImage.requestFocus();
				focusedView = CheckView.IMG_BT_CONNECT;
				break;
			case IMG_STOP:
				pauseImage.requestFocus();
				focusedView = CheckView.IMG_PAUSE;
				break;

			default:
				break;
			}
			break;

		default:
			handle = false;
			break;
		}
		return handle;
	}

	@Override
	public void loadData() {

		// Restores focus for the top controls only. The start, pause and stop positions are left
		// for the focus set when the session started or finished.
		switch (focusedView) {
		case TV_WATCH:
			watchText.requestFocus();
			break;
		case IMG_DOWNLOAD:
			downloadImage.requestFocus();
			break;
		case IMG_BT_CONNECT:
			btConnectImage.requestFocus();
			break;
		case IMG_PAUSE:
			break;
		case IMG_START:
			break;
		case IMG_STOP:
			break;
		}

		String nickname = preferences.getString("nickname", "");
		String headUrl = preferences.getString("headUrl", "");

		// Cached nickname and head URL are used only when both are non-empty. Otherwise request 10
		// with the user id fetches the profile, but only when the network is available.
		if (!nickname.equals("") && !headUrl.equals("")) {
			nicknameText.setText(nickname);
			loadImage(headUrl, headImage);
		} else {
			if (NetworkUtil.isNetworkAvailable(activity)) {
				List<Object> values = new ArrayList<>(1);
				// 用户id
				values.add(app.getCurrentUserId());
				// 请求服务器
				getRequestSimple(10, values);
			}
		}
	}

	@Override
	public void onMessageSuccess(Message msg) {
		// Handles request 10 (profile) and request 46 (record upload).
		switch (msg.what) {

		case 10:
			BaseResponse baseResponse = (BaseResponse) msg.obj;
			if (baseResponse != null) {
				UserInfo message = (UserInfo) baseResponse
						.getMessage();
				String imageUrl = "http://www.sportapp.example/vrbicycle"
						+ message.getUserLogo();
				// Caches the whole profile in preferences so the next loadData can skip the
				// request. countGrowth is the current growth plus the experience still needed for
				// the next level.
				SharedPreferences.Editor editor = preferences.edit();
			    editor.putString("nickname", message.getUserNickName());
			    editor.putString("phone", message.getUserPhone());
			    editor.putString("headUrl", imageUrl);
			    editor.putString("headUrlShort", message.getUserLogo());
			    editor.putString("sex", message.getUserSex());
			    editor.putString("age", message.getUserAge());
			    editor.putString("signature", message.getUserSignature());
			    editor.putInt("height", message.getUserHeight());
			    editor.putInt("weight", message.getUserWeight());
			    //等级Id
			    editor.putInt("levelId", message.getLevelId());
			    //当前成长值
			    editor.putInt("currentGrowth", message.getUserGrowthValue());
			    //总共需要成长值
			    editor.putInt("countGrowth", message.getUserGrowthValue() + message.getNextLevelExp());
			    editor.apply();
			    loadImage(imageUrl, headImage);
				nicknameText.setText(message.getUserNickName());
			}
			break;

		case 46:
			if (noticeDialog != null) {
				noticeDialog.dismiss();
			}

			// Without a response or growth data, the local record is kept. Otherwise the record
			// with the returned end date is deleted on a background thread.
			final BaseResponse result = (BaseResponse) msg.obj;
			if (result == null || result.getGrowth() == null) {
				break;
			}
			
			new Thread() {
				
				@Override
				public void run() {
					SQLiteManager sqLiteManager = new SQLiteManager(activity);
					sqLiteManager.open();
					sqLiteManager.deleteSportRecord(((SportRecord) result
							.getMessage()).getEndDateFormat());
					sqLiteManager.close();
				}
			}.start();

			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_watch;
	}

	@Override
	protected int getBackgroundRes() {
		return R.color.sport_bg;
	}

	@Override
	public void onClick(View v) {
		// Start needs a running sensor service, or, in pedometer mode, either the sensor or a
		// band. Otherwise the pairing prompt is shown.
		switch (v.getId()) {
		case R.id.img_start:
			// 根据不同项目判断已配对的设备
			if (BaseApplication.isPedometerSport()) {
				// 若无应用测速服务或运动手环连接，处于未匹配状态
				if (!deviceManager.isSensorServiceRunning()
						&& !deviceManager.isAnyBandServiceRunning()) {
					showNoticeDialog(false, "未对设备进行配对，前往设置？",
							"火速前往", "下次再说");
					break;
				}
			} else {
				if (!deviceManager.isSensorServiceRunning()) {
					showNoticeDialog(false, "未对设备进行配对，前往设置？",
							"火速前往", "下次再说");
					break;
				}
			}

			// 已连接传感器设备
			if (deviceManager.isSensorServiceRunning()) {
				// Sensor path. Message 7 goes with the sensor reply messenger, and a running band
				// also gets -1 once per session and 17 for heart rate. Without a band, heart rate
				// shows "--".
				try {
					// Set before any reply can arrive, so the first data message re-baselines and
					// starts the clock.
					resetPending = true;
					isExercising = true;
					Message replyToMessage = Message.obtain();
					replyToMessage.what = 7;
					replyToMessage.replyTo = sensorMessenger;
					deviceManager.getSensorMessenger().send(replyToMessage);

					if (deviceManager.isAnyBandServiceRunning()) {
						// isStartSent keeps -1 from being sent again on a restart until
						// finishExercise clears it.
						if (!isStartSent) {
							Message message = Message.obtain();
							message.what = -1;
							message.replyTo = replyMessenger;
							deviceManager.getConnectedBandMessenger()
									.send(message);
							isStartSent = true;
						}

						Message heartRateMessage = Message.obtain();
						heartRateMessage.what = 17;
						heartRateMessage.replyTo = replyMessenger;// 获取心率
						deviceManager.getConnectedBandMessenger().send(heartRateMessage);
					} else {
						heartRateText.setText("--");
					}



					pauseStopLayout.setVisibility(View.VISIBLE);
					pauseText.setText("暂停");
					pauseImage.setImageResource(R.drawable.watch_btn_pause_no_check);
					
					stopImage.requestFocus();
					focusedView = CheckView.IMG_STOP;
					startLayout.setVisibility(View.GONE);
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// 未连接传感器设备
			} else {
				try {

					// Band-only path, reached only in pedometer mode with a running band. It sends
					// -1 once, then 17 and 7.
					resetPending = true;
					isExercising = true;
					// 在计步模式下
					if (!isStartSent) {
						Message message = Message.obtain();
						message.what = -1;
						message.replyTo = replyMessenger;
						deviceManager.getConnectedBandMessenger().send(message);
						isStartSent = true;
					}

					Message heartRateMessage = Message.obtain();
					heartRateMessage.what = 17;
					deviceManager.getConnectedBandMessenger().send(heartRateMessage);

					Message stepsMessage = Message.obtain();
					stepsMessage.what = 7;
					deviceManager.getConnectedBandMessenger().send(stepsMessage);

					pauseStopLayout.setVisibility(View.VISIBLE);
					pauseText.setText("暂停");
					pauseImage.setImageResource(R.drawable.watch_btn_pause_no_check);
					stopImage.requestFocus();
					focusedView = CheckView.IMG_STOP;
					startLayout.setVisibility(View.GONE);

				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			break;

		case R.id.img_pause:
			// Pausing stops the clock, and both handlers drop or resync readings while isPaused
			// holds. Resuming posts the ticker at once, which also adds a second right away.
			isPaused = !isPaused;
			if (isPaused) {
				getHandler().removeCallbacks(elapsedTicker);
				pauseText.setText("继续");
				pauseImage.setImageResource(R.drawable.watch_btn_consune_check);
			} else {
				getHandler().post(elapsedTicker);
				pauseText.setText("暂停");
				pauseImage.setImageResource(R.drawable.watch_btn_pause_check);
			}
			break;
		
		case R.id.img_stop:
			finishExercise();
			break;

		case R.id.img_bt_connect:
			// Opening the device chooser needs coarse location. Otherwise it is requested with
			// PERMISSION_REQUEST_CODE, and onRequestPermissionsResult continues.
			if (ContextCompat.checkSelfPermission(activity,
					Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				activity.startFragment(DeviceChooseFragment.class);
			} else {
				// Device choosing needs coarse location. When a rationale should be shown, a log
				// line is written before it is requested again.
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
						Manifest.permission.ACCESS_COARSE_LOCATION)) {
					Log.i("WatchFragment", "This need some explain");
				}
				ActivityCompat.requestPermissions(activity,
						new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
						PERMISSION_REQUEST_CODE);
			}
			break;
			
		case R.id.img_download:
			activity.startFragment(OfflineSceneFragment.class);
			break;
		}
	}

	/**
	 * Ties the permission request in onClick to its result below.
	 */
	private final int PERMISSION_REQUEST_CODE = 200;
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Only the first result is checked, since exactly one permission is requested. A denial
		// leaves the user on this screen.
		if (requestCode == PERMISSION_REQUEST_CODE) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				activity.startFragment(DeviceChooseFragment.class);
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Swaps each control between its checked and unchecked drawable. Pause also picks the
		// continue icon while paused, and the watch tab shows its highlight image.
		switch (v.getId()) {
		case R.id.img_start:
			if (hasFocus) {
				startImage.setImageResource(R.drawable.watch_btn_start_check);
			} else {
				startImage.setImageResource(R.drawable.watch_btn_start_no_check);
			}
			break;

		case R.id.img_pause:
			if (hasFocus) {
				if (isPaused) {
					pauseImage.setImageResource(R.drawable.watch_btn_consune_check);
				} else {
					pauseImage.setImageResource(R.drawable.watch_btn_pause_check);
				}
			} else {
				if (isPaused) {
					pauseImage.setImageResource(R.drawable.watch_btn_consune_no_check);
				} else {
					pauseImage.setImageResource(R.drawable.watch_btn_pause_no_check);
				}
			}
			break;

		case R.id.img_stop:
			if (hasFocus) {
				stopImage.setImageResource(R.drawable.watch_btn_stop_check);
			} else {
				stopImage.setImageResource(R.drawable.watch_btn_stop_no_check);
			}
			break;

		// The connection icon follows the same rule as initViews: in pedometer mode either service
		// counts as connected, otherwise only the sensor service does.
		case R.id.img_bt_connect:
			if (hasFocus) {
				// 计步项目中手环或传感器任一连接即显示已连接
				if (BaseApplication.isPedometerSport()) {
					if (deviceManager.isAnyBandServiceRunning()
							|| deviceManager.isSensorServiceRunning()) {
						btConnectImage
								.setImageResource(R.drawable.tag_bt_connect_check);
					} else {
						btConnectImage
								.setImageResource(R.drawable.tag_bt_no_connect_check);
					}
				} else {
					// 判断是否连接传感器设备
					if (deviceManager.isSensorServiceRunning()) {
						btConnectImage
								.setImageResource(R.drawable.tag_bt_connect_check);
					} else {
						btConnectImage
								.setImageResource(R.drawable.tag_bt_no_connect_check);
					}
				}

			} else {
				// 计步项目中手环或传感器任一连接即显示已连接
				if (BaseApplication.isPedometerSport()) {
					if (deviceManager.isAnyBandServiceRunning()
							|| deviceManager.isSensorServiceRunning()) {
						btConnectImage
								.setImageResource(R.drawable.tag_bt_connect_no_check);
					} else {
						btConnectImage
								.setImageResource(R.drawable.tag_bt_no_connect_no_check);
					}
				} else {
					// 判断是否连接传感器设备
					if (deviceManager.isSensorServiceRunning()) {
						btConnectImage
								.setImageResource(R.drawable.tag_bt_connect_no_check);
					} else {
						btConnectImage
								.setImageResource(R.drawable.tag_bt_no_connect_no_check);
					}
				}

			}
			break;

		case R.id.img_download:
			if (hasFocus) {
				downloadImage.setImageResource(R.drawable.tag_download_check);
			} else {
				downloadImage.setImageResource(R.drawable.tag_download_no_check);
			}
			break;

		case R.id.tv_watch:
			if (hasFocus) {
				watchBackground.setVisibility(View.VISIBLE);
			} else {
				watchBackground.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onGlobalLayout() {
		// Unregistered first, so this sizing runs only once after the first layout pass.
		realText.getViewTreeObserver().removeOnGlobalLayoutListener(this);

		int width = realText.getWidth();
		int height = realText.getHeight();
		// Highlight images are sized from the measured text: width×100/70 and height×100/50, with
		// half the width for the "my" background. For example, 200×40 gives 285×80, and 142 for
		// the "my" background.
		RelativeLayout.LayoutParams myBgParams = new RelativeLayout.LayoutParams(
				width / 2 * 100 / 70, height * 100 / 50);
		RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(
				width * 100 / 70, height * 100 / 50);
		
		myBackground.setLayoutParams(myBgParams);
		realBackground.setLayoutParams(bgParams);
		fictitiousBackground.setLayoutParams(bgParams);
		watchBackground.setLayoutParams(bgParams);
		rankingBackground.setLayoutParams(bgParams);
		
		// Bottom margin is 9% of screen height minus half the text height. For example, 1080 with
		// height 40 gives 97−20 = 77.
		int bottomMargin = this.getResources().getDisplayMetrics().heightPixels * 9 / 100 - height / 2;
		PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) navigationLayout
				.getLayoutParams();
		params.bottomMargin = bottomMargin;
		navigationLayout.setLayoutParams(params);
	}
}
