/*
 * Offers a dialog for creating a new form filter. The button and the dialog both use the same
 * localized label. OK navigates to the form filter page, passing the chosen type's and hat's names
 * and identifiers as query parameters.
 */
package com.cydevia.portal.shared.wiki.formfilter;

import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.wiki.AbstractWMRNewFormConfig;
import com.cydevia.reina.web.shared.localization.Localization;

public class WMRNewFormFilter extends AbstractWMRNewFormConfig {

	@Override
	protected String getButtonLabel() {
		return Localization.getString("administration.workItems.createNewFormFilter");
	}

	@Override
	protected String getDialogLabel() {
		return Localization.getString("administration.workItems.createNewFormFilter");
	}

	@Override
	protected void handleOK() {
		// The selected combo texts and values are appended directly to the fragment. Example: type
		// Bug/bug and hat Main/h1 give typeName=Bug&typeId=bug&hatId=h1&hatName=Main.
		NavigationControler.getInstance().navigate("#page:workitems/formfilter?typeName=" + typesCombo.getSelectedItem().getText() +
				"&typeId=" + typesCombo.getSelectedItem().getValue() + "&hatId=" + viewsCombo.getSelectedItem().getValue()+ "&hatName=" + viewsCombo.getSelectedItem().getText());
	}
}
