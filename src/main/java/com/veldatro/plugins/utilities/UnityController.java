/*
 * Delivers a string message to a named Unity game object through UnityPlayer.UnitySendMessage on
 * one background daemon thread, retrying with growing delays when delivery fails. The public entry
 * point stores the target object in a shared static field, checks the inputs and queues a first
 * Attempt at once. Each Attempt calls the private boolean overload and, on a failure that allows a
 * retry, schedules its successor. Because the target is read from the static field when each
 * attempt runs, a later call naming a different object also redirects retries still waiting in the
 * queue.
 */
package com.veldatro.plugins.utilities;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class UnityController implements RGDebugTags {
    /**
     * Counts retries after the first attempt, so at most six attempts run in all.
     */
    private static final int MAX_RETRY_COUNT = 5;
    private static ScheduledThreadPoolExecutor executor;
    private static String gameObject;

    public static void sendMessageToUnity(String gameObjectName, String functionName, String message) {
        gameObject = gameObjectName;
        tryToSendMessageToUnity(functionName, message);
    }

    private static synchronized ScheduledThreadPoolExecutor getExecutor() {
        if (executor == null) {
            executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "RGUnityController");
                    thread.setDaemon(true);
                    return thread;
                }
            });
            // With core timeout allowed, the single worker thread may end after 30 s idle instead
            // of living for the whole process.
            executor.setKeepAliveTime(30, TimeUnit.SECONDS);
            executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }

    /** One delivery attempt; reschedules itself with a growing delay until Unity accepts the message. */
    private static final class Attempt implements Runnable {
        private final String functionName;
        private final long lastDelayMs;
        private final String message;
        private final int retryCount;

        Attempt(String functionName, String message, int retryCount, long lastDelayMs) {
            this.functionName = functionName;
            this.message = message;
            this.retryCount = retryCount;
            this.lastDelayMs = lastDelayMs;
        }

        public void run() {
            try {
                if (UnityController.sendMessageToUnity(this.functionName, this.message)) {
                    return;
                }
                RGPluginsLog.e("RG_Utils->", "Retrying To Send Reward data To Application/Game");
                if (this.retryCount >= MAX_RETRY_COUNT) {
                    RGPluginsLog.e("RG_Utils->", "Retry 5 time, Stoping thread");
                    return;
                }
                // Delays grow fivefold from the initial 1000 ms, so the retries run 5 s, 25 s, 125
                // s, 625 s and 3125 s after each prior failure.
                long delayMs = this.lastDelayMs * 5;
                getExecutor().schedule(new Attempt(this.functionName, this.message, this.retryCount + 1, delayMs), delayMs, TimeUnit.MILLISECONDS);
            } catch (Throwable t) {
                RGPluginsLog.e("RG_Utils->", String.valueOf(t));
            }
        }
    }

    /**
     * A null message, or a null or empty function or target, is logged and dropped without queuing
     * anything.
     */
    private static void tryToSendMessageToUnity(String functionName, String message) {
        try {
            if (message == null) {
                RGPluginsLog.e("RG_Utils->", "Message is null, so not sending message to unity");
            } else if (functionName == null || functionName.isEmpty() || gameObject == null || gameObject.isEmpty()) {
                RGPluginsLog.e("RG_Utils->", "Function/gameobject is null, so not sending message to unity");
            } else {
                getExecutor().execute(new Attempt(functionName, message, 0, 1000));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /** Returns false only when a retry makes sense. */
    private static boolean sendMessageToUnity(String functionName, String message) {
        // Only a missing native link or an ordinary exception gives false. Other errors, and a
        // failed lookup of the UnityPlayer class, return true, so the attempt stops without
        // retrying.
        try {
            Class.forName("com.unity3d.player.UnityPlayer");
            try {
                UnityPlayer.UnitySendMessage(gameObject, functionName, message);
                RGPluginsLog.importantLog("UnityController->sendMessageToUnity->>Message Sent To Unity");
                return true;
            } catch (UnsatisfiedLinkError e) {
                RGPluginsLog.e("RG_Utils->", e.getMessage());
                return false;
            } catch (Exception e) {
                RGPluginsLog.e("RG_Utils->", e.getMessage());
                return false;
            } catch (NoClassDefFoundError e) {
                RGPluginsLog.e("RG_Utils->", e.getMessage());
                return true;
            } catch (Error e) {
                RGPluginsLog.d("RG_Utils->", e.getMessage());
                return true;
            }
        } catch (Exception e) {
            RGPluginsLog.e("RG_Utils->", e);
            return true;
        }
    }
}
