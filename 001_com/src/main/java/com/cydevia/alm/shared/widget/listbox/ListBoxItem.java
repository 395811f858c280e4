/*
 * Marker for list box entries, combining HasUiProxy with serializability for Java and GWT RPC.
 */
package com.cydevia.alm.shared.widget.listbox;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.HasUiProxy;

import java.io.Serializable;

public interface ListBoxItem extends HasUiProxy, Serializable, IsSerializable {

}
