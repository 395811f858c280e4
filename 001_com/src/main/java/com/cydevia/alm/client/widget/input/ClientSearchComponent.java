/*
 * Client binding of SharedSearchComponent that adds only getGwtWidget, returning the GWT widget of
 * the inherited topComposite.
 */
package com.cydevia.alm.client.widget.input;

import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.widget.SharedWidgetFactory;
import com.cydevia.alm.shared.widget.input.SharedSearchComponent;

import org.jetbrains.annotations.NotNull;

public class ClientSearchComponent extends SharedSearchComponent implements ClientWidget {

    public ClientSearchComponent(@NotNull final SharedWidgetFactory factory) {
        super(factory);
    }

    @NotNull
    @Override
    public Widget getGwtWidget() {
        // topComposite must be a ClientWidget here, or this throws a ClassCastException.
        return ((ClientWidget) topComposite).getGwtWidget();
    }

}
