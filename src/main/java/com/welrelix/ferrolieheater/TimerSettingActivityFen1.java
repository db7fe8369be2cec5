/*
 * Lets the user edit one heater timer: on time, off time, an enable flag, and either a target
 * temperature or a people count, depending on the helper's temperature type. initUIView copies the
 * stored values from publicValues.myEheaterHelper into the seek bars and LED-font labels, and the
 * seek bar listeners keep the labels in step as the bars move. When the back button is pressed,
 * setTimer parses the labels back into minutes and stores them in the helper, the timer is sent,
 * and the activity closes. A broadcast receiver either closes the screen or reloads it from the
 * helper, but it stops reloading once the user has touched any editing control, which is tracked
 * by ischange.
 */
package com.welrelix.ferrolieheater;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.welrelix.ferrolieheater.Connect.BtSend;
import com.welrelix.ferrolieheater.Connect.publicValues;
import com.welrelix.ferrolieheater.zhendong.TipHelper;

public class TimerSettingActivityFen1 extends Activity implements OnTouchListener,
		OnGestureListener {
	private SeekBar mySeekBarTemp;
	private SeekBar mySeekBarOnHour, mySeekBarOnMin;
	private SeekBar mySeekBarOffHour, mySeekBarOffMin;

	private TextView edt_input_hour;
	private TextView edt_input_min;
	private TextView edt_input_hour_off;
	private TextView edt_input_min_off;
	private TextView TempEditview;

	/**
	 * Holds degrees in numeric mode and the people count otherwise, because the helper keeps
	 * either one in its timer temperature.
	 */
	private int temp;// 设置的温度

	private Button btn_cancel, btn_back;
	private TextView tv_head;
	private CheckBox checkBoxEnable;
	/**
	 * Set to 1 by any touch on an editing control or by a people-count tap. While it is 1,
	 * incoming broadcasts no longer reload the screen, so unsaved edits are not overwritten.
	 */
	private int ischange = 0;
	MyBroadcastReciver packageReceiver;
	/**
	 * Flipped between 0 and 1 by each horizontal fling.
	 */
	private int timerID = 0;

	GestureDetector mGestureDetector;

	/**
	 * A fling counts only when the horizontal move is more than 80 pixels and the x velocity is
	 * more than 150 pixels per second.
	 */
	private static final int FLING_MIN_DISTANCE = 80;// 移动最小距离
	private static final int FLING_MIN_VELOCITY = 150;// 移动最小速度

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.setting_appointment2);
		mGestureDetector = new GestureDetector(this);
		ischange = 0;
		initControls();
		// Type 2 loads every control from the helper, exactly as the broadcast refresh with type 0
		// does.
		initUIView(2);
		// 注册广播
		IntentFilter intentFilter = new IntentFilter();
		// onReceive checks this same action string again, so both places must change together.
		intentFilter.addAction("com.wt.mideaeheater.broadcast");
		// 创建广播接收器对象
		packageReceiver = new MyBroadcastReciver();
		// 注册广播接收器
		this.registerReceiver(packageReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; leaving the receiver registered would leak it
		// after the activity is gone.
		this.unregisterReceiver(packageReceiver); // 取消广播注册
		super.onDestroy();
	}

	private void initControls() {
		// 开一个按钮监听
		tv_head = (TextView) this.findViewById(R.id.tv_head);
		tv_head.setOnClickListener(onClickListener);

		btn_back = (Button) findViewById(R.id.back);
		btn_cancel = (Button) findViewById(R.id.cancel);
		edt_input_hour = (TextView) findViewById(R.id.numberpicker_input_h_on);
		edt_input_min = (TextView) findViewById(R.id.numberpicker_input_m_on);
		edt_input_hour_off = (TextView) findViewById(R.id.numberpicker_input_h_off);
		edt_input_min_off = (TextView) findViewById(R.id.numberpicker_input_m_off);

		TempEditview = (TextView) findViewById(R.id.TempEditview);
		btn_back.setOnClickListener(onClickListener);
		btn_cancel.setOnClickListener(onClickListener);

		edt_input_hour.setClickable(false);
		edt_input_min.setClickable(false);
		edt_input_hour_off.setClickable(false);
		edt_input_min_off.setClickable(false);

		checkBoxEnable = (CheckBox) this.findViewById(R.id.checkBoxEnable);
		mySeekBarTemp = (SeekBar) this.findViewById(R.id.seekBar1);
		mySeekBarOnHour = (SeekBar) this.findViewById(R.id.seekBarOnHour);
		mySeekBarOnMin = (SeekBar) this.findViewById(R.id.seekBarOnMin);
		mySeekBarOffHour = (SeekBar) this.findViewById(R.id.seekBarOffHour);
		mySeekBarOffMin = (SeekBar) this.findViewById(R.id.seekBarOffMin);

		// 根据assets中fonts目录下的ttf文件创建Typeface
		Typeface typeFace = Typeface.createFromAsset(getAssets(),
				"fonts/led.ttf");
		// 设置时间和温度显示的字体

		edt_input_hour.setTypeface(typeFace);
		edt_input_min.setTypeface(typeFace);
		edt_input_hour_off.setTypeface(typeFace);
		edt_input_min_off.setTypeface(typeFace);
		TempEditview.setTypeface(typeFace);

		edt_input_hour.setSelectAllOnFocus(true);
		edt_input_min.setSelectAllOnFocus(true);
		edt_input_hour_off.setSelectAllOnFocus(true);
		edt_input_min_off.setSelectAllOnFocus(true);

		mySeekBarTemp
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Progress is offset by 35, so progress 25 shows 60; initUIView subtracts
						// 35 when placing the thumb.
						temp = progress + 35;
						TempEditview.setText("" + temp);
					}
				});

		mySeekBarOnHour
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Pads single digits so each label always shows two characters: progress 7
						// gives "07" and 30 gives "30". setTimer later reads these labels, not the
						// seek bars.
						int n = progress;
						String tempstr;
						if (n < 10) {
							tempstr = "0" + n;
						} else {
							tempstr = "" + n;
						}
						edt_input_hour.setText("" + tempstr);
					}
				});

		mySeekBarOnMin
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						int n = progress;
						String tempstr;
						if (n < 10) {
							tempstr = "0" + n;
						} else {
							tempstr = "" + n;
						}

						edt_input_min.setText("" + tempstr);
					}
				});
		mySeekBarOffHour
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						int n = progress;
						String tempstr;
						if (n < 10) {
							tempstr = "0" + n;
						} else {
							tempstr = "" + n;
						}
						edt_input_hour_off.setText("" + tempstr);
					}
				});

		mySeekBarOffMin
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						int n = progress;
						String tempstr;
						if (n < 10) {
							tempstr = "0" + n;
						} else {
							tempstr = "" + n;
						}
						edt_input_min_off.setText("" + tempstr);
					}
				});
		// The shared touch listener only marks the screen as edited. It returns false, so each
		// widget still handles the touch itself.
		mySeekBarTemp.setOnTouchListener(onTouchListener);
		mySeekBarOnHour.setOnTouchListener(onTouchListener);
		mySeekBarOnMin.setOnTouchListener(onTouchListener);
		mySeekBarOffHour.setOnTouchListener(onTouchListener);
		mySeekBarOffMin.setOnTouchListener(onTouchListener);
		checkBoxEnable.setOnTouchListener(onTouchListener);
		edt_input_hour.setOnTouchListener(onTouchListener);
		edt_input_min.setOnTouchListener(onTouchListener);
		edt_input_hour_off.setOnTouchListener(onTouchListener);
		edt_input_min_off.setOnTouchListener(onTouchListener);
	}

	/**
	 * Refreshes every control from the helper when type is 0 or 2; any other type does nothing.
	 */
	private void initUIView(int type) {
		if (type == 0 || type == 2) {
			if (publicValues.myEheaterHelper.getTimerStatus() == 0) {
				checkBoxEnable.setChecked(false);
			} else {
				checkBoxEnable.setChecked(true);
			}

			// Temperature type 0 shows the numeric bar. Any other type hides the bar and shows the
			// people-count image instead, using the one-person image for values outside 1 to 3.
			if (publicValues.myEheaterHelper.getTempType() == 0) {
				tv_head.setVisibility(View.GONE);
				TempEditview.setVisibility(View.VISIBLE);
				mySeekBarTemp.setVisibility(View.VISIBLE);
				temp = publicValues.myEheaterHelper.getTimerTemp();
				TempEditview.setText("" + temp);
				mySeekBarTemp.setProgress(temp - 35);
			} else {
				tv_head.setVisibility(View.VISIBLE);
				TempEditview.setVisibility(View.GONE);
				mySeekBarTemp.setVisibility(View.GONE);
				temp = publicValues.myEheaterHelper.getTimerTemp();
				if (temp == 1) {
					tv_head.setBackgroundResource(R.drawable.img_1people);
				} else if (temp == 2) {
					tv_head.setBackgroundResource(R.drawable.img_2people);
				} else if (temp == 3) {
					tv_head.setBackgroundResource(R.drawable.img_3people);
				} else {
					tv_head.setBackgroundResource(R.drawable.img_1people);
				}
			}
			// Stored times are counted in minutes. A value of 450 gives hour 7 and minute 30,
			// which are shown as "07" and "30".
			int hour = publicValues.myEheaterHelper.getTimeOn() / 60;
			int min = publicValues.myEheaterHelper.getTimeOn() % 60;
			mySeekBarOnHour.setProgress(hour);
			mySeekBarOnMin.setProgress(min);

			// The labels are written here as well because a seek bar calls its listener only when
			// its progress actually changes, so an unchanged position would leave stale text.
			String tempstr;
			if (hour < 10) {
				tempstr = "0" + hour;
			} else {
				tempstr = "" + hour;
			}
			edt_input_hour.setText("" + tempstr);
			if (min < 10) {
				tempstr = "0" + min;
			} else {
				tempstr = "" + min;
			}
			edt_input_min.setText("" + tempstr);

			hour = publicValues.myEheaterHelper.getTimeOff() / 60;
			min = publicValues.myEheaterHelper.getTimeOff() % 60;
			mySeekBarOffHour.setProgress(hour);
			mySeekBarOffMin.setProgress(min);

			if (hour < 10) {
				tempstr = "0" + hour;
			} else {
				tempstr = "" + hour;
			}
			edt_input_hour_off.setText("" + tempstr);
			if (min < 10) {
				tempstr = "0" + min;
			} else {
				tempstr = "" + min;
			}
			edt_input_min_off.setText("" + tempstr);

		}
	}

	/**
	 * Stores the edits in the helper, then calls sendTimer and closes the screen; this order means
	 * the helper is updated before the send.
	 */
	private void onok() {
		// 确定
		setTimer();
		publicValues.myEheaterHelper.sendTimer(0,this);
		finish();
	}

	private OnTouchListener onTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ischange = 1;
			return false;
		}
	};
	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every click is ignored while the helper reports a nonzero error code, so nothing can
			// be saved or cancelled then.
			if (publicValues.myEheaterHelper.getErrorCode() != 0) {
				return;
			}
			TipHelper.Vibrate(TimerSettingActivityFen1.this, 100);

			if (v == tv_head) {
				// Cycles the people count 1, 2, 3, then back to 1. Any other value moves to 2. The
				// count is kept here until OK, so the other edits stay and cancel drops it.
				if (temp == 1) {
					temp = 2;
				} else if (temp == 2) {
					temp = 3;
				} else if (temp == 3) {
					temp = 1;
				} else {
					temp = 2;
				}
				tv_head.setBackgroundResource(temp == 2 ? R.drawable.img_2people : temp == 3 ? R.drawable.img_3people : R.drawable.img_1people);
				ischange = 1;
			} else if (v == btn_cancel) {
				finish();
			} else if (v == btn_back) {
				// finish only marks the activity to close, so the status query and the update
				// broadcast below still run in this call.
				onok();
				BtSend.sendAllStatusQuery(publicValues.myConnect);
				ConnectActivity.SendBroadcast(TimerSettingActivityFen1.this,"updata");
			}
		}
	};

	/**
	 * Rebuilds the on and off times in minutes from the labels, treating an empty label as 0: "07"
	 * and "30" give 7 * 60 + 30 = 450.
	 */
	private void setTimer() {
		String hour = edt_input_hour.getText().toString();
		int timestart = 0;
		if (hour.length() > 0) {
			timestart = Integer.parseInt(hour) * 60;
		}

		String min = edt_input_min.getText().toString();
		if (min.length() > 0) {
			timestart += Integer.parseInt(min);
		}

		hour = edt_input_hour_off.getText().toString();
		int timestop = 0;
		if (hour.length() > 0) {
			timestop = Integer.parseInt(hour) * 60;
		}

		min = edt_input_min_off.getText().toString();
		if (min.length() > 0) {
			timestop += Integer.parseInt(min);
		}

		// The checkbox is stored as 1 when checked and 0 when not.
		if (checkBoxEnable.isChecked()) {
			publicValues.myEheaterHelper.setTimerStatus(1);
		} else { 
			publicValues.myEheaterHelper.setTimerStatus(0);
		}

		// In numeric mode the shown text is parsed. Otherwise the value is the chosen people
		// count, and anything outside 1 to 3 is stored as 1 before sending.
		if (publicValues.myEheaterHelper.getTempType() == 0) {
			int temp = Integer.parseInt(TempEditview.getText().toString());
			publicValues.myEheaterHelper.setTimerTemp(temp);
		} else {
			publicValues.myEheaterHelper.setTimerTemp(temp);
			if (publicValues.myEheaterHelper.getTimerTemp() < 1
					|| publicValues.myEheaterHelper.getTimerTemp() > 3) {
				publicValues.myEheaterHelper.setTimerTemp(1);
			}
		}
		// Both times are stored after the enable flag and the temperature, using the minutes
		// computed above.
		publicValues.myEheaterHelper.setTimeOn(timestart);
		publicValues.myEheaterHelper.setTimeOff(timestop);
	}

	private class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A "finish" action closes the screen. Any other action reloads it from the helper,
			// but only while no edit has been made.
			if (intent.getAction().equals("com.wt.mideaeheater.broadcast")) {
				Bundle mBundle = intent.getExtras();
				String tempstr = mBundle.getString("action");
				if (tempstr.equals("finish")) {
					finish();
				} else if (ischange == 0) {
					initUIView(0);
				}
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// If either event is null, the fling is ignored.
		if (e1 == null || e2 == null) {
			return false;
		}
		// Left and right flings both flip timerID and reload all controls from the helper,
		// replacing whatever values are currently shown.
		if ((e1.getX() - e2.getX()) > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			// Fling left
			if (timerID == 0) {
				timerID = 1;
			} else {
				timerID = 0;
			}
			initUIView(2);
		} else if ((e2.getX() - e1.getX()) > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			// Fling right
			if (timerID == 0) {
				timerID = 1;
			} else {
				timerID = 0;
			}
			initUIView(2);
		}
		// Returns false in every case, so the fling is never reported as consumed.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Passes raw touches to the gesture detector so that flings reach onFling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

}
