/*
 * Single-child panel that fills its container by setting its width and height to 100% when
 * constructed.
 */
package com.cydevia.alm.ui.client.widgets.basic;

import com.google.gwt.user.client.ui.SimplePanel;

public class BasePanel extends SimplePanel {

    public static final String PERCENT100 = "100%";

    public BasePanel() {
        super();
        setWidth(BasePanel.PERCENT100);
        setHeight(BasePanel.PERCENT100);
    }

}
