/*
 * Unchecked, GWT-serializable signal that the client's compiled script is out of date.
 */
package com.cydevia.alm.ui.server.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

public class ClientVersionMismatchException extends RuntimeException implements IsSerializable
{
	
	private static final long serialVersionUID = 3549568888664527794L;

}
