/*
 * Measures internet reachability by timing an HTTPS request to a configurable URL. The result is
 * classified as NONE, GOOD, AVERAGE or BAD by elapsed whole seconds and stored in static volatile
 * fields read by the public getters. Probes come from one check in initializeInternetMonitoring
 * and from a polling loop that the start and stop methods control through a flag and a generation
 * counter. Each probe sends a message to the game object and function set by
 * initializeInternetMonitoring only when status or strength changed, so that method should run
 * before monitoring starts.
 */
package com.veldatro.plugins.utilities;

import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;

import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

public class RGInternetConnectionUtil {
    /**
     * getReachabilityStrength returns these ordinals (NONE 0, GOOD 1, AVERAGE 2, BAD 3), so
     * reordering the constants changes the values callers receive.
     */
    private enum ReachabilityStrength{NONE,GOOD,AVERAGE,BAD}

    private static volatile String urlToPing = "https://clients1.game.example/date.txt";
    private static volatile int updateTimeIntervalInSec = 5;
    /**
     * Thresholds are compared against whole seconds. badReachableTime is also the connect timeout
     * and the read timeout.
     */
    private static volatile int goodReachableTime = 2;
    private static volatile int averageReachableTime = 7;
    private static volatile int badReachableTime = 10; //including this time
    private static volatile boolean isInternetReachable=false;
    /**
     * Starts at 0, the NONE ordinal. Together with lastStrength 0 and lastInternetStatus false,
     * this means a first probe that finds no connection sends no callback.
     */
    private static volatile int reachabliltyStrength;
    private static volatile boolean isInternetMonitorInProgress;
    private static volatile boolean canMonitorInternetConn=true;
    /** Bumped by each start, so a loop that a newer start replaced ends on its own. */
    private static final AtomicInteger monitorGeneration = new AtomicInteger();
    private static RGNetworkChangeReceiver networkChangeReceiver;
    private static String gameObjectName;
    private static String internetChangeReceiverFunction;
    private static volatile boolean lastInternetStatus;
    private static volatile int lastStrength;


    /**
     * The values are not checked. They must ascend, otherwise a band can never match: with good 5
     * and average 3, AVERAGE would need a time above 5 and at most 3.
     */
    public static void setReachabilityStrengthTime(int goodTimeInSec, int averageTimeInSec, int badTimeInSec) {
        goodReachableTime = goodTimeInSec;
        averageReachableTime = averageTimeInSec;
        badReachableTime = badTimeInSec;
    }

    public static void initializeInternetMonitoring (Context context,
                                                     String urlToPing, int updateIntervalInSec,
                                                     String gameObjectName,
                                                     String functionName){
        RGPluginsLog.d("URL to ping from game: " + urlToPing);
        RGPluginsLog.d("Update Time Interval: " + updateIntervalInSec);
        RGInternetConnectionUtil.urlToPing = urlToPing;
        updateTimeIntervalInSec = updateIntervalInSec;
        RGInternetConnectionUtil.gameObjectName = gameObjectName;
        internetChangeReceiverFunction = functionName;
        // Registers only when a context is given and no receiver exists yet, so repeated
        // initialization does not register twice.
        registerNetworkChangeReceiver(context);
        checkInternetConnectivity();

    }

    public static void startMonitoringInternetConnection(){
        if(isInternetMonitorInProgress){
            RGPluginsLog.d("Internet Monitoring already in progress");
            return;
        }
        RGPluginsLog.d("URL to ping from game: " + urlToPing);
        // Set here, not in the task, so a second start before the task runs finds it in progress.
        isInternetMonitorInProgress = true;
        canMonitorInternetConn =true;
        // Captured so the loop below can tell whether a later start has replaced it.
        final int generation = monitorGeneration.incrementAndGet();
        // On the pool, not AsyncTask's serial executor, which this endless loop would block.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                RGPluginsLog.d("Start Monitor Internet Connection");
                // Runs until stopMonitoringInternetConnection clears the flag or a later start
                // replaces this loop. That can take up to one sleep interval. Exceptions are
                // swallowed, so an interrupted sleep just starts the next round.
                while (canMonitorInternetConn && generation == monitorGeneration.get()){
                    try{
                        canAccessInternet(urlToPing);
                        // The interval is converted to milliseconds; the default of 5 sleeps 5000
                        // ms between probes.
                        Thread.sleep((updateTimeIntervalInSec)* 1000);
                    }catch (Exception ignored){}
                }
                // A replaced loop leaves the flag to the loop that replaced it.
                if (generation == monitorGeneration.get()) isInternetMonitorInProgress = false;
                RGPluginsLog.d("IsInternetMonitorInProgress: " +isInternetMonitorInProgress);

            }
        });
    }

    /**
     * A running loop sees the cleared flag only after its current probe and sleep. The receiver is
     * also unregistered, and a later start does not register it again; only
     * initializeInternetMonitoring does.
     */
    public static void stopMonitoringInternetConnection(){
        RGPluginsLog.d("Stop Monitor Internet Connection");
        canMonitorInternetConn = false;
        isInternetMonitorInProgress = false;
        if(networkChangeReceiver!=null) {
            networkChangeReceiver.unregisterReceiver();
            networkChangeReceiver = null;
        }
    }


    /**
     * A failed request leaves timeToRequest at -1 and reachability false, which gives NONE.
     * Integer division truncates the elapsed time: 2.9 s becomes 2, which is GOOD with the default
     * thresholds.
     */
    private static void canAccessInternet(String urlString) {
        long timeToRequest =-1;
        try {
            long startTime = System.currentTimeMillis();
            URL url = new URL(urlString);

            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestProperty("User-Agent", "Test");
            urlConnection.setRequestProperty("Connection", "Close");
            urlConnection.setConnectTimeout(badReachableTime * 1000); //timeout of badReachableTime seconds
            urlConnection.setReadTimeout(badReachableTime * 1000);
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            urlConnection.disconnect();
            RGPluginsLog.d("Response Code: " + responseCode);
            // Only 200 and 204 count as reachable; any other response sets reachable false even
            // though a time was measured.
            boolean isSuccess = (responseCode == 204 ||responseCode == 200); //http status
            long endTime = System.currentTimeMillis();
            timeToRequest = (endTime - startTime) / 1000; //in seconds
            isInternetReachable = isSuccess;

        } catch (Exception e) {
            isInternetReachable = false;
            e.printStackTrace();
        }
        // Runs after both success and failure, so every probe updates the strength and may notify.
        setReachabilityStrength(timeToRequest);
        callUnityCallbackFunction();
    }


    /**
     * With the defaults 2/7/10, a 5 s probe is AVERAGE. Connect and read each have their own
     * timeout, so a reachable probe can take 12 s and still land in NONE while isInternetReachable
     * stays true.
     */
    private static void setReachabilityStrength(long time){
        if(!isInternetReachable){
            reachabliltyStrength = ReachabilityStrength.NONE.ordinal();
        }else if(time>=0 && time<=goodReachableTime){
            reachabliltyStrength = ReachabilityStrength.GOOD.ordinal();
        }else if(time>goodReachableTime && time<=averageReachableTime){
            reachabliltyStrength = ReachabilityStrength.AVERAGE.ordinal();
        }else if(time>averageReachableTime&& time<=badReachableTime){
            reachabliltyStrength = ReachabilityStrength.BAD.ordinal();
        }else{
            reachabliltyStrength = ReachabilityStrength.NONE.ordinal();
        }
    }

    /**
     * The payload is a fixed string, so the receiving function must query the getters for the new
     * state. The last values are recorded either way, so only changes trigger a message.
     */
    private static void callUnityCallbackFunction() {
        if(lastStrength!=reachabliltyStrength || lastInternetStatus != isInternetReachable) {
            UnityController.sendMessageToUnity(gameObjectName, internetChangeReceiverFunction, "hello");
        }

        lastStrength = reachabliltyStrength;
        lastInternetStatus = isInternetReachable;
    }

    /**
     * Runs one probe off the calling thread on AsyncTask's default executor.
     */
    static void checkInternetConnectivity() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                RGInternetConnectionUtil.canAccessInternet(urlToPing);
            }
        });

    }

    private static void registerNetworkChangeReceiver(Context context) {
        if(context!=null && networkChangeReceiver ==null){
            networkChangeReceiver = new RGNetworkChangeReceiver(context);
            context.registerReceiver(networkChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
    }


    /**
     * Reflects the latest probe only; it is false until a probe succeeds.
     */
    public static boolean isInternetAvailable() {
        return isInternetReachable;
    }

    public static int getReachabilityStrength() {
        return reachabliltyStrength;
    }

    public static boolean isInternetMonitoringInProgress() {
        return isInternetMonitorInProgress;
    }
}
