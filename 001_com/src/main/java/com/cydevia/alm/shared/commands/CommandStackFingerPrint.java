/*
 * Opaque marker for an undo-stack snapshot, serializable over GWT RPC.
 */
package com.cydevia.alm.shared.commands;

import com.google.gwt.user.client.rpc.IsSerializable;

public interface CommandStackFingerPrint extends IsSerializable {

}
