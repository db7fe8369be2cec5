/*
 * Shows one ToggleButton per heater function and turns a tap into an action on the heater. Each
 * map in coll gives a function "type" from 1 to 15, which picks the button image and the click
 * action, and a "status" flag, which with the heater's status and error code decides whether the
 * button shows as checked. A tap first fixes the button's checked state by type, then goes to
 * onClickbyType. That method does nothing unless the heater is on and error-free. Otherwise it
 * opens a settings screen after sending a Bluetooth query, or sets and sends a flag through
 * publicValues.myEheaterHelper, or cycles the head count and notifies the owner's handler.
 */
package com.welrelix.ferrolieheater.Adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welrelix.ferrolieheater.CheckActivity;
import com.welrelix.ferrolieheater.CheckWaterActivity;
import com.welrelix.ferrolieheater.Connect.BtSend;
import com.welrelix.ferrolieheater.Connect.publicValues;
import com.welrelix.ferrolieheater.CountDownActivity;
import com.welrelix.ferrolieheater.MainActivity;
import com.welrelix.ferrolieheater.ModeSet1Activity;
import com.welrelix.ferrolieheater.ModeSet2Activity;
import com.welrelix.ferrolieheater.ModeSet3Activity;
import com.welrelix.ferrolieheater.NightModeActivity;
import com.welrelix.ferrolieheater.R;
import com.welrelix.ferrolieheater.TimerListActivity;
import com.welrelix.ferrolieheater.zhendong.TipHelper;

import java.util.List;
import java.util.Map;

public class FuntionsViewAdapter extends BaseAdapter {
	private static final String TAG = FuntionsViewAdapter.class
			.getSimpleName();

	/**
	 * Each map must hold Integer values under "type" (1 to 15) and "status"; getView unboxes both,
	 * so a missing key fails there.
	 */
	List<Map<String, Object>> coll;
	private LayoutInflater mInflater;
	private Context ctx;
	private Handler handler;
	
	public FuntionsViewAdapter(Context context, List<Map<String, Object>> coll, Handler handler) {
		ctx = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
		this.handler = handler;
	}

	public int getCount() {
		return coll.size();
	}

	public Object getItem(int position) {
		return coll.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public int getItemViewType(int position) {
		return 1;
	}

	public int getViewTypeCount() {
		return 2;
	}

	static class ViewHolder {
		public ToggleButton imgTog;
		public TextView title;

	}

	/**
	 * Indexed by type minus 1, so the 15 entries cover types 1 to 15; types 1 to 3 share one
	 * image, as do 7 and 8, and 5, 13, 14 reuse the check image.
	 */
	private static int resourceids[] = {  R.drawable.tog_mode, R.drawable.tog_mode, R.drawable.tog_mode,// 0-2
		 R.drawable.tog_instantheat,R.drawable.tog_check, R.drawable.tog_people,// 3-5
		 R.drawable.tog_clock,R.drawable.tog_clock,R.drawable.tog_night,// 6-8
		 R.drawable.tog_hwn,R.drawable.tog_compa,R.drawable.tog_midtemp, //9-11
		 R.drawable.tog_check,R.drawable.tog_check, R.drawable.tog_check}; //12-14

	/**
	 * A recycled convertView keeps its ViewHolder in the tag, so findViewById runs only when a row
	 * is first inflated.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		final Map<String, Object> entity = coll.get(position);
		ViewHolder viewHolder = null;
		if (convertView == null) {

			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.night_item, null);
			viewHolder.imgTog = (ToggleButton) convertView
					.findViewById(R.id.ItemImage); 
			viewHolder.title = (TextView) convertView.findViewById(R.id.ItemText);

			convertView.setTag(viewHolder);

		} else {

			viewHolder = (ViewHolder) convertView.getTag();

		}
		// Type 1 picks resourceids[0] and type 15 picks resourceids[14]; a type of 0 or above 15
		// would index outside the array.
		int type = (Integer) entity.get("type");  //  1-15 >
		viewHolder.imgTog.setBackgroundResource(resourceids[type-1]);

		int status = (Integer) entity.get("status");
		// The button shows checked only when the heater status is 1, its error code is 0 and this
		// entry's status is 1; any other mix shows it unchecked.
		if(publicValues.myEheaterHelper.getStatus()==1 && publicValues.myEheaterHelper.getErrorCode()==0 &&  status ==1)  //status: 1:open/ready status; 0 sleep
		{
			viewHolder.imgTog.setChecked(true);
		}
		else
		{
			viewHolder.imgTog.setChecked(false);
		}


		// The text is always cleared, so only the button image tells one function from another.
		viewHolder.title.setText(""); 
		

		// A ToggleButton flips its own state before onClick runs. Types 1, 2, 3, 6, 13 and 14 are
		// then forced on, and 7, 8 and 9 are flipped back to their old state. The switch types 4,
		// 10, 11 and 12 keep the flipped state, which onClickbyType reads as the new value.
		viewHolder.imgTog.setOnClickListener(new View.OnClickListener() { //toggle button need to do strange way
		
			public void onClick(View v) {

				//  1-15 >
		        if(type==1 || type==2 || type==3 || type==6 || type==13 || type==14) //mode1 mode2 mode3 headcount showertime water
		        {
		        	((ToggleButton) v).setChecked(true);
		        }
		        
		        else if(type==7 || type==8 || type==9)  //countdown timer night
		        {
					((ToggleButton) v).setChecked(!((ToggleButton) v).isChecked());
		        }
				onClickbyType(type, v);
		
			}
		});
		return convertView;
	}

	/**
	 * If the heater status is 0 or it reports an error code, the button is set unchecked and
	 * nothing is sent or opened; past this check the phone vibrates before the action runs.
	 */
	private void onClickbyType(int type, View v) {
		
		//  1-15 >
		if( publicValues.myEheaterHelper.getStatus()==0 || publicValues.myEheaterHelper.getErrorCode()!=0)
		{
			((ToggleButton) v).setChecked(false);
			return;
		}
		TipHelper.Vibrate(ctx, 100);
		switch(type)
		{
        case 1:
        	Intent intentmode1 = new Intent(ctx, ModeSet1Activity.class);
        	ctx.startActivity(intentmode1);
				break;
		case 2:
			Intent intentmode2 = new Intent(ctx, ModeSet2Activity.class);
			ctx.startActivity(intentmode2);
				break;
		case 3:
			Intent intentmode3 = new Intent(ctx, ModeSet3Activity.class);
			ctx.startActivity(intentmode3);
				break;
		// The checked state after the tap becomes 1 or 0, and it is stored before sendInstantheat
		// sends it.
		case 4:   //Instant heat
			if (((ToggleButton) v).isChecked())
			{
				publicValues.myEheaterHelper.setInstantheat(1);

			} else {
				publicValues.myEheaterHelper.setInstantheat(0);
			}
			publicValues.myEheaterHelper.sendInstantheat(ctx);
			break;
		case 5:
			break;
		case 6:   //head count
			
			// Head count cycles 1 to 2 to 3 to 1; any other stored value, such as 0, goes to 2.
			if(publicValues.myEheaterHelper.getHeadCount()==1)
			{
				publicValues.myEheaterHelper.setHeadCount(2);
				
			}
			else if (publicValues.myEheaterHelper.getHeadCount()==2)
			{
				publicValues.myEheaterHelper.setHeadCount(3);
			}
			else if (publicValues.myEheaterHelper.getHeadCount()==3)
			{
				publicValues.myEheaterHelper.setHeadCount(1);
			}
			else 
			{
				publicValues.myEheaterHelper.setHeadCount(2);
			}
			publicValues.myEheaterHelper.sendStatus(ctx);
			// Posts MESSAGE_UPDATE_INFO, arg1 0, arg2 -1 to the owner's handler after the new count is sent.
			handler.obtainMessage(MainActivity.MESSAGE_UPDATE_INFO,0, -1).sendToTarget();
			break;
			
		case 7:  //countdown
			// The countdown query goes out before CountDownActivity opens; the timer, night,
			// shower-time and water cases below follow the same order with their own queries.
			BtSend.sendCountDownQuery(publicValues.myConnect);
			Intent intentcountdown = new Intent(ctx, CountDownActivity.class);
			ctx.startActivity(intentcountdown);
			break;
		case 8:  //timer
			BtSend.sendTimerQuery(publicValues.myConnect);
			Intent timerset = new Intent(ctx, TimerListActivity.class);
			ctx.startActivity(timerset);
			break;
		case 9:  //night
				BtSend.sendNightModeQuery(publicValues.myConnect);
				Intent nightset = new Intent(ctx, NightModeActivity.class);
				ctx.startActivity(nightset);
				break;
		// HWN, MostMode and MidTemp work like instant heat: they store 1 if the button is checked,
		// otherwise 0, then call their matching send method.
		case 10:   //HWN
			if (((ToggleButton) v).isChecked())
			{
				publicValues.myEheaterHelper.setHWN(1);

			} else {
				publicValues.myEheaterHelper.setHWN(0);
			}
			publicValues.myEheaterHelper.sendHWN(ctx);
			break;	
		case 11:   //MostMode
			if (((ToggleButton) v).isChecked())
			{
				publicValues.myEheaterHelper.setMostMode(1);

			} else {
				publicValues.myEheaterHelper.setMostMode(0);
			}
			publicValues.myEheaterHelper.sendMostMode(ctx);
			break;	
		case 12:   //MidTemp
			if (((ToggleButton) v).isChecked())
			{
				publicValues.myEheaterHelper.setMidTemp(1);

			} else {
				publicValues.myEheaterHelper.setMidTemp(0);
			}
			
			publicValues.myEheaterHelper.sendMidTemp(ctx);
			break;
			
			
		case 13:   //check shower time
			BtSend.sendShowerTimeQuery(publicValues.myConnect);
			Intent intentcheckshowertime = new Intent(ctx, CheckActivity.class);
			ctx.startActivity(intentcheckshowertime);
			break;
			
		case 14:   //check water left
			BtSend.sendWaterLeftQuery(publicValues.myConnect);
			Intent intentcheckwater = new Intent(ctx, CheckWaterActivity.class);
			ctx.startActivity(intentcheckwater);
			break;
			
		 
		}
	}
}
