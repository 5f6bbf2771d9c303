/*
 * One Application object holds app-wide state: static counters, GPS satellite data, the driver's
 * online state and the pending error are read and written by the activities and the service
 * without passing them along. Instance fields with plain getters and setters keep the theme,
 * screen names, order ids and priority. drvStateOnline moves between the DRV_ constants, and
 * isSendDrvState decides whether a switch change is sent to the server.
 */
package com.example.admin.testserviece2;

import android.app.Application;

import java.util.Date;

import ru.galtebex.model.Order;

public class MyApplication extends Application {

    public static int currMsgCnt;
    public static int currOrdCnt;
    public static int currNewsCnt;
    public static int currNoCashBalance;
    public static String currBalance="Баланс";
    public static boolean isNmeaFix;
    public static long satelliteTime=0L;
    public static int satelliteCnt;
    public static String satelliteInfo = "";
    /**
     * Satellite data older than 15 000 ms is shown as stale by getSatelliteInfo.
     */
    public static final long SATELLITE_DELAY = (15 * 1000);

    public static final int DRV_UNKNOWN = -1;
    public static final int DRV_CHANGING = 0;
    public static final int DRV_ONLINE = 4;
    public static final int DRV_OFFLINE = 6;
    /**
     * DRV_UNKNOWN until MainActivity.onCreate first sets it to ONLINE.
     */
    public static int drvStateOnline = DRV_UNKNOWN;
    /**
     * Cleared while a switch request is in flight or when a programmatic switch change must not be
     * sent; MainActivity sets it back afterwards.
     */
    public static boolean isSendDrvState = true;
    public static boolean isRent;


    private String currentScreen;
    private String screenForServer;

    private int orderCountCheck;
    private int order_Id;
    private int order_IdOld;
    private String checkHandler;
    private String checkOrd;
    private String checkAuto;
    private Date priorityDate;
    /**
     * -1 is the default before any priority is set.
     */
    private int priority=-1;
    private String cheapRent = "0";

    private String myTheme;


    private double latitude;
    private double longitude;

    /**
     * Holds at most one pending error text; getAlertError empties it on read.
     */
    public static String alertError="";
    public static Order currOrder;


    /**
     * Reading clears the value, so each error is shown once. Calling it again returns an empty
     * string until a new error is stored.
     */
    public static String getAlertError() {
        String err = alertError;
        alertError = "";
        return err;
    }

    public String getSatelliteInfo(){
        // When MyService.gpsSet is "0" no ": " separator is added. Example: with gpsSet "1" and
        // satelliteTime 20 000 ms old, the result is ": ...".
        String satelliteTxt = ("0".equals(MyService.gpsSet)) ? "" : ": ";
        // A time of 0 means no update has been timed, so the stored text is used as is.
        if (satelliteTime == 0 ){
            satelliteTxt += satelliteInfo;
        } else if((satelliteTime > 0) && (Math.abs(System.currentTimeMillis() - satelliteTime) > SATELLITE_DELAY)){
            satelliteTxt += "...";
        } else {
            satelliteTxt += satelliteInfo;
        }
        return satelliteTxt;
    }

    /**
     * Creates the order lazily with id 0, so callers never get null back.
     */
    public static Order getCurrOrder() {
        if (currOrder==null){
            currOrder=new Order(0);
        }
        return currOrder;
    }

    private String orderCaptureTaskState;

    public String getOrderCaptureTaskState() { return orderCaptureTaskState; }

    public void setOrderCaptureTaskState(String orderCaptureTaskState) {
        this.orderCaptureTaskState = orderCaptureTaskState;
    }

    public String getScreenForServer() {
        return screenForServer;
    }

    public void setScreenForServer(String screenForServer) {
        this.screenForServer = screenForServer;
    }

    public String getCheapRent() {
        return cheapRent;
    }

    public void setCheapRent(String cheapRent) {
        this.cheapRent = cheapRent;
    }

    public String getCheckAuto() {
        return checkAuto;
    }

    public void setCheckAuto(String checkAuto) {
        this.checkAuto = checkAuto;
    }

    public int getOrderCountCheck() {
        return orderCountCheck;
    }

    public void setOrderCountCheck(int orderCountCheck) {
        this.orderCountCheck = orderCountCheck;
    }

    public String getMyTheme() {
        return myTheme;
    }

    public void setMyTheme(String myTheme) {
        this.myTheme = myTheme;
    }

    public String getCheckHandler() {
        return checkHandler;
    }

    public void setCheckHandler(String check) {
        this.checkHandler = check;
    }

    public String getCheckOrd(){
        return checkOrd;
    }

    public void setCheckOrd(String check){
        this.checkOrd = check;
    }

    public int getOrder_IdOld() {
        return order_IdOld;
    }

    public void setOrder_IdOld(int order_IdOld) {
        this.order_IdOld = order_IdOld;
    }

    public int getOrder_Id() {
        return order_Id;
    }

    public void setOrder_Id(int order_Id) {
        this.order_Id = order_Id;
    }


    public String getCurrentScreen() {
        return currentScreen;
    }

    public void setCurrentScreen(String currentScreen) {
        this.currentScreen = currentScreen;
    }

    //location
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Date getPriorityDate() {
        return priorityDate;
    }

    public void setPriorityDate(Date priorityDate) {
        this.priorityDate = priorityDate;
    }
}
