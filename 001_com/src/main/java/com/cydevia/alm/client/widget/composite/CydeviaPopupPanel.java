/*
 * Overrides PopupPanel's protected getGlassElement as public so other code can reach the glass
 * element; otherwise behaves like PopupPanel.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.PopupPanel;

public class CydeviaPopupPanel extends PopupPanel {

    public CydeviaPopupPanel(boolean autoHide, boolean modal) {
        super(autoHide, modal);
    }

    @Override
    public Element getGlassElement() {
        return super.getGlassElement();
    }

}
