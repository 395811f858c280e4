/*
 * Stores UI customization values by key and sends them to the server. SharedUiProperties picks
 * among its setters: setValue for a plain change, setValueWithoutChangeCheck to store even an
 * apparently unchanged value, sendData to push stored data with an RPC callback, and
 * setDataImmediately to store and save in one step with its own callback. Typed getters and
 * setters cover booleans, ints, strings, string lists and string maps.
 */
package com.cydevia.alm.shared;

import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.alm.ui.shared.customization.IUICustomizationValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SharedUiDataManager {

    @NotNull
    SharedUiProperties getProperties();

    @Nullable
    <T> T getValue(@NotNull String key);

    void setValue(@NotNull String key, @NotNull IUICustomizationValue uiValue);

    boolean getBoolean(@NotNull String key);

    String getString(@NotNull String key);

    void clearValue(@NotNull String key);

    void setBoolean(@NotNull String key, boolean value);

    void setInt(@NotNull String key, int value);

    void setString(@NotNull String key, @NotNull String value);

    void setListOfString(@NotNull String key, @NotNull ArrayList<String> value);

    void setMapStringToString(@NotNull String key, @NotNull LinkedHashMap<String, String> value);

    /**
     * Pairs with setValueWithoutChangeCheck in SharedUiProperties; it is called right after that
     * method so the stored value reaches the server.
     */
    void sendData(RPCCallback<Boolean> rpcCallback);

    void setValueWithoutChangeCheck(@NotNull String key, @NotNull IUICustomizationValue uiValue);

    void setDataImmediately(@NotNull String key, @NotNull IUICustomizationValue uiValue, @Nullable ICallback<Boolean> callback);
}
