/*
 * A query bubble for a numeric field whose value is either plain text, any/none, or a from/to
 * interval held in a NumericBubbleModel. addEditors creates an inner interval editor and registers
 * it as a model listener, so every model notification rebuilds its widgets. While the model is an
 * interval, the label and Lucene query part come from IntervalEditor's static helpers. Otherwise
 * they fall back to GenericBubble, except that custom fields may answer any/none first.
 * initializeFrom copies a range query into the model, whose setters call the InputValidation set
 * through setValidation.
 */
package com.cydevia.alm.shared.tracker.query.impl.text;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.tracker.query.IntervalBubbleModel;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.common.IntervalEditor;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NumericBubble extends GenericBubble {

    /**
     * Connects the shared interval editor to this bubble's model and redraws its widgets on each
     * model notification.
     */
    private class NumericIntervalEditor extends IntervalEditor implements SharedEventHandler {

        /**
         * Reported through isListening; it is false only while initWidgets writes model values
         * into the widgets.
         */
        private boolean listening;

        public NumericIntervalEditor(UiContext context, InputValidation validation) {
            super(context, validation);
        }

        @Override
        protected IntervalBubbleModel getModel() {
            return NumericBubble.this.getModel();
        }

        @Override
        protected boolean isListening() {
            return listening;
        }

        /**
         * The finally block turns listening back on even if an update or validation throws, so the
         * editor cannot be left not listening.
         */
        public void initWidgets() {
            listening = false;
            try {
                updateWidgets();
                validateFrom();
                validateTo();
            } finally {
                listening = true;
            }
        }

        /**
         * Called for each model notification registered in addEditors; the event itself is ignored
         * and may be null.
         */
        @Override
        public void handle(@Nullable SharedEvent event) {
            initWidgets();
        }

        @Override
        public void createWidgets(SharedPanel parent) {
            super.createWidgets(parent);
            // The widgets get the current model values as soon as they exist, before any
            // notification arrives.
            initWidgets();
        }

    }

    /**
     * Assigned only in addEditors, so initEditors throws a NullPointerException if it runs before
     * addEditors.
     */
    private transient NumericIntervalEditor intervalEditor;

    private NumericBubble() {
    }

    public NumericBubble(String fieldId, String fieldLabel, boolean isCustom, boolean showAnyNone) {
        super(fieldId, fieldLabel, new NumericBubbleModel(isCustom, showAnyNone), showAnyNone);
    }

    public NumericBubble(String fieldId, String fieldLabel, @NotNull NumericBubbleModel model,
            boolean showAnyNone) {
        super(fieldId, fieldLabel, model, showAnyNone);
    }

    @Override
    protected GenericBubble createClone() {
        return new NumericBubble(fieldId, fieldLabel, (NumericBubbleModel) model.myClone(), showAnyNone);
    }

    @Override
    @NotNull
    protected String getIndexName() {
        // Interval takes precedence over custom; for fieldId "size" an interval gives "size.1", a
        // custom non-interval field gives "size.KEY", and any other case gives "size".
        return getModel().isInterval() ? fieldId + ".1" : getModel().isCustom() ? fieldId + ".KEY"
                : fieldId;
    }

    @Override
    protected void addEditors() {
        super.addEditors();

        // Listener registration comes after createWidgets, which already filled the widgets from
        // the model.
        intervalEditor = new NumericIntervalEditor(context, getValidation());
        intervalEditor.createWidgets(editPanel);
        model.addListener(intervalEditor);
    }

    @Override
    protected void initEditors() {
        // The interval widgets are refreshed before the generic editors are.
        intervalEditor.initWidgets();
        super.initEditors();
    }

    @Override
    @NotNull
    protected String getLabelValuePart(@NotNull UiContext context) {
        NumericBubbleModel model = getModel();
        if (model.isInterval()) {
            return IntervalEditor.getLabelValuePart(context, model);
        }
        return super.getLabelValuePart(context);
    }

    private NumericBubbleModel getModel() {
        return (NumericBubbleModel) model;
    }

    @Override
    @Nullable
    protected LuceneQueryPart getLuceneQueryPart() {
        final NumericBubbleModel model = getModel();
        final boolean not = model.isNot();
        final String fieldId = this.fieldId;

        if (model.isInterval()) {
            return IntervalEditor.getLuceneQueryPart(fieldId, not, model);
        }

        return getLuceneQueryPartWithoutInterval();
    }

    /**
     * For custom fields a fresh part for this field is offered to handleAnyNone, and it is
     * returned only when that call reports it handled; every other case uses the generic query
     * part.
     */
    protected LuceneQueryPart getLuceneQueryPartWithoutInterval() {
        if (model.isCustom()) {
            LuceneQueryPart part;
            part = new LuceneQueryPart(fieldId);
            if (handleAnyNone(part, model)) {
                return part;
            }
        }
        return super.getLuceneQueryPart();
    }

    @Override
    public void setValidation(@NotNull InputValidation validation) {
        super.setValidation(validation);
        // The model needs the same validation, because its query-value conversions and interval
        // limits come from it.
        getModel().setValidation(validation);
    }

    @Override
    public boolean initializeFrom(@NotNull LuceneQueryPart initialQuery) {
        // Queries without a range go through the generic path; a range query sets both bounds and
        // the negation and always reports success.
        if (!initialQuery.isRangeSet()) {
            return super.initializeFrom(initialQuery);
        }

        // Each setter fires its own model notification, so the editor redraws once per changed
        // bound.
        getModel().setFromQueryValue(initialQuery.getFrom());
        getModel().setToQueryValue(initialQuery.getTo());
        getModel().not(initialQuery.isNegative());
        return true;

    }

    @Override
    protected String getLabelForTextField() {
        return context.localization().getString("bubblePanel.numericBubble.Label");
    }

}
