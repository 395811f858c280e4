/*
 * Hands out typed wrappers that read and write UI customization values through a
 * SharedUiDataManager, and decides how each write is saved. Every wrapper receives this instance,
 * so the send method and save callback set here apply to all writes made through any wrapper it
 * created. A write goes through setValue, which chooses one of four SendDataMethod paths and then
 * reports the outcome to the optional save callback.
 */
package com.cydevia.alm.shared;

import com.cydevia.alm.tracker.web.js.internal.querypanel.QPBlockBubbleWI;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.alm.ui.shared.customization.IUICustomizationValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SharedUiProperties implements UiProperties {

    @NotNull
    private SharedUiDataManager uiDataManager;
    /**
     * Starts as NORMAL in the constructor; changing it affects every later write, including writes
     * through wrappers created before the change.
     */
    @NotNull
    private SendDataMethod sendMethod;
    /**
     * Notified after each setValue; the two local-only paths always pass true, the immediate paths
     * pass the server's result.
     */
    @Nullable
    private ICallback<Boolean> saveCallback;

    public SharedUiProperties(@NotNull SharedUiDataManager uiDataManager) {
        this.uiDataManager = uiDataManager;
        this.sendMethod = SendDataMethod.NORMAL;
    }

    @Override
    @NotNull
    public StringSharedUiData getString(@NotNull String key) {
        // Builds a new wrapper on each call; wrappers hold only the key and this instance, so two
        // calls with the same key act on the same stored value.
        return new StringSharedUiData(key, this);
    }

    @Override
    @NotNull
    public BooleanSharedUiData getBoolean(@NotNull String key) {
        return new BooleanSharedUiData(key, this);
    }

    public void setSaveCallback(@Nullable ICallback<Boolean> saveCallback) {
        this.saveCallback = saveCallback;
    }

    public void setSendMethod(@NotNull SendDataMethod sendMethod) {
        this.sendMethod = sendMethod;
    }

    void clearValue(@NotNull String key) {
        uiDataManager.clearValue(key);
    }

    /**
     * The cast is unchecked: if the caller's T differs from the stored type, the
     * ClassCastException appears where the result is used, not here.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    <T> T getValue(@NotNull String key) {
        return (T) uiDataManager.getValue(key);
    }

    /**
     * IMEMEDIATELY and IMEMEDIATELY_WITHOUT_CHANGE_CHECK save at once and report the server's
     * result; the WITHOUT_CHANGE_CHECK methods store the value even when it looks unchanged.
     */
    void setValue(@NotNull String key, IUICustomizationValue uiValue) {
        switch (sendMethod) {
        case IMEMEDIATELY:
            uiDataManager.setDataImmediately(key, uiValue, new ICallback<Boolean>() {
                @Override
                public void callback(Boolean result) {
                    executeSaveCallback(result);
                }
            });
            break;
        // Stores the value first and only then calls sendData, so the send includes it; the
        // callback fires when the RPC returns.
        case IMEMEDIATELY_WITHOUT_CHANGE_CHECK:
            uiDataManager.setValueWithoutChangeCheck(key, uiValue);
            uiDataManager.sendData(new RPCCallback<Boolean>() {
                @Override
                public void callback(Boolean result) {
                    executeSaveCallback(result);
                }
            });
            break;
        // Local store only: no server call happens here, so the callback gets true at once.
        case WITHOUT_CHANGE_CHECK:
            uiDataManager.setValueWithoutChangeCheck(key, uiValue);
            executeSaveCallback(true);
            break;
        // Both NORMAL and any unlisted value take this path; the change-checked setValue may skip
        // a value that looks unchanged, yet the callback still receives true.
        default:
            uiDataManager.setValue(key, uiValue);
            executeSaveCallback(true);
            break;
        }
    }

    /**
     * Does nothing when no save callback is set, so writes work the same with or without a
     * listener.
     */
    private void executeSaveCallback(@NotNull Boolean result) {
        if (saveCallback != null) {
            saveCallback.callback(result);
        }
    }

    @Override
    @NotNull
    public BooleanSharedUiData getResetQuerySwitched(QPBlockBubbleWI.ResetQueryContext resetQueryContext) {
        // The key comes from the context, so each reset-query context maps to its own stored
        // boolean.
        return getBoolean(resetQueryContext.getUiDataKey());
    }

    @Override
    @NotNull
    public EnterBehaviorSharedUiData enterBehavior() {
        // Uses the shared WI_ENTER_BEHAVIOUR_KEY from UiProperties, so every caller of
        // enterBehavior reads and writes the same value.
        return new EnterBehaviorSharedUiData(UiProperties.WI_ENTER_BEHAVIOUR_KEY, this);
    }

    public enum SendDataMethod {
        NORMAL, WITHOUT_CHANGE_CHECK, IMEMEDIATELY, IMEMEDIATELY_WITHOUT_CHANGE_CHECK
    }
}
