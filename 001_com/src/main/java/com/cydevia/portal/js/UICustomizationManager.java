/*
 * Keeps UI customization values in a client-side key/value store and batches writes to the server.
 * Reads check pending edits first and then the loaded values. The setData overloads wrap each
 * value, queue it in changedData and start a timer. sendData posts the whole batch in one RPC once
 * SAVE_DELAY ms have passed since the last write, copying it into customizationData first. If the
 * RPC fails, handleError2 re-queues the batch without overwriting newer edits. An explicit
 * callback, as setDataImmediately always supplies, skips the delay. All state is static and shared
 * by every caller.
 */
package com.cydevia.portal.js;

import com.google.gwt.core.client.Duration;
import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.navigation.PortalDataService;
import com.cydevia.alm.ui.client.navigation.PortalDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.customization.CustomizationValueBoolean;
import com.cydevia.alm.ui.shared.customization.CustomizationValueInt;
import com.cydevia.alm.ui.shared.customization.CustomizationValueListOfString;
import com.cydevia.alm.ui.shared.customization.CustomizationValueMapStringToString;
import com.cydevia.alm.ui.shared.customization.CustomizationValueMapStringToStringMap;
import com.cydevia.alm.ui.shared.customization.CustomizationValueString;
import com.cydevia.alm.ui.shared.customization.IUICustomizationValue;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UICustomizationManager {

    /**
     * Last known values, replaced as a whole by setCustomizationData and updated by each send.
     */
    private static LinkedHashMap<String, IUICustomizationValue> customizationData;
    /**
     * Edits not yet sent, or null when nothing is pending. A key mapped to null records a cleared
     * value.
     */
    private static LinkedHashMap<String, IUICustomizationValue> changedData;

    /**
     * Time of the latest queued change; sendData waits until SAVE_DELAY ms after it.
     */
    private static double lastSetTime;
    /**
     * Keeps setDataImpl from scheduling a second timer while one is pending.
     */
    private static boolean timerRunning;
    /**
     * When true, setDataImpl still queues changes but schedules no send.
     */
    private static boolean wasServerError;

    private static int SAVE_DELAY = 500;

    private static final PortalDataServiceAsync portalService = (PortalDataServiceAsync) CydeviaRPCRB.setTo(GWT.<PortalDataService> create(PortalDataService.class));

    /**
     * containsKey is used rather than a null test, so a pending null hides a loaded value and a
     * cleared key reads as null before it is sent.
     */
    public static Object getData(String key) {
        IUICustomizationValue data = null;
      
        if (changedData != null && changedData.containsKey(key)) {
            data = changedData.get(key);
        } else if (customizationData != null) {
            data = customizationData.get(key);
        }
        
        return data != null ? data.get() : null;
    }

    /**
     * This is an unchecked cast, so a stored value that is not an ArrayList throws
     * ClassCastException here.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<String> getArrayData(String key) {
        return (ArrayList<String>) getData(key);
    }

    /**
     * Missing keys and non-Boolean values both give false.
     */
    public static boolean getBooleanData(String key) {
        Object data = getData(key);

        if (data instanceof Boolean) {
            return (boolean) (Boolean) data;
        }
        return false;
    }

    /**
     * Passing a non-null callback to sendData makes it send at once whatever the delay. A null
     * callback would take the delayed path, which is why a no-op callback is supplied. Any other
     * pending edits go out in the same batch.
     */
    public static void setDataImmediately(@NotNull String key, @Nullable IUICustomizationValue data, @Nullable RPCCallback<Boolean> callback) {
        if (JSSharedUtil.areEqual(getData(key), data)) {
            // do nothing if value didn't change
            return;
        }

        if (changedData == null) {
            changedData = new LinkedHashMap<String, IUICustomizationValue>();
        }

        changedData.put(key, data);

        if (callback == null) {
            callback = new RPCCallback<Boolean>() {
                @Override
                public void callback(Boolean result) {
                }
            };
        }
        sendData(callback);
    }
    
    /**
     * Stores a pending null, which getData then reports for this key.
     */
    public static void clearValue(String key) {
        setDataImpl(key, null);
    }

    public static void setData(String key, boolean data) {
        setDataImpl(key, new CustomizationValueBoolean(data));
    }

    public static void setData(String key, int data) {
        setDataImpl(key, new CustomizationValueInt(data));
    }

    public static void setData(String key, ArrayList<String> data) {
        setDataImpl(key, new CustomizationValueListOfString(data));
    }

    public static void setData(String key, LinkedHashMap<String, String> data) {
        setDataImpl(key, new CustomizationValueMapStringToString(data));
    }

    public static void setMapData(String key, LinkedHashMap<String, ArrayList<String>> data) {
        setDataImpl(key, new CustomizationValueMapStringToStringMap(data));
    }

    public static void setData(String key, String data) {
        setDataImpl(key, new CustomizationValueString(data));
    }
    
    public static void setData(String key, IUICustomizationValue data) {
        setDataImpl(key, data);
    }
    
    /**
     * With checkChanged false the value is queued even when it equals the current one.
     */
    public static void setData(String key, IUICustomizationValue data, boolean checkChanged) {
        setDataImpl(key, data, checkChanged);
    }
    
    private static void setDataImpl(String key, IUICustomizationValue data) {
        setDataImpl(key, data, true);
    }
    
    /**
     * Every queued change resets lastSetTime, so quick edits push the send back. With writes at
     * t=0 and t=400, the timer fires at 550 and sendData sees an endTime of 900, so it reschedules
     * for 900-550+50 = 400 ms later.
     */
    private static void setDataImpl(String key, IUICustomizationValue data, boolean checkChanged) {
        if (checkChanged && JSSharedUtil.areEqual(getData(key), data)) {
            // do nothing if value didn't change
            return;
        }

        if (changedData == null) {
            changedData = new LinkedHashMap<String, IUICustomizationValue>();
        }

        changedData.put(key, data);

        lastSetTime = Duration.currentTimeMillis();

        if (!wasServerError) {
            lastSetTime = Duration.currentTimeMillis();

            if (!timerRunning) {
                // The extra 50 ms makes the timer fire after endTime, so sendData sends instead of
                // rescheduling.
                JSContext.setJSTimeout(new IJSCallback() {

                    public void callBack() {
                        timerRunning = false;
                        sendData(null);
                    }
                }, SAVE_DELAY + 50);

                timerRunning = true;
            }
        }
    }

    /**
     * Pending edits are dropped and local values emptied before the server replies, so reads
     * return null at once.
     */
    public static void clearAllData(RPCCallback<Boolean> callback) {
        changedData = null;
        customizationData = new LinkedHashMap<String, IUICustomizationValue>();
        portalService.clearAllUICustomizationData(new RPCCallback<Boolean>(callback) {
            
            @Override
            public void callback(Boolean result) {
                this.executeParentCallback(result);
            }
        });
    }

    /**
     * Sends when the delay has passed or the caller gave a callback, and otherwise reschedules
     * itself. The batch is taken and changedData is nulled before the RPC, so edits made while the
     * call is in flight start a new batch.
     */
    public static void sendData(RPCCallback<Boolean> callback) {
        if (changedData == null) {
            return;
        }
        double actualTime = Duration.currentTimeMillis();
        double endTime = lastSetTime + SAVE_DELAY;

        if (endTime <= actualTime || callback != null) {
            final LinkedHashMap<String, IUICustomizationValue> savedData = changedData;
            changedData = null;

            // Local values are updated before the server confirms the save.
            if (customizationData == null) {
                customizationData = new LinkedHashMap<String, IUICustomizationValue>();
            }
            for (String key : savedData.keySet()) {
                customizationData.put(key, savedData.get(key));
            }

            portalService.saveUICustomizationData(savedData, new RPCCallback<Boolean>(callback) {
                
                @Override
                public boolean handleError(Throwable error) {
                    // The failed batch is restored before the base handler runs. Returning true
                    // marks the error as handled.
                    handleError2(savedData);
                    super.handleError(error);
                    return true;
                }

                @Override
                public void callback(Boolean result) {
                    executeParentCallback(result);
                }
            });
        } else {
            // Waits for the time that is left plus a 50 ms margin. timerRunning is set so that
            // setDataImpl does not add a second timer.
            JSContext.setJSTimeout(new IJSCallback() {

                public void callBack() {
                    timerRunning = false;
                    sendData(null);
                }
            }, (int) (endTime - actualTime + 50));

            timerRunning = true;
        }
    }

    /**
     * Merges a failed batch back into the pending edits, and a key edited again since then keeps
     * its newer value. Nothing is scheduled here, so the merged edits go out with the next send.
     */
    protected static void handleError2(LinkedHashMap<String, IUICustomizationValue> savedData) {
        if (changedData != null) {
            for (String key : savedData.keySet()) {
                if (!changedData.keySet().contains(key)) {
                    changedData.put(key, savedData.get(key));
                }
            }
        } else {
            changedData = savedData;
        }
    }

    /**
     * Pending edits still take precedence over these values in getData.
     */
    public static void setCustomizationData(LinkedHashMap<String, IUICustomizationValue> data) {
        customizationData = data;
    }
}
