/*
 * Lays out an Any/None link pair and a Not toggle on one line and binds both to one bubble model.
 * The model may be given before or after the widget exists: connectToModel only stores it until
 * getUiProxy has created the components, and getUiProxy then connects the stored model itself.
 */
package com.cydevia.alm.shared.tracker.query.impl.components;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.tracker.query.impl.AbstractBubbleModel;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Panel with two components. It can be simple enum bubble reduced to one line
 */
public class OneLineAnyNonePanel implements HasUiProxy {

    private String anyLabelString;
    private String noneLabelString;
    private AnyNoneComponent anyNoneComponent;
    private SharedPanel widget;
    private NotComponent notComponent;
    private AbstractBubbleModel model;

    public OneLineAnyNonePanel(@Nullable String anyLabel, @Nullable String noneLabel) {
        this.anyLabelString = anyLabel;
        this.noneLabelString = noneLabel;
    }

    /**
     * Takes the Any and None labels from the localized strings of the enumerated bubble.
     */
    public OneLineAnyNonePanel(UiContext context) {
        this(context.localization().getString("bubblePanel.enumeratedBubble.Any"),
                context.localization().getString("bubblePanel.enumeratedBubble.None"));
    }
    
    public void connectToModel(final AbstractBubbleModel model) {
        this.model = model;

        // Both components are created together in getUiProxy, so one null check covers both.
        if (anyNoneComponent != null) {
            anyNoneComponent.setModel(model);
            notComponent.setModel(model);
        }
        
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        if (widget == null) {
            anyNoneComponent = new AnyNoneComponent(anyLabelString, noneLabelString);
            notComponent = new NotComponent();

            // The Any/None component's horizontal panel becomes the whole line, with the Not
            // toggle appended after the links.
            widget = (SharedPanel) anyNoneComponent.getUiProxy(context);
            widget.add(notComponent.getUiProxy(context));
            if(model != null){
                connectToModel(model);
            }
        }
        return widget;
    }
}
