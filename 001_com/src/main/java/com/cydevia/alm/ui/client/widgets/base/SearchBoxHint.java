/*
 * A hint row, hidden at first, made of a "press" label, an Enter image, a label naming the search
 * scope and a tooltip icon, with all texts taken from Localization. setSupportShiftEnter chooses
 * between the this-project and every-project texts, and shows the tooltip icon only for the
 * this-project case.
 */
package com.cydevia.alm.ui.client.widgets.base;

import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.cydevia.reina.web.shared.localization.Localization;

public class SearchBoxHint extends HorizontalPanel {

    private Label searchForInLabel;
    private Image tooltipIcon;

    public SearchBoxHint(boolean supportShiftEnter) {
    	tooltipIcon = new Image("/cydevia/ria/images/searchHintIcon.png");
    	tooltipIcon.setTitle(Localization.getString("portal.hint.forSearchInThisProject.tooltip"));

    	searchForInLabel = new Label();
    	// Called before the widgets are added to the row. It only sets the label text and the
    	// icon's visibility, so running it this early is fine.
    	setSupportShiftEnter(supportShiftEnter);
        setStylePrimaryName("cydevia-SearchBoxHint");
        addStyleName("cydevia-WhiteShadow");
        setVisible(false);
        add(new Label(Localization.getString("portal.hint.press")));
        add(new Image("/cydevia/ria/images/enterHint.png"));
        add(searchForInLabel);
        add(tooltipIcon);
    }
    
    public void setSupportShiftEnter(boolean supportShiftEnter) {
    	if (supportShiftEnter) {
    		searchForInLabel.setText(Localization.getString("portal.hint.forSearchInThisProject"));
    	} else {
    		searchForInLabel.setText(Localization.getString("portal.hint.forSearchInEveryProject"));
    	}
		tooltipIcon.setVisible(supportShiftEnter);
    }

}
