package com.cydevia.alm.shared.tracker.query.impl.components;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedToggleButton;

import org.jetbrains.annotations.Nullable;

/**
 * Single toggle button bound to the model's not flag: a click passes the new toggled state to
 * model.not(...), and model updates set the toggle from isNot().
 */
public class NotComponent extends AbstractComponent {

    
    public static final String NOT = "cydevia-BubblePanel-EditPanel-Not";
    
    @Override
    protected SharedWidget<?> createWidget(UiContext context) {
        final SharedToggleButton not = context.create().button().toggle() 
                .setStylePrimaryName(NOT).ensureDebugId("not");
        not.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // Skipped while the base class is pushing model state into the button, and before
                // any model is set.
                if (NotComponent.this.listening) {
                    NotComponent.this.getModel().not(not.isToggled());
                }
            }
        });
        return not;
    }

    @Override
    protected void updateWidget() {
        getWidget().setToggled(getModel().isNot());
    }
    
    @Override
    protected SharedToggleButton getWidget(){
        return (SharedToggleButton) super.getWidget();
    }

}
