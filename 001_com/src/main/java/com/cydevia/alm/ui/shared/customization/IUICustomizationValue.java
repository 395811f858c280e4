/*
 * Common type for customization values, serializable by Java and by GWT RPC; get() exposes the
 * wrapped value.
 */
package com.cydevia.alm.ui.shared.customization;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public interface IUICustomizationValue extends Serializable, IsSerializable {

    Object get();

}
