/*
 * Lets an operation apply a source filtering to the form layout or cancel it.
 */
package com.cydevia.portal.shared.forms.condition;

import com.cydevia.alm.portal.web.shared.layouts.sections.SourceFiltering;

public interface ILayoutAccessor {

	void applyFiltering(SourceFiltering sourceFiltering);

	void cancelFiltering();

}
