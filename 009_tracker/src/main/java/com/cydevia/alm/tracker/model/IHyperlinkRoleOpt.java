/*
 * Marker option type for the roles returned by IHyperlinkStruct.getRole.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.IEnumOption;

public interface IHyperlinkRoleOpt extends IEnumOption {


}
