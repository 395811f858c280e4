/*
 * Client form of the shared input validation whose GWT widget is the one held by its delegate in
 * the shared base class.
 */
package com.cydevia.alm.client.widget.input;

import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.button.SharedInputValidation;

import org.jetbrains.annotations.NotNull;

public class ClientInputValidation extends SharedInputValidation implements ClientWidget {
    public ClientInputValidation(@NotNull final UiContext context, final ValueValidator validator) {
        super(context, validator);
    }

    @NotNull
    @Override
    public Widget getGwtWidget() {
        // The delegate must implement ClientWidget, otherwise the cast throws ClassCastException.
        return ((ClientWidget) getDelegate()).getGwtWidget();
    }
}
