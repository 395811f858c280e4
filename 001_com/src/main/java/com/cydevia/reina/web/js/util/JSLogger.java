/*
 * Logs client messages by level, mirrors them to a local callback and history in debug mode, and
 * batches every logged line for sending to a server debug service. Error and info messages are
 * always queued; debug, stack-trace and assert output are queued only when debug mode is on.
 * debug2 queues a line and arms a one-second timer. sendMessages then waits until no message has
 * arrived for 500 ms before sending the whole batch in one RPC. After a failed send, no further
 * sends are scheduled.
 */
package com.cydevia.reina.web.js.util;

import com.google.gwt.core.client.Duration;
import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.debug.DebugService;
import com.cydevia.alm.ui.client.debug.DebugServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.reina.web.js.dom.JSContext;

import java.util.ArrayList;

public class JSLogger {
    
    private static boolean debugMode = false;
    
    public static void logStackTrace(String msg) {
        if (!debugMode)
            return;
        debug2("Message: " + msg + ", STACK TRACE:" + JSContext.getStackTrace());
    }
    
    public static void logStackTrace() {
        if (!debugMode)
            return;
        debug2("STACK TRACE: " + JSContext.getStackTrace());
    }
    
    public static void assertLog(boolean assertCondition, String message) {
        if (debugMode && !assertCondition) {
            debug2("Assertation ERROR: " + message + ", STACK TRACE:" + JSContext.getStackTrace());
        }
    }
    
    public static interface Callback {
        void debug(String timeStr, String callerName, String msg);
    }

    public static class Msg {
        public String time;
        public String method;
        public String msg;
        public Msg(String time, String method, String msg) {
            this.time = time;
            this.method = method;
            this.msg = msg;
        }
    }
    
    /**
     * Receives each message while debug mode is on; it stays null unless a caller sets it.
     */
    public static Callback callback = null;
    /**
     * Local history, capped at maxCount by dropping the oldest entry.
     */
    public static ArrayList<Msg> oldMsgs = new ArrayList<Msg>();
    public static int maxCount = 10000;
    
    private static boolean wasServerError = false;
    
    private static final DebugServiceAsync service =  (DebugServiceAsync) CydeviaRPCRB.setTo(GWT.create(DebugService.class));
    
    private JSLogger() {
    }
    
    private static ArrayList<String> msgsToSend = new ArrayList<String>();
    private static double lastMsgTime;
    private static boolean timerRunning;
    
    public static void error(String msg, Throwable th) {
        debug2("ERROR: " + msg + " "+ getExceptionDetails(th));
    }
    
    public static void error(String msg) {
        debug2("ERROR: " + msg);
    }
    
    public static void info(String msg, Throwable th) {
        debug2("INFO: " + msg + " "+ getExceptionDetails(th));
    }
    
    public static void info(String msg) {
        debug2("INFO: " + msg);
    }
    
    public static void debug(String msg, Throwable th) {
        if (debugMode)
            debug2("DEBUG: " + msg + " "+ getExceptionDetails(th));
    }
    
    public static void debug(String msg) {
        if (debugMode)
            debug2("DEBUG: " + msg);
    }
    
    private static void debug2(String msg) {
        String timeStr = JSContext.getDegugTimeStr();
        // The caller name stays empty on this path; only the public clientDebug(String) looks it
        // up.
        String callerName = "";
        clientDebug(timeStr, callerName, msg);
        msgsToSend.add(timeStr + " " + callerName + " " + msg);
        // Every line still joins the batch, but once a server error has occurred no timer is
        // armed, so the batch is not sent.
        if (!wasServerError) {
            lastMsgTime = Duration.currentTimeMillis();
            // Only one timer is pending at a time; later messages just push lastMsgTime forward.
            if (!timerRunning) {
                timerRunning = true;
                JSContext.setJSTimeout(new IJSCallback() {
                    public void callBack() {
                        sendMessages();
                    }
                }, 1000);
            }
        }
    }
    
    private static void clientDebug(String timeStr, String callerName, String msg) {
        if (!debugMode)
            return;
        if (callback != null) {
            callback.debug(timeStr, callerName, msg);
        }
        // At the cap, for example 10000 entries, the first entry is removed before the new one is
        // added, so the size stays at maxCount.
        if (oldMsgs.size() >= maxCount)
            oldMsgs.remove(0);
        oldMsgs.add(new Msg(timeStr, callerName, msg));
    }
    
    public static void clientDebug(String msg) {
        if (!debugMode)
            return;
        String timeStr = JSContext.getDegugTimeStr();
        String callerName = JSContext.getCallerName();
        clientDebug(timeStr, callerName, msg);
    }
    
    private static void sendMessages() {
        double actualTime = Duration.currentTimeMillis();
        // Sends only after a 500 ms quiet period. Example: with messages at 0 and 800 ms, the
        // check at 1000 finds 800 + 500 > 1000 and re-checks at 1500, which sends.
        if (lastMsgTime + 500 < actualTime) {
            service.debug(msgsToSend.toArray(new String[msgsToSend.size()]),
                    new RPCCallback<Void>() {
                
                public void callback(Void result) {
                }
                
                /**
                 * On server error.
                 * @param caught Thrown exception
                 * @return true if error was successfully handled here
                 */
                public boolean handleError(Throwable caught) {
                    // Nothing resets this flag, so debug2 arms no further timers.
                    wasServerError = true;
                    return true;
                }
            });            
            // The batch was already copied into the array, so a fresh list starts the next batch.
            // Clearing timerRunning lets debug2 arm a new timer.
            msgsToSend = new ArrayList<String>();
            timerRunning = false;
        } else 
            JSContext.setJSTimeout(new IJSCallback() {
            public void callBack() {
                sendMessages();
            }
        }, 500);
    }

    /**
     * Returns an empty string for null, or if toString itself throws, so building a log line never
     * fails on the exception object.
     */
    public static String getExceptionDetails(Throwable th) {
        try {
            if (th == null)
                return "";
            return th.toString();
        } catch (Exception e) {
        }
        return "";
    }

    public static void setDebugMode(boolean debugMode) {
        JSLogger.debugMode = debugMode;
    }
}
