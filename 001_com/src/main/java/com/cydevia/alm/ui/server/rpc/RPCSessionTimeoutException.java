/*
 * Unchecked, GWT-serializable signal that the caller's login session has expired.
 */
package com.cydevia.alm.ui.server.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

public class RPCSessionTimeoutException extends RuntimeException implements IsSerializable
{
}
