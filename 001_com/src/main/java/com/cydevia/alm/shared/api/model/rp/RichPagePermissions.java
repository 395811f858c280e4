package com.cydevia.alm.shared.api.model.rp;

import com.cydevia.alm.shared.api.model.ModelObjectPermissions;

/**
 * Page rights: the common model object rights plus widget editing.
 */
public interface RichPagePermissions extends ModelObjectPermissions
{

	/**
	 * Whether the user may change the widgets of the page.
	 */
	boolean modifyWidgets();
}
