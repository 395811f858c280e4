/*
 * Operation kinds passed to moduleOperationPermitted; IsSerializable lets GWT RPC send them.
 */
package com.cydevia.alm.ui.client.tracker;

import com.google.gwt.user.client.rpc.IsSerializable;

public enum ModuleOperation implements IsSerializable {
    READ, CREATE, DELETE;
}
