/*
 * Plain state holder for one water heater: each field has a matching setter and getter with no
 * checks, and defaults come from the field initializers, such as 55 for the temperatures.
 * EheaterHelper extends it and packs these fields into command bytes, so setting a field changes
 * nothing on the device until the matching send method runs. Time fields hold total minutes that
 * the send methods split into hour and minute bytes.
 */
package com.welrelix.ferrolieheater.Eheater;

public class EHeater {
	protected int     id;
	protected String  name;
	/**
	 * Sent by sendOnOff as the value byte of the A0 command with control code 0.
	 */
	protected int     status=0;
	/**
	 * Chooses what sendStatus sends: 0 means settemp, any other value means headcount.
	 */
	protected int     tempType=0;
	/**
	 * Kept only through its accessors; no send method packs it.
	 */
	protected int     curtemp=55;
	/**
	 * Cast to one byte when sent, so only 0..255 survives intact; 55 is the default.
	 */
	protected int     settemp=55;
	protected int     headcount=1;
	protected int     calling=0;
	protected int     modeType=0;
	/**
	 * Third byte of the A1 status command.
	 */
	protected int     mode=0;
	protected int     timerType=0;
	//HEAT1
	protected int     timerstatus=0;
	/**
	 * Timer fields without a suffix are sent by sendTimer for index 0, with the status as the last
	 * byte.
	 */
	protected int     timertemp=55;
	/**
	 * Total minutes; sendTimer sends timeOn/60 and timeOn%60, e.g. 390 becomes 6 and 30.
	 */
	protected int     timeOn;
	protected int     timeOff;
	//HEAT2
	protected int     timerstatus1=0;
	/**
	 * This and the other fields ending in 1 form the second timer, sent by sendTimer when its
	 * index is 1.
	 */
	protected int     timertemp1=55;
	protected int     timeOn1;
	protected int     timeOff1;
	//NIGHTMODE
	protected int     nighttimerstatus=0;
	/**
	 * Night fields go out together in the A3 command from sendNightMode, with times split into
	 * hours and minutes like the timers.
	 */
	protected int     nighttimertemp=55;
	protected int     nighttimeOn;
	protected int     nighttimeOff;
	//COUNTDOWN
	protected int     countdownstatus=0;
	protected int     countdowntemp=55;
	/**
	 * Total minutes; sendCountDown splits it, e.g. 90 becomes 1 and 30.
	 */
	protected int     countdowntime;
	
	protected int checktype=0;
	protected int showertime=0;
	protected int waterleft=0;
	protected int errorcode=0;
	/**
	 * This field and the next three are the values of A0 control codes 1 to 4, sent by
	 * sendInstantheat, sendHWN, sendMidTemp and sendMostMode.
	 */
	protected int instantheat=0;
	protected int hwn=0;
	protected int midtemp=0;
	protected int mostmode=0;
	protected int timeronoff=0;
	protected int fangdong=0;
	protected int isheating=0;
	
	/**
	 * Leaves id and name unset, so name is null and id is 0 until the setters run.
	 */
	public EHeater(){
		   
	}       

	public void setName(String namein){
		this.name=namein;
	}
	public String getName(){
		return name;
	}
	
	public void setID(int idin){
		this.id=idin;
	}
	public int getID(){
		return id;
	}
	
	public void setStatus(int statusin){
		this.status=statusin;
	}
	public int getStatus(){
		return status;
	}
	public void setTempType(int tempType) {
		this.tempType = tempType;
	}
	public int getTempType() {
		return tempType;
	}
	public void setCurtemp(int curtemp) {
		this.curtemp = curtemp;
	}
	public int getCurtemp() {
		return curtemp;
	}
	public void setSettemp(int settemp) {
		this.settemp = settemp;
	}
	public int getSettemp() {
		return settemp;
	}
	public void setHeadCount(int headcount) {
		this.headcount = headcount;
	}
	public int getHeadCount() {
		return headcount;
	}
	public void setCalling(int calling) {
		this.calling = calling;
	}
	public int getCalling() {
		return calling;
	}
	
	public void setModeType(int modeType) {
		this.modeType = modeType;
	}
	public int getModeType() {
		return modeType;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	public int getMode() {
		return mode;
	}

	//各个定时器
	public void setTimerType(int timerType) {
		this.timerType = timerType;
	}
	public int getTimerType() {
		return timerType;
	}
	public void setTimerStatus(int timerstatus) {
		this.timerstatus = timerstatus;
	}
	public int getTimerStatus() {
		return timerstatus;
	}
	public void setTimeOn(int time) {
		this.timeOn = time;
	}
	public int getTimeOn() {
		return timeOn;
	}
	public void setTimeOff(int time) {
		this.timeOff = time;
	}
	public int getTimeOff() {
		return timeOff;
	}
	public void setTimerTemp(int timertemp) {
		this.timertemp = timertemp;
	}
	public int getTimerTemp() {
		return timertemp;
	}
	public void setTimerStatus1(int timerstatus) {
		this.timerstatus1 = timerstatus;
	}
	public int getTimerStatus1() {
		return timerstatus1;
	}
	public void setTimeOn1(int time) {
		this.timeOn1 = time;
	}
	public int getTimeOn1() {
		return timeOn1;
	}
	public void setTimeOff1(int time) {
		this.timeOff1 = time;
	}
	public int getTimeOff1() {
		return timeOff1;
	}
	public void setTimerTemp1(int timertemp) {
		this.timertemp1 = timertemp;
	}
	public int getTimerTemp1() {
		return timertemp1;
	}
	public void setNightTimerStatus(int timerstatus) {
		this.nighttimerstatus = timerstatus;
	}
	public int getNightTimerStatus() {
		return nighttimerstatus;
	}
	public void setNightTimeOn(int time) {
		this.nighttimeOn = time;
	}
	public int getNightTimeOn() {
		return nighttimeOn;
	}
	public void setNightTimeOff(int time) {
		this.nighttimeOff = time;
	}
	public int getNightTimeOff() {
		return nighttimeOff;
	}
	public void setNightTimerTemp(int timertemp) {
		this.nighttimertemp = timertemp;
	}
	public int getNightTimerTemp() {
		return nighttimertemp;
	}
	public void setCountDownStatus(int timerstatus) {
		this.countdownstatus = timerstatus;
	}
	public int getCountDownStatus() {
		return countdownstatus;
	}
	public void setCountDownTime(int time) {
		this.countdowntime = time;
	}
	public int getCountDownTime() {
		return countdowntime;
	}
	public void setCountDownTemp(int timertemp) {
		this.countdowntemp = timertemp;
	}
	public int getCountDownTemp() {
		return countdowntemp;
	}
	
	public void setCheckType(int checktype) {
		this.checktype = checktype;
	}
	public int getCheckType() {
		return checktype;
	}
	public void setShowerTime(int showertime) {
		this.showertime = showertime;
	}
	public int getShowerTime() {
		return showertime;
	}
	public void setWaterLeft(int waterleft) {
		this.waterleft = waterleft;
	}
	public int getWaterLeft() {
		return waterleft;
	}
	public void setErrorCode(int errorcode) {
		this.errorcode = errorcode;
	}
	public int getErrorCode() {
		return errorcode;
	}
	public void setInstantheat(int instantheat) {
		this.instantheat = instantheat;
	}
	public int getInstantheat() {
		return instantheat;
	}
	public void setHWN(int hwn) {
		this.hwn = hwn;
	}
	public int getHWN() {
		return hwn;
	}
	public void setMidTemp(int midtemp) {
		this.midtemp = midtemp;
	}
	public int getMidTemp() {
		return midtemp;
	}
	public void setMostMode(int mostmode) {
		this.mostmode = mostmode;
	}
	public int getMostMode() {
		return mostmode;
	}
	public void setTimerONOFF(int timeronoff) {
		this.timeronoff = timeronoff;
	}
	public int getTimerONOFF() {
		return timeronoff;
	}
	public void setFangdong(int fangdong){
		this.fangdong=fangdong;
	}
	public int getFangdong(){
		return fangdong;
	}
	public void setIsheating(int isheating) {
		this.isheating = isheating;
	}
	public int getIsheating() {
		return isheating;
	}
	
}
