/*
 * Serializable user row for the license usage table: the user id, login state and the license
 * types held, starting from an empty list.
 */
package com.cydevia.alm.ui.shared.wiki.license;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.JSLicenseType;

import java.util.ArrayList;
import java.util.List;

public class JSLicenseUser implements IsSerializable {
    public String userId;
    public boolean isLoggedIn;
    public List<JSLicenseType> licenses = new ArrayList<JSLicenseType>();
}
