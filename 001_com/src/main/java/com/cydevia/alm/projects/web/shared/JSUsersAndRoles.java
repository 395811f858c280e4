/*
 * Carries a list of users and a list of role names over GWT RPC. The no-argument constructor lets
 * GWT serialization create it.
 */
package com.cydevia.alm.projects.web.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.JSUser;

import java.util.ArrayList;

public class JSUsersAndRoles implements IsSerializable {
	
	public ArrayList<JSUser> users;
	public ArrayList<String> roles;

	@SuppressWarnings("RedundantNoArgConstructor")
	public JSUsersAndRoles() {
		super();
	}
}
