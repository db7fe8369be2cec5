/*
 * Lets the user pick one of three modes with radio buttons and sends the choice to the device. The
 * buttons start from the helper's current mode. The back button writes mode type 2 and the chosen
 * mode to publicValues.myEheaterHelper, sends it, requests a full status query and closes the
 * screen, while cancel closes without sending. A receiver on the shared broadcast action closes
 * the screen when its "action" extra is "finish".
 */
package com.welrelix.ferrolieheater;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;

import com.welrelix.ferrolieheater.Connect.BtSend;
import com.welrelix.ferrolieheater.Connect.publicValues;
import com.welrelix.ferrolieheater.zhendong.TipHelper;

/**
 * 模式设置
 */
public class ModeSet1Activity extends Activity {

    private Button back;

    /**
     * The three buttons map to modes 0, 1 and 2 in that order.
     */
    private RadioButton myrdGroupa0;
    private RadioButton myrdGroupa1;
    private RadioButton myrdGroupa2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去除标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置界面
        setContentView(R.layout.modechosen3);

        // 赋值
        myrdGroupa0 = (RadioButton) findViewById(R.id.radio0);
        myrdGroupa1 = (RadioButton) findViewById(R.id.radio1);
        myrdGroupa2 = (RadioButton) findViewById(R.id.radio2);

        back = (Button) findViewById(R.id.back);
        // 键监听
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TipHelper.Vibrate(ModeSet1Activity.this, 100);
                /*<!--
                1、将设置好的模式发送给机器
                2、重新处理参数并关闭该activity
                -->*/
                publicValues.myEheaterHelper.setModeType(2);
                // Mode type is fixed to 2 before the mode is read from the buttons. With no button
                // checked, the else branch sends mode 2.
                if (myrdGroupa0.isChecked()) {
                    publicValues.myEheaterHelper.setMode(0);
                } else if (myrdGroupa1.isChecked()) {
                    publicValues.myEheaterHelper.setMode(1);
                } else {
                    publicValues.myEheaterHelper.setMode(2);
                }
                /*<!--
                1、发送参数后，查询机器更新状态
                -->*/
                publicValues.myEheaterHelper.sendStatus(ModeSet1Activity.this);
                // Sent after sendStatus, so the device is queried after the new mode has gone out.
                BtSend.sendAllStatusQuery(publicValues.myConnect);
                ModeSet1Activity.this.finish();

            }
        });
        // 键监听
        Button btn_cancel = (Button) findViewById(R.id.cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without touching the helper or the device.
                ModeSet1Activity.this.finish();
            }
        });
        // 初始化
        initUIView();

        // 广播监听
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.wt.mideaeheater.broadcast");

        packageReceiver = new MyBroadcastReciver();
        registerReceiver(packageReceiver, intentFilter);

    }

    /*<!--
    1、初始化界面
    -->*/
    private void initUIView() {
        // A mode outside 0 to 2 leaves the buttons as the layout set them.
        if (publicValues.myEheaterHelper.getMode() == 0x00) {
            myrdGroupa0.setChecked(true);
        } else if (publicValues.myEheaterHelper.getMode() == 0x01) {
            myrdGroupa1.setChecked(true);
        } else if (publicValues.myEheaterHelper.getMode() == 0x02) {
            myrdGroupa2.setChecked(true);
        }
    }

    @Override
    protected void onDestroy() {
        // 取消广播
        unregisterReceiver(packageReceiver);
        // Undoes the registration made in onCreate.
        super.onDestroy();
    }

    private class MyBroadcastReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            /*<!--
            1、结束该activity
            -->*/
            if (intent.getAction().equals("com.wt.mideaeheater.broadcast")) {
                // Any other action value is ignored; unlike MainActivity, this screen never
                // refreshes from the broadcast.
                if (intent.getExtras().getString("action").equals("finish")) {
                    ModeSet1Activity.this.finish();
                }
            }
        }

    }

    MyBroadcastReciver packageReceiver;

}
