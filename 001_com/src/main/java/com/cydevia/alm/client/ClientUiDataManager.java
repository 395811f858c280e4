/*
 * Backs the shared UI data contract with the browser's UICustomizationManager store. Every getter
 * and setter forwards its key and value there, and the class keeps no state of its own. getValue
 * casts the stored object to whatever type the caller expects without checking it, and the typed
 * getters build on that.
 */
package com.cydevia.alm.client;

import com.cydevia.alm.shared.SharedUiDataManager;
import com.cydevia.alm.shared.SharedUiProperties;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.alm.ui.shared.customization.IUICustomizationValue;
import com.cydevia.portal.js.UICustomizationManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientUiDataManager implements SharedUiDataManager {

    @Override
    @Nullable
    public <T> T getValue(@NotNull String key) {
        // The cast is unchecked, so the stored value's type is not verified here.
        return (T) UICustomizationManager.getData(key);
    }

    @Override
    public boolean getBoolean(@NotNull String key) {
        Boolean value = getValue(key);
        // A missing key reads as false instead of null.
        return value == null ? false : value;
    }

    @Override
    public String getString(@NotNull String key) {
        return getValue(key);
    }

    @Override
    public void clearValue(@NotNull String key) {
        UICustomizationManager.clearValue(key);
    }

    @Override
    public void setBoolean(@NotNull String key, boolean value) {
        UICustomizationManager.setData(key, value);
    }

    @Override
    public void setInt(@NotNull String key, int value) {
        UICustomizationManager.setData(key, value);
    }

    @Override
    public void setString(@NotNull String key, @NotNull String value) {
        UICustomizationManager.setData(key, value);
    }

    @Override
    public void setListOfString(@NotNull String key, @NotNull ArrayList<String> value) {
        UICustomizationManager.setData(key, value);
    }

    @Override
    public void setMapStringToString(@NotNull String key, @NotNull LinkedHashMap<String, String> value) {
        UICustomizationManager.setData(key, value);
    }

    @Override
    public void setValue(@NotNull String key, @NotNull IUICustomizationValue value) {
        UICustomizationManager.setData(key, value);
    }

    @Override
    public void setValueWithoutChangeCheck(@NotNull String key, @NotNull IUICustomizationValue value) {
        // The only setter that passes false as setData's extra flag; the others use the
        // two-argument form.
        UICustomizationManager.setData(key, value, false);
    }

    @Override
    public void sendData(RPCCallback<Boolean> callback) {
        UICustomizationManager.sendData(callback);
    }

    @Override
    public void setDataImmediately(@NotNull String key, @NotNull IUICustomizationValue value, @Nullable final ICallback<Boolean> saveCallback) {
        // A null saveCallback is passed on as null rather than wrapped; otherwise the wrapper
        // forwards the RPC result to the ICallback unchanged.
        UICustomizationManager.setDataImmediately(key, value, saveCallback == null ? null : new RPCCallback<Boolean>() {

            @Override
            public void callback(Boolean result) {
                saveCallback.callback(result);
            }
        });
    }

    @Override
    @NotNull
    public SharedUiProperties getProperties() {
        // Returns a new SharedUiProperties view over this manager on each call.
        return new SharedUiProperties(this);
    }
}
