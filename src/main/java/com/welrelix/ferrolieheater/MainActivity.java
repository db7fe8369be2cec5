/*
 * Shows the heater's live state and forwards the user's power switch and target-temperature
 * actions to the device. All device state lives in publicValues.myEheaterHelper. The static
 * funtionslist of function codes decides which grid items and labels appear: getData reads it for
 * the grid, and init reads it for the mode, timer, temperature-display and antifreeze types.
 * initUIView redraws everything from that state and runs again after each broadcast, each return
 * from a child activity and each power toggle. Two AlarmThread instances post blink frames to
 * mHandler, one for the error code and one for the heating icon, and initUIView starts and stops
 * them.
 */
package com.welrelix.ferrolieheater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.example.ferrolieheat.player.Player;
import com.welrelix.ferrolieheater.Adapter.FuntionsViewAdapter;
import com.welrelix.ferrolieheater.Connect.BtSend;
import com.welrelix.ferrolieheater.Connect.publicValues;
import com.welrelix.ferrolieheater.zhendong.TipHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主界面
 */
public class MainActivity extends Activity {

    GridView gridView;// 功能列表
    ToggleButton tog_switch;// 主开关
    TextView tv_curtemp;// 机器温度
    TextView tv_error;// 错误码
    TextView tv_connect;// 连接的IP
    TextView tv_Antifreeze;// 防冻
    TextView tv_head;// 头数
    TextView tv_targettemp;// 目标温度
    TextView tv_settemptitle;// 目标温度
    TextView tv_heating;// 加热
    LinearLayout layouttemp;
    /**
     * Replaced together with mData on every MESSAGE_REFRESH_GRIDVIEW rather than updated in place;
     * it is handed mHandler as well.
     */
    private FuntionsViewAdapter mAdapter;// 适配器

    Intent mIntent;

    /**
     * Function codes set from outside this class. With null, getData returns an empty list and
     * init changes nothing. Codes 5 and 6 select the temperature display and 15 selects
     * antifreeze.
     */
    public static ArrayList<Integer> funtionslist = null;

    /**
     * One map per grid item, with key "type" holding the function code and key "status" holding 1
     * for on or 0 for off; built by getData.
     */
    private List<Map<String, Object>> mData;

    /**
     * Blinks the error code every 500 ms while getErrorCode is nonzero; when this is null or
     * interrupted, initUIView may start a new one.
     */
    private AlarmThread myAlarmThread = null;
    /**
     * Cycles the heating frames every 300 ms while getIsheating is nonzero; it is started and
     * stopped the same way as the error thread.
     */
    private AlarmThread myheatingThread = null;
    private Player mPlayer = null;


    /**
     * Stop flag read by both AlarmThread loops. It is set true on the exit paths that stop the
     * error thread and reset to false at the start of every run, including a heating thread's run.
     */
    private boolean threadend = false; // 结束多线程

    /**
     * Five error-blink frames, indexed by mlightindex, which the handler wraps from 5 back to 0.
     */
    private int[] mlightidList = {R.drawable.animation_01,
            R.drawable.animation_02, R.drawable.animation_03,
            R.drawable.animation_04, R.drawable.animation_05};// 图片id
    /**
     * Advanced once per MESSAGE_FLASH_ERROR message, whether the code is shown or blanked. At 500
     * ms per message the five frames repeat every 2.5 s.
     */
    private int mlightindex = 0;// 图片累加
    public static final int MESSAGE_FLASH_ERROR = 3; // 错误提醒

    /**
     * Four heating frames; at 300 ms per message a full cycle takes 1.2 s.
     */
    private int[] mheatidList = {R.drawable.heat01, R.drawable.heat02,
            R.drawable.heat03, R.drawable.heat04};
    private int mheatindex = 0;// 图片累加
    public static final int MESSAGE_FLASH_HEATING = 4; // 加热提醒

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去除标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置主界面
        setContentView(R.layout.activity_main);
        threadend = false;
        // Released in onDestroy; only the error blink uses it, to play R.raw.di on each visible
        // half of a blink.
        mPlayer = new Player(this);

        // 赋值
        layouttemp = (LinearLayout) findViewById(R.id.layouttemp);
        tv_curtemp = (TextView) findViewById(R.id.tv_CurTemp);
        tv_targettemp = (TextView) findViewById(R.id.tv_TargetTemp);

        tv_head = (TextView) findViewById(R.id.tv_head);
        tv_error = (TextView) findViewById(R.id.tv_error);
        tv_connect = (TextView) findViewById(R.id.tv_connect);
        tv_Antifreeze = (TextView) findViewById(R.id.tv_Antifreeze);
        tv_settemptitle = (TextView) findViewById(R.id.tv_settemptitle);
        tv_heating = (TextView) findViewById(R.id.tv_heating);

        gridView = (GridView) findViewById(R.id.gridView);
        // Only tv_targettemp gets onClickListener, and that listener opens temperature setting
        // only while no error code is set.
        tv_targettemp.setOnClickListener(onClickListener);
        tog_switch = (ToggleButton) findViewById(R.id.tog_switch);

        // 数字化字体
        publicValues.typeFace = Typeface.createFromAsset(getAssets(),
                "fonts/led.ttf");
        // The LED font held in publicValues.typeFace is applied to the three numeric displays
        // only.
        tv_curtemp.setTypeface(publicValues.typeFace);
        tv_targettemp.setTypeface(publicValues.typeFace);
        tv_error.setTypeface(publicValues.typeFace);

        // 接收来之主界面的数据
        mIntent = this.getIntent();

        // 创建gridview所需的数据
        mData = getData();
        // 开关事件
        tog_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle has already flipped when onClick runs, so checked sends status 1 (on)
                // and unchecked sends status 0 (off).
                TipHelper.Vibrate(MainActivity.this, 100);

                if (tog_switch.isChecked()) {
                    publicValues.myEheaterHelper.setStatus(1);
                } else {
                    publicValues.myEheaterHelper.setStatus(0);
                }
                // setStatus runs first so the helper holds the new value when sendOnOff is called.
                publicValues.myEheaterHelper.sendOnOff(MainActivity.this);
                // The grid refresh is posted, so it runs on the main thread after this handler and
                // initUIView have returned.
                mHandler.obtainMessage(MESSAGE_REFRESH_GRIDVIEW, 0, -1)
                        .sendToTarget();

                // initUIView re-applies the switch from getStatus and enables or disables the
                // temperature views and the grid to match.
                initUIView();
            }
        });

        // btn_back and the hardware back key open the same confirmation dialog with the same exit
        // steps.
        Button back = (Button) findViewById(R.id.btn_back);
        Button setpsw = (Button) findViewById(R.id.btn_setpsw);
        back.setOnClickListener(new View.OnClickListener() {
            // 退出事件
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        MainActivity.this);
                builder.setTitle(R.string.sureexit1)
                        .setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    // Confirming returns RESULT_OK with the launching intent,
                                    // which sets this exit apart from the broadcast-driven close
                                    // that returns RESULT_CANCELED.
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the error thread is interrupted here. Setting
                                        // threadend also ends the heating loop at its next check,
                                        // and onDestroy interrupts both threads.
                                        if (myAlarmThread != null && (!myAlarmThread.isInterrupted())) {
                                            threadend = true;
                                            myAlarmThread.interrupt();
                                            Log.d("showdata", "myAlarmThread.interrupt");
                                            myAlarmThread = null;
                                        }
                                        // 返回主界面的数据
                                        MainActivity.this.setResult(
                                                RESULT_OK,
                                                mIntent);
                                        // 关闭该activity
                                        MainActivity.this.finish();
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Cancel only closes the dialog; the screen and its
                                        // threads keep running.
                                        dialog.dismiss();
                                    }
                                }).show();
            }
        });
        // 密码事件
        setpsw.setOnClickListener(new View.OnClickListener() {
            // 密码事件
            @Override
            public void onClick(View v) {

                // Started without a request code, so returning from SetPassword does not pass
                // through onActivityResult.
                Intent serverIntent = new Intent(MainActivity.this,
                        SetPassword.class);
                startActivity(serverIntent);

            }
        });

        // 设置适配器
        mAdapter = new FuntionsViewAdapter(this, mData, mHandler);
        // Built from the initial mData; MESSAGE_REFRESH_GRIDVIEW later replaces both the adapter
        // and the list.
        gridView.setAdapter(mAdapter);

        // 初始化
        init(funtionslist);
        // initUIView runs init itself, then reads helper values that init has just set, such as
        // getTempType.
        initUIView();

        // 广播监听
        IntentFilter intentFilter = new IntentFilter();
        // Senders of this action put a string extra "action" on the intent: "finish" closes the
        // screen, and any other value triggers a refresh.
        intentFilter.addAction("com.wt.mideaeheater.broadcast");

        packageReceiver = new MyBroadcastReciver();
        // Registered here in onCreate and unregistered in onDestroy, so one registration spans the
        // activity's life.
        registerReceiver(packageReceiver, intentFilter);

        // gridview 选中监听事件
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Grid item clicks do nothing here; initUIView only enables or disables the grid as a
            // whole.
            public void onItemClick(AdapterView<?> arg0, View v, int position,
                                    long arg3) {
            }
        });

    }


    @Override
    protected void onDestroy() {

        // The blink and heating threads are stopped before the receiver is removed and the player
        // is released, so no late flash message tries to play a sound.
        if (myAlarmThread != null && (!myAlarmThread.isInterrupted())) {
            threadend = true;
            myAlarmThread.interrupt();
            Log.d("showdata", "myAlarmThread.interrupt");
            myAlarmThread = null;
        }
        // Only interrupted, so a heating thread blocked in sleep leaves through its catch block.
        if (myheatingThread != null && (!myheatingThread.isInterrupted())) {
            myheatingThread.interrupt();
            myheatingThread = null;
        }
        // 取消广播
        unregisterReceiver(packageReceiver);
        mPlayer.destory();
        super.onDestroy();
    }

    /**
     * 按键标题显示栏
     * 1、读取功能列表里的状态并设置
     *
     * @return
     */
    private List<Map<String, Object>> getData() {
        // Set to 1 when code 15 is present and stored with setFangdong after the loop, so
        // antifreeze is cleared whenever a non-null list lacks 15.
        int fandong = 0;
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        if (funtionslist != null) {
            for (int i = 0; i < funtionslist.size(); i++) {
                // Codes outside 1 to 15, and code 5, give no grid item. For example, the list [1,
                // 5, 15, 20] gives one item of type 1 and sets antifreeze to 1.
                if (funtionslist.get(i) >= 1 && funtionslist.get(i) <= 15 && funtionslist.get(i) != 5) {
                    // gridview 数据
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("type", funtionslist.get(i));
                    switch (funtionslist.get(i)) {
                        // Mode codes 1 to 3, head-count code 6 and codes 13 and 14 are always
                        // shown as on.
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                        case 13:
                        case 14:
                            map.put("status", 1);
                            break;
                        case 4:
                            if (publicValues.myEheaterHelper.getInstantheat() == 1) {
                                map.put("status", 1);
                            } else {
                                map.put("status", 0);
                            }
                            break;
                        // Codes 7 and 8 both read getTimerONOFF, so their items always show the
                        // same state.
                        case 7:
                            if (publicValues.myEheaterHelper.getTimerONOFF() == 1) {
                                map.put("status", 1);
                            } else {
                                map.put("status", 0);
                            }
                            break;
                        case 8:
                            if (publicValues.myEheaterHelper.getTimerONOFF() == 1) {
                                map.put("status", 1);
                            } else {
                                map.put("status", 0);
                            }
                            break;
                        case 9:
                            if (publicValues.myEheaterHelper.getNightTimerStatus() == 1) {
                                map.put("status", 1);
                            } else {
                                map.put("status", 0);
                            }
                            break;
                        case 10:
                            if (publicValues.myEheaterHelper.getHWN() == 1) {
                                map.put("status", 1);
                            } else {
                                map.put("status", 0);
                            }
                            break;
                        case 11:
                            if (publicValues.myEheaterHelper.getMostMode() == 1) {
                                map.put("status", 1);
                            } else {
                                map.put("status", 0);
                            }
                            break;
                        case 12:
                            if (publicValues.myEheaterHelper.getMidTemp() == 1) {
                                map.put("status", 1);
                            } else {
                                map.put("status", 0);
                            }
                            break;
                        case 15:
                            // antifreeze has a label, not a grid item
                            fandong = 1;
                            // This continue applies to the for loop, so the map built for code 15
                            // is dropped before list.add.
                            continue;
                    }
                    list.add(map);
                }
            }
            // Written only when a list exists; with a null list the helper's antifreeze value
            // stays as it was.
            publicValues.myEheaterHelper.setFangdong(fandong);
        }
        return list;
    }

    /**
     * 初始化主界面参数
     * 1、读取功能列表并设置
     *
     * @param funtionslist
     */
    private void init(ArrayList<Integer> funtionslist) {
        // Records whether 15 appeared, so antifreeze can be cleared after the loop when it did
        // not.
        boolean freezeflag = false;
        if (funtionslist != null) {
            for (int i = 0; i < funtionslist.size(); i++) {
                // Later codes of the same kind override earlier ones; with both 5 and 6 in the
                // list, the last one decides the temperature display.
                switch (funtionslist.get(i)) {
                    case 5:
                        tv_head.setVisibility(View.GONE);
                        tv_targettemp.setVisibility(View.VISIBLE);
                        // Temp type 0 shows the target temperature and type 1 shows the head-count
                        // image; initUIView chooses between them by getTempType.
                        publicValues.myEheaterHelper.setTempType(0);
                        break;
                    case 6:
                        tv_head.setVisibility(View.VISIBLE);
                        tv_targettemp.setVisibility(View.GONE);
                        publicValues.myEheaterHelper.setTempType(1);
                        break;
                    case 1:
                    case 2:
                    case 3:
                        // Codes 1, 2 and 3 map to mode types 0, 1 and 2.
                        publicValues.myEheaterHelper.setModeType(funtionslist.get(i) - 1);
                        break;
                    case 7:
                    case 8:
                        // Codes 7 and 8 map to timer types 0 and 1.
                        publicValues.myEheaterHelper.setTimerType(funtionslist.get(i) - 7);
                        break;
                    case 15:
                        freezeflag = true;
                        publicValues.myEheaterHelper.setFangdong(1);
                        tv_Antifreeze.setVisibility(View.VISIBLE);
                        break;
                }
            }
            if (!freezeflag) {
                publicValues.myEheaterHelper.setFangdong(0);
                tv_Antifreeze.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 初始化界面参数
     */
    private void initUIView() {
        // Running init first brings the helper's types into line with funtionslist before they are
        // read below.
        init(funtionslist);
        // 连接IP
        tv_connect.setText(ConnectActivity.lastip);
        // 液晶显示 当前温度
        if (publicValues.myEheaterHelper.getErrorCode() != 0) {// 错误代码
            // While an error is set, the temperature display shows the code as two hex digits (26
            // shows as 1A, 5 as 05), and the switch stops taking clicks.
            tv_curtemp.setText(String.format("%02X", publicValues.myEheaterHelper.getErrorCode()));
            tv_error.setVisibility(View.VISIBLE);
            tog_switch.setClickable(false);

            // 错误时闪烁
            if (myAlarmThread == null || myAlarmThread.isInterrupted()) {
                // Only one error thread is kept; a live one is reused across repeated initUIView
                // calls.
                myAlarmThread = new AlarmThread(500, MESSAGE_FLASH_ERROR);
                myAlarmThread.start();
            }
        } else {
            tv_curtemp.setText("" + publicValues.myEheaterHelper.getCurtemp());
            // When threadend is true the loop is already ending on its own, so only the false case
            // needs the interrupt.
            if (threadend == false) {
                if (myAlarmThread != null && (!myAlarmThread.isInterrupted())) {
                    myAlarmThread.interrupt();
                    myAlarmThread = null;
                }
            }
            tv_error.setVisibility(View.GONE);
            tog_switch.setClickable(true);
        }
        //加热图片
        if (publicValues.myEheaterHelper.getIsheating() == 0x00) {
            // Resets to the first frame. Flash messages that arrive after heating stops leave the
            // icon alone, so it does not stay on a middle frame.
            tv_heating.setBackgroundResource(R.drawable.heat01);
            if (myheatingThread != null && (!myheatingThread.isInterrupted())) {
                myheatingThread.interrupt();
                myheatingThread = null;
            }
        } else {
            if (myheatingThread == null || myheatingThread.isInterrupted()) {
                myheatingThread = new AlarmThread(300, MESSAGE_FLASH_HEATING);
                myheatingThread.start();
            }
        }

        // 目标温度
        if (publicValues.myEheaterHelper.getTempType() == 0) {
            tv_targettemp.setText("" + publicValues.myEheaterHelper.getSettemp());
            tv_targettemp.setVisibility(View.VISIBLE);
            layouttemp.setBackgroundResource(R.drawable.set);
            tv_head.setVisibility(View.GONE);
            tv_settemptitle.setVisibility(View.VISIBLE);
        } else {
            //头数参数
            if (publicValues.myEheaterHelper.getHeadCount() == 1) {
                tv_head.setBackgroundResource(R.drawable.img_1people);
            } else if (publicValues.myEheaterHelper.getHeadCount() == 2) {
                tv_head.setBackgroundResource(R.drawable.img_2people);
            } else if (publicValues.myEheaterHelper.getHeadCount() == 3) {
                tv_head.setBackgroundResource(R.drawable.img_3people);
            }
            tv_head.setVisibility(View.VISIBLE);
            tv_targettemp.setVisibility(View.GONE);
            layouttemp.setBackgroundColor(Color.TRANSPARENT);
            tv_settemptitle.setVisibility(View.GONE);
        }
        //开关状态
        if (publicValues.myEheaterHelper.getStatus() == 0x00) {
            tog_switch.setChecked(false);
        } else {
            tog_switch.setChecked(true);
        }
        //锁按钮
        if (publicValues.myEheaterHelper.getStatus() == 0x00) {
            tv_curtemp.setEnabled(false);
            tv_targettemp.setEnabled(false);
            gridView.setEnabled(false);
        } else {
            tv_curtemp.setEnabled(true);
            tv_targettemp.setEnabled(true);
            gridView.setEnabled(true);
        }
    }

    /**
     * Request code for TempSettingActivity; returning from temperature setting also sends the
     * full status query.
     */
    static final int REQUEST_SET_TEMP = 1;


    // 一些参数变量
    public static final int MESSAGE_UPDATE_INFO = 1;
    /**
     * Posted by the power switch and the broadcast receiver to rebuild the grid from funtionslist
     * and the helper.
     */
    static final int MESSAGE_REFRESH_GRIDVIEW = 2;

    /**
     * 大部分数据在activity返回时，更新ui
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every request code and result, including a cancelled one, so the screen is
        // redrawn whenever a child started for a result returns.
        initUIView();

        switch (requestCode) {
            case REQUEST_SET_TEMP:
                // Only a return from temperature setting asks the device for its full status.
                BtSend.sendAllStatusQuery(publicValues.myConnect);
                break;
        }
    }

    // 定义线程是要闪动的字
    public class AlarmThread extends Thread {
        /**
         * Pause in milliseconds before each of the two messages in a cycle, so one on/off cycle
         * takes twice this value.
         */
        private int delay;
        /**
         * The what value posted: MESSAGE_FLASH_ERROR or MESSAGE_FLASH_HEATING.
         */
        private int msgvalue;

        AlarmThread(int delay, int msgvalue) {
            this.delay = delay;//时间
            this.msgvalue = msgvalue;//消息
        }

        // 线程 启动
        public void run() {
            try {
                // Clears the shared stop flag on start, so a new thread runs even after an exit
                // path has set the flag.
                threadend = false;
                Log.d("showdata", "myAlarmThread.run");
                // Each pass posts arg1 1 and then arg1 0. The check between them lets a stop that
                // lands during the first sleep skip the second message.
                while (!isInterrupted() && !threadend) {
                    Log.d("showdata", "myAlarmThread.loop");
                    // An interrupt during either sleep throws and leaves the loop through the
                    // catch block.
                    Thread.sleep(delay);
                    mHandler.obtainMessage(msgvalue, 1, -1).sendToTarget();
                    if (isInterrupted() || threadend) {
                        Log.d("showdata", "myAlarmThread.end");
                        break;
                    }
                    Thread.sleep(delay);
                    mHandler.obtainMessage(msgvalue, 0, -1).sendToTarget();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Created as a field with no looper given, so it binds to the thread that constructs the
     * activity, the main thread, and every message is handled there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MainActivity.MESSAGE_REFRESH_GRIDVIEW:
                    mData = getData();
                    // getData returns a new list, so a new adapter is built around it and set on
                    // the grid.
                    mAdapter = new FuntionsViewAdapter(MainActivity.this, mData, mHandler);
                    gridView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                    gridView.invalidateViews();
                    break;
                case MainActivity.MESSAGE_UPDATE_INFO:
                    initUIView();
                    break;
                case MESSAGE_FLASH_ERROR://闪烁
                    // Wraps the frame index to 0 after the fifth frame (index 5) and on any
                    // negative value.
                    if (mlightindex < 0 || mlightindex > 4) {
                        mlightindex = 0;
                    }
                    // Frames that arrive after the error clears change nothing, so a stopped blink
                    // leaves the display alone.
                    if (publicValues.myEheaterHelper.getErrorCode() != 0) {
                        tv_error.setBackgroundResource(mlightidList[mlightindex]);
                        mlightindex = mlightindex + 1;
                        // arg1 1 is the visible half: the beep plays and the hex code is shown.
                        // arg1 0 blanks the text, so the code blinks once per two messages.
                        if (msg.arg1 == 1) {
                            mPlayer.play(R.raw.di);
                            tv_curtemp.setText(String.format("%02X", publicValues.myEheaterHelper.getErrorCode()));
                        } else {
                            tv_curtemp.setText("");
                        }
                    }
                    break;
                case MESSAGE_FLASH_HEATING://加热图标
                    // Same wrap for the four heating frames: index 4 goes back to 0.
                    if (mheatindex < 0 || mheatindex > 3) {
                        mheatindex = 0;
                    }
                    // As for the error blink: frames that arrive after heating has stopped change nothing.
                    if (publicValues.myEheaterHelper.getIsheating() != 0x00) {
                        tv_heating.setBackgroundResource(mheatidList[mheatindex]);
                        mheatindex = mheatindex + 1;
                    }
                    break;
                default:
                    break;
            }
        }

    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        /*<!--
        1、温度设置
        -->*/
        @Override
        public void onClick(View v) {
            // While any error code is set the click does nothing at all, not even the vibration.
            if (publicValues.myEheaterHelper.getErrorCode() == 0) {
                TipHelper.Vibrate(MainActivity.this, 100);
                if (v == tv_targettemp) {
                    //Setting the target temperature
                    Intent serverIntent = new Intent(MainActivity.this,
                            TempSettingActivity.class);
                    // This request code makes onActivityResult send the full status query on
                    // return.
                    startActivityForResult(serverIntent, REQUEST_SET_TEMP);
                }
            }
        }

    };

    /*<!--
    1、带有Menu菜单键的手机需要实现该函数
    -->*/
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added; returning true lets the menu be shown.
        return true;
    }

    @Override
    public void openOptionsMenu() {
        super.openOptionsMenu();
    }

    // 菜单点击事件取决于菜单的ID
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        // 获取该菜单项的ID
        switch (item.getItemId()) {
            // Only item id 0 is reported as handled, and nothing acts on it.
            case 0:
                retValue = true;
                break;
            default:
                retValue = false;
                break;
        }
        return retValue;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key is consumed by returning true, so the default back handling never closes the
        // screen; leaving goes only through the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    MainActivity.this);
            builder.setTitle(R.string.sureexit1)
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (myAlarmThread != null && (!myAlarmThread.isInterrupted())) {
                                        threadend = true;
                                        myAlarmThread.interrupt();
                                        Log.d("showdata", "myAlarmThread.interrupt");
                                        myAlarmThread = null;
                                    }
                                    // 返回主界面的数据
                                    MainActivity.this.setResult(
                                            RESULT_OK,
                                            mIntent);
                                    // 关闭该activity
                                    MainActivity.this.finish();
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            }).show();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.wt.mideaeheater.broadcast")) {
                Log.d("tagbroadcast", "tagbroadcast " + intent.getExtras().getString("action"));
                // "finish" closes with RESULT_CANCELED instead of the confirmed exit's RESULT_OK;
                // stopping the threads is left to onDestroy.
                if (intent.getExtras().getString("action").equals("finish")) {
                    // 返回主界面的数据
                    MainActivity.this.setResult(
                            RESULT_CANCELED,
                            mIntent);
                    // 关闭该activity
                    MainActivity.this.finish();
                } else {
                    // Any other action value posts a grid rebuild and redraws everything else at
                    // once.
                    mHandler.obtainMessage(MESSAGE_REFRESH_GRIDVIEW, 0, -1).sendToTarget();
                    initUIView();
                }
            }
        }
    }

    /**
     * Created and registered in onCreate, unregistered in onDestroy.
     */
    MyBroadcastReciver packageReceiver;
}
