/*
 * Supplies the custom field ids; FieldIdHelper and LayoutFilterFactory treat a null result as no
 * ids.
 */
package com.cydevia.alm.portal.web.shared.layouts;

import java.util.Set;

public interface ICustomFieldAccesor {
    Set getCustomFieldIds();

}
