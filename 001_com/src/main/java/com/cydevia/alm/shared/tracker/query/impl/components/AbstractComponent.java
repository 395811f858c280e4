/*
 * Base for editor parts that show an AbstractBubbleModel in a shared widget: subclasses build the
 * widget in createWidget and copy model state into it in updateWidget. The widget is built lazily
 * by getUiProxy, and each model event reaches handle, which re-runs updateWidget. The listening
 * flag lets subclass widget handlers tell user input apart from updates pushed by the model.
 */
package com.cydevia.alm.shared.tracker.query.impl.components;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.tracker.query.impl.AbstractBubbleModel;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractComponent implements HasUiProxy, SharedEventHandler {
    private transient SharedWidget<?> widget;
    private transient AbstractBubbleModel model;

    public final AbstractBubbleModel getModel() {
        return model;
    }

    /**
     * The model must not be null, since a listener is added to it; the previous model, if any,
     * stops notifying this component.
     */
    public final void setModel(AbstractBubbleModel model) {
        if (this.model != null) {
            this.model.removeListener(this);
        }
        this.model = model;
        if (this.widget != null) {
            updateWidget();
        }
        model.addListener(this);
        this.listening = true;
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // Built only once, so later calls return the same widget whatever context they pass.
        if (widget == null) {
            widget = createWidget(context);
            if (model != null) {
                updateWidget();
            }
        }
        return widget;
    }

    /**
     * Returns already created widget.
     * @return already created widget or null if no widget is created.
     */
    protected SharedWidget<?> getWidget(){
        return widget;
    }


    /**
     * Stays false until the first setModel, so widget handlers that check it ignore events before
     * a model is attached.
     */
    protected boolean listening;

    @Override
    public void handle(@Nullable SharedEvent event) {
        // Cleared during the update so events fired by the widget while it is being set are not
        // written back into the model; finally restores it even if updateWidget throws.
        listening = false;
        try {
            updateWidget();
        } finally {
            listening = true;
        }
    }

    /**
     * Must create widget and create all the listeners.
     * @param context
     *    context object
     * @return
     *   widget created, not null.
     */
    protected abstract SharedWidget<?> createWidget(UiContext context);

    /**
     * Must update widget according the model.
     */
    protected abstract void updateWidget();

}
