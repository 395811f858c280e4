/*
 * Stores a user's UI data on the server by passing every read and write straight to static
 * UICustomizationDataProvider calls, keyed by string. Typed setters wrap their value in the
 * matching CustomizationValue class before storing. Nothing is buffered locally, so setValue,
 * setValueWithoutChangeCheck and setDataImmediately all store at once in the same way. sendData
 * has nothing to flush and throws instead.
 */
package com.cydevia.alm.server;

import com.cydevia.alm.shared.SharedUiDataManager;
import com.cydevia.alm.shared.SharedUiProperties;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.alm.ui.shared.customization.CustomizationValueBoolean;
import com.cydevia.alm.ui.shared.customization.CustomizationValueInt;
import com.cydevia.alm.ui.shared.customization.CustomizationValueListOfString;
import com.cydevia.alm.ui.shared.customization.CustomizationValueMapStringToString;
import com.cydevia.alm.ui.shared.customization.CustomizationValueString;
import com.cydevia.alm.ui.shared.customization.IUICustomizationValue;
import com.cydevia.portal.internal.server.rpc.UICustomizationDataProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerUiDataManager implements SharedUiDataManager {

  @Nullable
  @Override
  public <T> T getValue(@NotNull String key) {
    // The cast is unchecked because T is erased. A stored value of another type fails with
    // ClassCastException at the caller's assignment, not here.
    return (T) UICustomizationDataProvider.getUserDataValue(key);
  }

  @Override
  public boolean getBoolean(@NotNull String key) {
    Boolean value = getValue(key);
    // Null and false both give false. The null check comes before unboxing, so a missing key does
    // not throw.
    if (value != null && value) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public String getString(@NotNull String key) {
    return getValue(key);
  }

  @Override
  public void clearValue(@NotNull String key) {
    // Clearing stores null under the key through the same setter used for writes.
    UICustomizationDataProvider.setUserDataValue(key, null);
  }

  @Override
  public void setBoolean(@NotNull String key, boolean value) {
    UICustomizationDataProvider.setUserDataValue(key, new CustomizationValueBoolean(value));
  }

  @Override
  public void setInt(@NotNull String key, int value) {
    UICustomizationDataProvider.setUserDataValue(key, new CustomizationValueInt(value));
  }

  @Override
  public void setString(@NotNull String key, @NotNull String value) {
    UICustomizationDataProvider.setUserDataValue(key, new CustomizationValueString(value));
  }

  @Override
  public void setListOfString(@NotNull String key, @NotNull ArrayList<String> value) {
    UICustomizationDataProvider.setUserDataValue(key, new CustomizationValueListOfString(value));
  }

  @Override
  public void setMapStringToString(@NotNull String key, @NotNull LinkedHashMap<String, String> value) {
    UICustomizationDataProvider.setUserDataValue(key, new CustomizationValueMapStringToString(value));
  }

  @Override
  public void setValue(@NotNull String key, @NotNull IUICustomizationValue value) {
    UICustomizationDataProvider.setUserDataValue(key, value);
  }

  @Override
  public void sendData(RPCCallback<Boolean> callback) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setValueWithoutChangeCheck(@NotNull String key, @NotNull IUICustomizationValue value) {
    UICustomizationDataProvider.setUserDataValue(key, value);
  }

  @Override
  @NotNull
  public SharedUiProperties getProperties() {
    // The properties view is new on each call and backed by this manager.
    return new SharedUiProperties(this);
  }

  @Override
  public void setDataImmediately(@NotNull String key, @NotNull IUICustomizationValue value,
                                 @Nullable ICallback<Boolean> saveCallback) {
    UICustomizationDataProvider.setUserDataValue(key, value);
  }

}
