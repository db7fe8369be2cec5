/*
 * Lets the user edit a countdown held on the shared publicValues.myEheaterHelper: a time in hours
 * and minutes, an enable flag, and either a value on a vertical seek bar or a people count of 1 to
 * 3. onCreate wires the views, then initUIView copies the helper's values into them. One click
 * listener serves every button: it steps the two-digit fields, or on OK (btn_back) writes
 * everything back to the helper, sends it and broadcasts "updata". A watcher limits each field,
 * and a receiver can close or refresh the screen until the user first touches or clicks something,
 * which ischange records.
 */
package com.welrelix.ferrolieheater;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.welrelix.ferrolieheater.Connect.publicValues;
import com.welrelix.ferrolieheater.VerticalSeekBar.VerticalSeekBar;
import com.welrelix.ferrolieheater.zhendong.TipHelper;

public class CountDownActivity1 extends Activity {

    private Button btn_up_hour;

    private Button btn_up_min;

    private Button btn_down_hour;

    private Button btn_down_min;

    private Button btn_back;

    private Button btn_cancel;

    /**
     * Shown only when the helper's temp type is non-zero; its background image shows the people
     * count kept in temp, and tapping it cycles that count.
     */
    private TextView tv_head;

    /**
     * Shows temp in seek-bar mode; OK parses this text, not the temp field, as the value to save.
     */
    private TextView TempEditview;

    private VerticalSeekBar mySeekBarTemp;

    /**
     * Holds the value being edited: the seek-bar value in temp type 0, otherwise the people count,
     * which OK clamps to 1..3.
     */
    private int temp;

    private EditText edt_input_hour;

    private EditText edt_input_min;

    private CheckBox checkBoxEnable;

    /**
     * Registered in onCreate and unregistered in onDestroy; those two calls must stay paired.
     */
    MyBroadcastReciver packageReceiver;
    /**
     * Stays 0 until the first touch or click; once it is 1 the receiver ignores every broadcast,
     * so a refresh cannot overwrite the user's edits. Only onCreate resets it.
     */
    private int ischange=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_countdown);
        ischange=0;

        tv_head = (TextView) findViewById(R.id.tv_head);
        tv_head.setOnClickListener(onClickListener);

        btn_up_hour = (Button) findViewById(R.id.increment_h);
        btn_up_min = (Button) findViewById(R.id.increment_m);
        btn_down_hour = (Button) findViewById(R.id.decrement_h);
        btn_down_min = (Button) findViewById(R.id.decrement_m);
        btn_back = (Button) findViewById(R.id.back);
        btn_cancel = (Button) findViewById(R.id.cancel);
        edt_input_hour = (EditText) findViewById(R.id.numberpicker_input_h);
        edt_input_min = (EditText) findViewById(R.id.numberpicker_input_m);
        TempEditview = (TextView) findViewById(R.id.TempEditview);

        btn_up_hour.setOnClickListener(onClickListener);
        btn_up_min.setOnClickListener(onClickListener);
        btn_down_hour.setOnClickListener(onClickListener);
        btn_down_min.setOnClickListener(onClickListener);
        btn_back.setOnClickListener(onClickListener);
        btn_cancel.setOnClickListener(onClickListener);
        edt_input_hour.setOnClickListener(onClickListener);
        edt_input_min.setOnClickListener(onClickListener);

        // The minute controls are hidden, yet initUIView still fills the minute field and OK still
        // reads it, so stored minutes survive a save: a stored 150 shows "02" and "30" and saves
        // back as 2*60+30.
        btn_up_min.setVisibility(View.GONE);
        edt_input_min.setVisibility(View.GONE);
        btn_down_min.setVisibility(View.GONE);

        edt_input_hour.addTextChangedListener(new EditTextMaxLengthWatcher(23, edt_input_hour));
        edt_input_min.addTextChangedListener(new EditTextMaxLengthWatcher(59, edt_input_min));

        checkBoxEnable = (CheckBox) findViewById(R.id.checkBoxEnable);

        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/led.ttf");

        edt_input_hour.setTypeface(typeFace);
        edt_input_min.setTypeface(typeFace);
        edt_input_hour.setSelectAllOnFocus(true);
        edt_input_min.setSelectAllOnFocus(true);
        TempEditview.setTypeface(typeFace);

        mySeekBarTemp = (VerticalSeekBar) findViewById(R.id.seekBar1);
        mySeekBarTemp.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(VerticalSeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(VerticalSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
                // The seek bar progress is offset by 35. Progress 0 shows 35 and progress 10 shows
                // 45. initUIView applies the reverse offset.
                temp = progress + 35;
                TempEditview.setText("" + temp);
            }
        });
        // The shared touch listener only marks the screen as edited.
        mySeekBarTemp.setOnTouchListener(onTouchListener);
        checkBoxEnable.setOnTouchListener(onTouchListener);

        edt_input_hour.setOnTouchListener(onTouchListener);
        edt_input_min.setOnTouchListener(onTouchListener);

        // The watchers are attached before this call, so the times it writes into the fields pass
        // through the same two-digit checks as typed input.
        initUIView();

        // The receiver lets another part of the app close this screen or make it reload the
        // helper's values.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.wt.mideaeheater.broadcast");

        packageReceiver = new MyBroadcastReciver();
        registerReceiver(packageReceiver, intentFilter);

    }


    @Override
    protected void onDestroy() {
        unregisterReceiver(packageReceiver);
        super.onDestroy();
    }

    private void initUIView() {
        // Any non-zero status counts as enabled.
        if (publicValues.myEheaterHelper.getCountDownStatus() == 0) {
            checkBoxEnable.setChecked(false);
        } else {
            checkBoxEnable.setChecked(true);
        }

        // Temp type 0 selects the seek-bar mode; any other type selects the people-count mode.
        if (publicValues.myEheaterHelper.getTempType() == 0) {
            tv_head.setVisibility(View.GONE);
            TempEditview.setVisibility(View.VISIBLE);
            mySeekBarTemp.setVisibility(View.VISIBLE);
            temp = publicValues.myEheaterHelper.getCountDownTemp();

            TempEditview.setText("" + temp);
            mySeekBarTemp.setProgress(temp - 35);
        } else {
            tv_head.setVisibility(View.VISIBLE);
            TempEditview.setVisibility(View.GONE);
            mySeekBarTemp.setVisibility(View.GONE);
            temp = publicValues.myEheaterHelper.getCountDownTemp();

            // A count outside 1..3 falls back to the one-person image, but temp keeps the raw
            // value until tv_head is tapped or OK clamps it.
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

        // The stored time is in minutes; it is split and zero-padded to two digits each, so 150
        // gives "02" and "30".
        int hour = publicValues.myEheaterHelper.getCountDownTime() / 60;
        int min = publicValues.myEheaterHelper.getCountDownTime() % 60;
        String tempstr = "";
        if (hour < 10) {
            tempstr = "0" + hour;
        } else {
            tempstr = "" + hour;
        }

        edt_input_hour.setText(tempstr);

        if (min < 10) {
            tempstr = "0" + min;
        } else {
            tempstr = "" + min;
        }

        edt_input_min.setText(tempstr);

    }

    /**
     * Returns false so the event is not consumed and the seek bar, checkbox and fields still
     * handle it normally.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override

        public boolean onTouch(View v, MotionEvent event) {
            ischange=1;
            return false;
        }
    };
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Set before the error check, so even a click that is ignored stops later broadcasts
            // from refreshing the screen.
            ischange=1;
            // While the helper reports a non-zero error code, every button does nothing, cancel
            // and OK included; otherwise each click first vibrates for 100 ms.
            if (publicValues.myEheaterHelper.getErrorCode() == 0) {
                TipHelper.Vibrate(CountDownActivity1.this,
                        100L);

                // An empty field counts as 0, so up gives "01". Values wrap, 23 up to 00 and 00
                // down to 23, and are shown with two digits; the minute branches below follow the
                // same pattern with 59 as the top.
                if (v == btn_up_hour) {
                    Editable editable = edt_input_hour.getText();
                    int len = editable.length();

                    int i = 0;
                    if (len > 0) {
                        i = Integer.parseInt(editable.toString());
                    }

                    i++;
                    if (i >= 24) {
                        i = 0;
                    }

                    String tempstr = "";
                    if (i < 10) {
                        tempstr = "0" + i;
                    } else {
                        tempstr = "" + i;
                    }

                    edt_input_hour.setText(tempstr);
                }

                if (v == btn_up_min) {
                    Editable editable = edt_input_min.getText();
                    int len = editable.length();

                    int i = 0;
                    if (len > 0) {
                        i = Integer.parseInt(editable.toString());
                    }

                    i++;
                    if (i >= 60) {
                        i = 0;
                    }

                    String tempstr = "";
                    if (i < 10) {
                        tempstr = "0" + i;
                    } else {
                        tempstr = "" + i;
                    }

                    edt_input_min.setText(tempstr);
                }

                if (v == btn_down_hour) {
                    Editable editable = edt_input_hour.getText();
                    int len = editable.length();

                    int i = 0;
                    if (len > 0) {
                        i = Integer.parseInt(editable.toString());
                    }

                    i--;
                    if (i < 0) {
                        i = 23;
                    }

                    String tempstr = "";
                    if (i < 10) {
                        tempstr = "0" + i;
                    } else {
                        tempstr = "" + i;
                    }

                    edt_input_hour.setText(tempstr);
                }

                if (v == btn_down_min) {
                    Editable editable = edt_input_min.getText();
                    int len = editable.length();

                    int i = 0;
                    if (len > 0) {
                        i = Integer.parseInt(editable.toString());
                    }

                    i--;
                    if (i < 0) {
                        i = 59;
                    }

                    String tempstr = "";
                    if (i < 10) {
                        tempstr = "0" + i;
                    } else {
                        tempstr = "" + i;
                    }

                    edt_input_min.setText(tempstr);
                }

                // Closes without writing to the helper, discarding every edit including a changed
                // people count.
                if (v == btn_cancel) {
                    finish();
                }

                // btn_back acts as OK. It combines both fields into minutes, so "01" and "45"
                // become 105, and stores the result together with the checkbox state.
                if (v == btn_back) {

                    Editable editable = edt_input_hour.getText();
                    int len = editable.length();

                    int i = 0;
                    if (len > 0) {
                        i = Integer.parseInt(editable.toString());
                    }

                    int countdowntime = i * 60;

                    editable = edt_input_min.getText();
                    len = editable.length();

                    i = 0;
                    if (len > 0) {
                        i = Integer.parseInt(editable.toString());
                    }

                    // The checkbox drives both the countdown status and the timer on/off flag,
                    // setting each to 1 or 0.
                    if (checkBoxEnable.isChecked()) {
                        publicValues.myEheaterHelper.setCountDownStatus(1);
                        publicValues.myEheaterHelper.setTimerONOFF(1);
                    } else {
                        publicValues.myEheaterHelper.setCountDownStatus(0);
                        publicValues.myEheaterHelper.setTimerONOFF(0);
                    }

                    countdowntime = countdowntime + i;

                    // In seek-bar mode the saved value is parsed from the displayed text. In
                    // people mode temp is saved, and a value outside 1..3 is replaced by 1.
                    if (publicValues.myEheaterHelper.getTempType() == 0) {
                        int countdowntemp = Integer.parseInt(TempEditview.getText().toString());
                        publicValues.myEheaterHelper.setCountDownTemp(countdowntemp);
                    } else {
                        publicValues.myEheaterHelper.setCountDownTemp(temp);
                        if (publicValues.myEheaterHelper.getCountDownTemp() < 1
                                || publicValues.myEheaterHelper.getCountDownTemp() > 3) {
                            publicValues.myEheaterHelper.setCountDownTemp(1);
                        }
                    }

                    // Every value is set on the helper before sendCountDown runs, and that call
                    // receives only the context. The "updata" broadcast follows, then the screen
                    // closes.
                    publicValues.myEheaterHelper.setCountDownTime(countdowntime);

                    publicValues.myEheaterHelper.sendCountDown(CountDownActivity1.this);

                    ConnectActivity.SendBroadcast(CountDownActivity1.this, "updata");

                    finish();
                }

                if (v == tv_head) {
                    // cycle the people count 1 -> 2 -> 3 -> 1
                    // kept here until OK, so the other edits stay and cancel drops it
                    if (temp == 1) {
                        temp = 2;
                    } else if (temp == 2) {
                        temp = 3;
                    } else if (temp == 3) {
                        temp = 1;
                    } else {
                        // An out-of-range count is treated like 1 and moves to 2.
                        temp = 2;
                    }
                    tv_head.setBackgroundResource(temp == 2 ? R.drawable.img_2people : temp == 3 ? R.drawable.img_3people : R.drawable.img_1people);
                    ischange = 1;
                }
            }
        }
    };

    /**
     * Keeps an EditText at two digits no larger than maxValue by rewriting its text after each
     * change. It reads the EditText itself, not the sequence passed to onTextChanged.
     */
    public class EditTextMaxLengthWatcher implements TextWatcher {
        private int maxValue;
        private int maxLen = 2;
        private EditText editText;

        public EditTextMaxLengthWatcher(int maxvalue, EditText edittext) {
            maxValue = maxvalue;
            editText = edittext;
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence ss, int start, int before, int count) {
            Editable editable = editText.getText();
            int len = editable.length();

            int value = 0;
            // Only text of one or two characters is parsed for the maximum check.
            if (len > 0 && len <= maxLen) {
                value = Integer.parseInt(editable.toString());
            }

            // Longer text, such as a third digit typed into "12", is cut back to its first two
            // characters, and the cursor is clamped to the new end.
            if (len > maxLen) {
                int selEndIndex = Selection.getSelectionEnd(editable);
                String str = editable.toString();
                //截取新字符串
                String newStr = str.substring(0, maxLen);
                // setText runs this watcher again; the shortened text passes both checks, so the
                // nested call changes nothing.
                editText.setText(newStr);
                editable = editText.getText();

                //新字符串的长度
                int newLen = editable.length();
                //旧光标位置超过字符串长度
                if (selEndIndex > newLen) {
                    selEndIndex = editable.length();
                }
                //设置新光标所在的位置
                Selection.setSelection(editable, selEndIndex);
            } else if (value > maxValue) {
                // A value over the limit drops the digit just before the cursor, or the first
                // digit when the cursor is at 0 or 1. With limit 23, typing 5 after "2" gives "25"
                // with cursor 2; that becomes "2" and the cursor is clamped to 1. Typing 5 before
                // "2" gives "52" with cursor 1; that becomes "2" with the cursor at 0.
                int selEndIndex = Selection.getSelectionEnd(editable);
                String str = editable.toString();
                String newStr;
                if (selEndIndex == 0 || selEndIndex == 1) {
                    newStr = str.substring(1, maxLen);
                    selEndIndex = 0;
                } else
                    newStr = str.substring(0, selEndIndex - 1) + str.substring(selEndIndex, maxLen);
                editText.setText(newStr);
                editable = editText.getText();

                int newLen = editable.length();
                if (selEndIndex > newLen) {
                    selEndIndex = editable.length();
                }
                Selection.setSelection(editable, selEndIndex);
            }
        }
    }

    private class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on the filter's action and only while ischange is 0. An "action" extra of
            // "finish" closes the screen; any other value reloads the views from the helper.
            if (intent.getAction().equals("com.wt.mideaeheater.broadcast")&& ischange==0) {
                if (intent.getExtras().getString("action").equals("finish")) {
                    finish();
                } else {
                    initUIView();
                }
            }
        }
    }

}
