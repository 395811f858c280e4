/*
 * Structure pairing a hyperlink URI string with its role option, under keys uri and role.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.model.IStructure;

public interface IHyperlinkStruct extends IStructure {
    String KEY_URI = "uri";

    String getUri();

    String KEY_ROLE = "role";

    IHyperlinkRoleOpt getRole();

}
