/*
 * Shows optional Any and None toggle links in one horizontal panel, grouped as radio buttons, and
 * keeps them in step with the model's any and none flags. A link whose label is null is not
 * created. Picking a link calls the model's any() or none(). That callback acts only while the
 * base class's listening flag is set, so toggles made by updateWidget do not loop back into the
 * model.
 */
package com.cydevia.alm.shared.tracker.query.impl.components;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.tracker.query.impl.AbstractBubble;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedRadioButtonGroup;
import com.cydevia.alm.shared.widget.button.SharedToggleButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import org.jetbrains.annotations.Nullable;

public class AnyNoneComponent extends AbstractComponent {

    private static final String COMPOSITE = "cydevia-BubblePanel-AnyNoneComposite";
    
    public static final String ANY = "cydevia-BubblePanel-AnyNoneComposite"+"-Any";
    
    public static final String NONE = "cydevia-BubblePanel-AnyNoneComposite"+"-None";

    
    private transient SharedToggleButton anyLabel;
    private transient SharedToggleButton noneLabel;
    
    private final String anyLabelString;
    private final String noneLabelString;

    /**
     * Either label may be null to leave out that link; with both null the panel stays empty.
     */
    public AnyNoneComponent(@Nullable String anyLabel, @Nullable String noneLabel) {
        this.anyLabelString = anyLabel;
        this.noneLabelString = noneLabel;
    }

    @Override
    protected void updateWidget() {
        // Each link is still null if its label was null or the widget has not been built, so only
        // existing links are synced.
        if(anyLabel!=null){
            anyLabel.setToggled(getModel().isAny());
        }
        if(noneLabel!=null){
            noneLabel.setToggled(getModel().isNone());
        }
    }

    @Override
    protected SharedWidget<?> createWidget(UiContext context) {
       
        SharedPanel widget = context.create().composite().horizontalPanel()
                .setStylePrimaryName(COMPOSITE);

        
        // Holds the last link added, so that link is sized to 100% within the panel.
        SharedWidget<?> lastWidget = null;
        SharedRadioButtonGroup radioButtonGroup = new SharedRadioButtonGroup();
        if (anyLabelString != null) {
            anyLabel = AbstractBubble.createHyperlink(context).setLabel(anyLabelString).ensureDebugId(ANY);
            widget.add(anyLabel);
            radioButtonGroup.registerButton(anyLabel);
            lastWidget = anyLabel;
        }
        if (noneLabelString != null) {
            noneLabel = AbstractBubble.createHyperlink(context).setLabel(noneLabelString).ensureDebugId(NONE);
            widget.add(noneLabel);
            radioButtonGroup.registerButton(noneLabel);
            lastWidget = noneLabel;
        }

        if (lastWidget != null) {
            widget.setSize(lastWidget, "100%");
        }
        radioButtonGroup.setSelectionListener(new SharedEventHandler() {
            
            @Override
            public void handle(@Nullable SharedEvent event) {
                if (AnyNoneComponent.this.listening) {
                    // Any selection other than the Any link, such as the None link, is treated as
                    // None.
                    if (radioButtonGroup.getSelected() == anyLabel) {
                        getModel().any();
                    } else {
                        getModel().none();
                    }
                }
            }
        });
        
        
        
        return widget;
    }
    

    

}
