/*
 * Wraps a Google Play services location client so the app can record a smart lock's home position
 * and switch background location tracking between high-accuracy, high-frequency and low-power
 * modes. Each public start or stop call first checks that Play services is available. On a
 * connected client it acts at once; otherwise it connects and stores the wanted operation in
 * myOperatorStatus, which onConnected replays through callMethodWithOperatorStatus. Background
 * updates go to GoOutCheckReceiver through one shared broadcast PendingIntent, and each new
 * request removes the previous one. Recording a position runs a timer that samples the fused last
 * location ten times, writes the most accurate fix to the SmartEntry provider and broadcasts the
 * outcome as an UPDATE_ACTION message.
 */
package me.quavovio.smartlock.smartentry;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.AppUtil;
import me.quavovio.smartlock.utils.PreferencesDefine;

public class LocationManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private Context myContext;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Operation deferred until the client connects. It holds only the latest request, because each
     * call made while disconnected overwrites it. It is not reset after being replayed, so a
     * reconnect after a suspension runs it again.
     */
    private SmartEntryContract.LocationOperator myOperatorStatus = SmartEntryContract.LocationOperator.None;
    /**
     * Written by the sampling timer thread on every tick; it holds the latest fix, which may be
     * null.
     */
    private Location mLastLocation;
    /**
     * Fixes collected by the current sampling run; setLocation replaces it with a new list each
     * time it starts.
     */
    private ArrayList<Location> mSampledLocations;
    /**
     * Lock whose SmartEntry row receives the sampled position, kept so a deferred setLocation run
     * later from onConnected still knows which lock to update.
     */
    private String mSmartLockId;

    /**
     * Builds the client at once but does not connect; connecting happens lazily in the start and
     * stop methods.
     */
    public LocationManager(Context context){
        myContext = context;
        buildGoogleApiClient();
    }

    public GoogleApiClient getMyGoogleApiClient(){
        return mGoogleApiClient;
    }

    /**
     * Without Play services it broadcasts "google service unavailable". Otherwise sampling starts
     * now or after the connection callback, and the result arrives later as a "true" or "false"
     * broadcast from the timer task.
     */
    public void startGetLocation(String smartLockId) {
        mSmartLockId = smartLockId;
        if(checkPlayServices()) {
            if (mGoogleApiClient == null) {
                buildGoogleApiClient();
            }
            if (mGoogleApiClient != null) {
                if (!mGoogleApiClient.isConnected()) {
                    // The operation is recorded so that onConnected can run it once the
                    // asynchronous connect completes.
                    mGoogleApiClient.connect();
                    myOperatorStatus = SmartEntryContract.LocationOperator.SetLocation;
                } else {
                    setLocation();
                }
            }
        }else{
            sendBroadCast("google service unavailable");
        }
    }

    /**
     * The start methods and stopLocationUpdate share this shape; they differ only in the status
     * stored for a deferred call and the request method run on a connected client.
     */
    public void startHighAccuracyLocationUpdates(){
        if(checkPlayServices()) {
            if (mGoogleApiClient == null) {
                buildGoogleApiClient();
            }
            if (mGoogleApiClient != null) {
                if (!mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                    myOperatorStatus = SmartEntryContract.LocationOperator.StartHighAccuracyLocationUpdate;
                } else {
                    requestHighAccuracyLocationUpdates();
                }
            }
        }else{
            sendBroadCast("google service unavailable");
        }
    }

    public void startHighFrequencyLocationUpdates(){
        if(checkPlayServices()) {
            if (mGoogleApiClient == null) {
                buildGoogleApiClient();
            }
            if (mGoogleApiClient != null) {
                if (!mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                    myOperatorStatus = SmartEntryContract.LocationOperator.StartHighFrequencyLocationUpdate;
                } else {
                    requestHighFrequencyLocationUpdates();
                }
            }
        }else{
            sendBroadCast("google service unavailable");
        }
    }

    public void startLowAccuracyLocationUpdates(){
        if(checkPlayServices()) {
            if (mGoogleApiClient == null) {
                buildGoogleApiClient();
            }
            if (mGoogleApiClient != null) {
                if (!mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                    myOperatorStatus = SmartEntryContract.LocationOperator.StartLowAccuracyLocationUpdate;
                } else {
                    requestLowAccuracyLocationUpdates();
                }
            }
        }else{
            sendBroadCast("google service unavailable");
        }
    }

    /**
     * Removes the background updates; when the client is disconnected the removal waits for
     * onConnected.
     */
    public void stopLocationUpdate(){
        if(checkPlayServices()) {
            if (mGoogleApiClient == null) {
                buildGoogleApiClient();
            }
            if (mGoogleApiClient != null) {
                if (!mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                    myOperatorStatus = SmartEntryContract.LocationOperator.StopLocationUpdate;
                } else {
                    removeLocationUpdates();
                }
            }
        }else{
            sendBroadCast("google service unavailable");
        }
    }

    /**
     * Only closes the connection; it neither cancels a running sampling timer nor clears
     * myOperatorStatus.
     */
    public void disconnect(){
        if(mGoogleApiClient != null){
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Package-private so MyTimerTask can capture it; holds the timer of the current sampling run.
     */
    Timer timer;
    private void setLocation(){
        // setLocation runs only on a connected client, so this goes straight to
        // requestHighFrequencyLocationUpdates, giving the fused provider fresh fixes to sample.
        startHighFrequencyLocationUpdates();
        // Cancelling the earlier timer stops an earlier run from scheduling more samples before
        // the list is replaced.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        MyTimerTask m_timerTask = new MyTimerTask();
        mSampledLocations = new ArrayList<Location>();
        // The first sample is taken at once and then every 1100 ms, so the tenth comes about 9.9 s
        // after the start.
        timer.schedule(m_timerTask, 0, 1100);
    }

    /**
     * Samples the last known location ten times and stores the most accurate one.
     */
    private class MyTimerTask extends TimerTask {
        /**
         * Counts ticks, including ticks where no location was available.
         */
        int count = 0;
        /**
         * Captures the timer assigned just before this task was created, so the task cancels its
         * own timer even if setLocation later replaces the field.
         */
        private final Timer myTimer = timer;
        public void run() {
            count++;
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);
            // A null last location adds no sample, so a run may end with fewer than ten fixes.
            if (mLastLocation != null){
                mSampledLocations.add(mLastLocation);
                LogUtil.d("MyTimerTask "+mLastLocation.getAccuracy());
            }
            // True on the tenth tick (count 10). The timer is cancelled first so that no eleventh
            // tick runs.
            if(count>9){
                myTimer.cancel();
                // Removes the high-frequency updates that setLocation requested.
                stopLocationUpdate();
                if(mSampledLocations != null && mSampledLocations.size()>0){
                    Location bestAccuracy = null;
                    for (Location location : mSampledLocations){
                        // Fixes without an accuracy value are skipped; if every fix lacks one, the
                        // run reports "false".
                        if(location.hasAccuracy()){
                            if(bestAccuracy == null){
                                bestAccuracy = location;
                            }else{
                                // The smaller accuracy radius wins. On a tie the earlier sample is
                                // kept because the comparison is strict; for example, radii 12, 8,
                                // 8 pick the first 8.
                                if(bestAccuracy.getAccuracy() > location.getAccuracy()){
                                    bestAccuracy = location;
                                }
                            }
                        }
                    }
                    if(bestAccuracy != null){
                        // With no lock id, only the broadcast is sent.
                        if(mSmartLockId != null){
                            updateSmartEntry(mSmartLockId, bestAccuracy.getLatitude(), bestAccuracy.getLongitude(), false);
                            LogUtil.d("MyTimerTask bestAccuracy"+ bestAccuracy.getAccuracy());
                        }
                        sendBroadCast("true");
                    }else{
                        sendBroadCast("false");
                    }
                }else {
                    sendBroadCast("false");
                }
            }
        }
    }

    /**
     * Registers this object for both connection callbacks, which is what lets onConnected replay
     * deferred operations.
     */
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(myContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
    }

    private boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(myContext);
        // Any result other than SUCCESS counts as unavailable, including states the user could
        // resolve.
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

    private LocationRequest createHighAccuracyLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        //보통 mls단위
        locationRequest.setInterval(SmartEntryContract.getInstance().UPDATE_INTERVAL);
        locationRequest.setFastestInterval(SmartEntryContract.getInstance().FASTEST_INTERVAL);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setSmallestDisplacement(SmartEntryContract.getInstance().DISPLACEMENT);
        return locationRequest;
    }

    private LocationRequest createHighFrequencyLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        //보통 mls단위
        locationRequest.setInterval(SmartEntryContract.getInstance().UPDATE_INTERVAL);
        // Divides the shared fastest interval by five, so 5000 ms becomes 1000 ms. With zero
        // displacement below, fixes are delivered even when the device stays still.
        locationRequest.setFastestInterval(SmartEntryContract.getInstance().FASTEST_INTERVAL / 5);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        //0미터
        locationRequest.setSmallestDisplacement(0);
        return locationRequest;
    }

    private LocationRequest createLowAccuracyLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        //보통 mls단위
        locationRequest.setInterval(SmartEntryContract.getInstance().UPDATE_INTERVAL*60);
        locationRequest.setFastestInterval(SmartEntryContract.getInstance().FASTEST_INTERVAL*30);
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        locationRequest.setSmallestDisplacement(SmartEntryContract.getInstance().DISPLACEMENT*100);
        return locationRequest;
    }

    private void requestHighAccuracyLocationUpdates() {
        // Clears the earlier registration first so that only one update mode is active at a time.
        removeLocationUpdates();
        Intent intent = new Intent(myContext, GoOutCheckReceiver.class);
        // The request code, target class and flag match removeLocationUpdates, so the same
        // broadcast target is both registered and removed.
        PendingIntent locationIntent = PendingIntent.getBroadcast(myContext,
                14872, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, createHighAccuracyLocationRequest(), locationIntent);
        // Saves the active mode in preferences after requesting it.
        AppUtil.saveLocationServiceUpdateType(myContext, PreferencesDefine.LOCATION_SERVICE_UPDATE_TYPE_HIGH_ACCURACY);
    }

    private void requestHighFrequencyLocationUpdates() {
        removeLocationUpdates();
        Intent intent = new Intent(myContext, GoOutCheckReceiver.class);
        PendingIntent locationIntent = PendingIntent.getBroadcast(myContext,
                14872, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, createHighFrequencyLocationRequest(), locationIntent);
        AppUtil.saveLocationServiceUpdateType(myContext, PreferencesDefine.LOCATION_SERVICE_UPDATE_TYPE_HIGH_FREQUENCY);
    }

    private void requestLowAccuracyLocationUpdates() {
        removeLocationUpdates();
        Intent intent = new Intent(myContext, GoOutCheckReceiver.class);
        PendingIntent locationIntent = PendingIntent.getBroadcast(myContext,
                14872, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, createLowAccuracyLocationRequest(), locationIntent);
        AppUtil.saveLocationServiceUpdateType(myContext, PreferencesDefine.LOCATION_SERVICE_UPDATE_TYPE_LOW_ACCURACY);
    }

    /**
     * Builds the same broadcast PendingIntent as the request methods to identify the registration
     * to remove.
     */
    private void removeLocationUpdates() {
        Intent intent = new Intent(myContext, GoOutCheckReceiver.class);
        PendingIntent locationIntent = PendingIntent.getBroadcast(myContext,
                14872, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, locationIntent);
    }

    /**
     * Runs the operation stored in myOperatorStatus; None does nothing. It is public, so it can
     * also be invoked outside the connect callback.
     */
    public void callMethodWithOperatorStatus(){

        switch (myOperatorStatus){
            case SetLocation:
                setLocation();
                break;
            case StartHighAccuracyLocationUpdate:
                requestHighAccuracyLocationUpdates();
                break;
            case StartHighFrequencyLocationUpdate:
                requestHighFrequencyLocationUpdates();
                break;
            case StartLowAccuracyLocationUpdate:
                requestLowAccuracyLocationUpdates();
                break;
            case StopLocationUpdate:
                removeLocationUpdates();
                break;
            default:
                break;
        }

    }
    /**
     * Only logs the code. No broadcast is sent and the stored operation stays pending, so a
     * waiting caller gets no reply.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        LogUtil.d("Connection failed: ConnectionResult.getErrorCode() = "
                + result.getErrorCode());
    }


    /**
     * Replays the deferred operation. On this path, setLocation's own start call finds the client
     * connected and requests updates directly.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        callMethodWithOperatorStatus();
    }

    /**
     * Reconnects at once; the onConnected that follows replays the last stored operation again.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        mGoogleApiClient.connect();
    }



    /**
     * Sends an implicit broadcast with action UPDATE_ACTION; the message extra carries "true",
     * "false" or "google service unavailable".
     */
    private void sendBroadCast(String message){
        Intent broadcastIntent = new Intent();
        broadcastIntent.putExtra("message", message);
        broadcastIntent.setAction("UPDATE_ACTION");
        myContext.sendBroadcast(broadcastIntent);
    }

    /**
     * Upserts the SmartEntry row for the lock: it updates first and inserts only if no row
     * matched.
     */
    private void updateSmartEntry(String smartLockId, double latitude, double longitude, boolean isPairingSmartLock) {

        ContentValues updateValues = new ContentValues();
        // Coordinates are stored as decimal strings from Double.toString.
        updateValues.put("Latitude", Double.toString(latitude));
        updateValues.put("Longitude", Double.toString(longitude));
        // A non-pairing save also enables the entry and marks it AroundHome; this class always
        // passes false.
        if(isPairingSmartLock == false){
            updateValues.put("Enabled", 1);
            updateValues.put("Status", SmartEntryContract.Status.AroundHome.getValue());
        }

        String selection = "SmartLockID = ?";
        String[] selectionArgs = {smartLockId};

        int count = myContext.getContentResolver().update(SmartLockContract.SmartEntry.CONTENT_URI, updateValues, selection, selectionArgs);
        // When no row matched, a new one is inserted with the lock id added. In the pairing case
        // it starts disabled with Unknown status.
        if(count == 0){
            if(isPairingSmartLock) {
                updateValues.put("Enabled", 0);
                updateValues.put("Status", SmartEntryContract.Status.Unknown.getValue());
            }
            updateValues.put("SmartLockID", smartLockId);
            myContext.getContentResolver().insert(SmartLockContract.SmartEntry.CONTENT_URI, updateValues);
        }
    }

}
