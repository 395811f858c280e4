/*
 * A priority filter bubble that adds an interval editor to the enumerated-value bubble. The user
 * can filter either by chosen priority values or by a from/to range. When the model is in interval
 * mode, the label text and the Lucene query part come from IntervalEditor; otherwise the
 * enumerated base behaviour applies. The editor and progress widget are created in
 * addAdditionalContent. updateWidgets and applyValuesOnClose use the editor, so they depend on
 * those widgets having been built first.
 */
package com.cydevia.alm.shared.tracker.query.impl.priority;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.BubbleModelRequest;
import com.cydevia.alm.shared.tracker.query.IntervalBubbleModel;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.common.IntervalEditor;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubble;
import com.cydevia.alm.shared.tracker.query.impl.text.InputValidation;
import com.cydevia.alm.shared.tracker.query.impl.util.ProgressWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.ui.client.rpc.IRPCAwareWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PriorityBubble extends EnumeratedBubble {

    public static final String VALUES = "cydevia-BubblePanel-PriorityBubble-ValuesPanel";
    public static final String VALUES_SUBPANEL = VALUES + "-block";

    public static final String LABEL = VALUES + "-Label";
    public static final String FIELD = VALUES + "-Field";

    /**
     * Transient UI objects are skipped by Java serialization. They are set only in
     * addAdditionalContent.
     */
    private transient ProgressWidget progressWidget;
    private transient IntervalEditor intervalEditor;

    @SuppressWarnings("unused")
    private PriorityBubble() {

    }

    public PriorityBubble(@NotNull String fieldId, @NotNull String fieldLabel, @NotNull BubbleModelRequest modelRequest) {
        super(fieldId, fieldLabel, modelRequest);
    }

    @Override
    @NotNull
    public Bubble myClone() {
        // The copy gets its own clone of the model request, together with this bubble's field id
        // and label.
        return new PriorityBubble(this.fieldId, this.fieldLabel, this.modelRequest.myClone());
    }

    @Override
    protected Bubble createCompleteClone() {
        return myClone();
    }

    @Override
    @NotNull
    protected String getLabelValuePart(@NotNull UiContext context) {
        IntervalBubbleModel model = getModel();
        // isInterval holds only when neither any nor none is set and no enumerated item is chosen.
        // For example, a from bound of "2" with no items chosen yields the range label.
        if (model.isInterval()) {
            return IntervalEditor.getLabelValuePart(context, model);
        }
        return super.getLabelValuePart(context);
    }

    @Override
    @Nullable
    protected LuceneQueryPart getLuceneQueryPart() {
        IntervalBubbleModel model = getModel();
        // The negation flag is read from the model and passed to the interval query builder along
        // with the field id.
        boolean not = getModel().isNot();
        String fieldId = this.fieldId;
        if (model.isInterval()) {
            return IntervalEditor.getLuceneQueryPart(fieldId, not, model);
        }
        return super.getLuceneQueryPart();
    }

    @Override
    protected void createFilterPanel() {
        // do nothing
    }

    @Override
    protected void addAdditionalContent(@NotNull SharedPanel parent) {
        // The anonymous editor reads the listening flag and the model straight from this bubble.
        // It therefore always works on the bubble's current model and sees the flag as
        // updateWidgets changes it.
        this.intervalEditor = new IntervalEditor(this.context, InputValidation.PRIORITY) {

            @Override
            protected boolean isListening() {
                return PriorityBubble.this.listening;
            }

            @Override
            protected IntervalBubbleModel getModel() {
                return PriorityBubble.this.getModel();
            }
        };
        this.intervalEditor.createWidgets(parent);
        // The progress widget is placed inside the editor's "to" panel.
        this.progressWidget = new ProgressWidget(this.context.create(), this.intervalEditor.getToPanel());
    }

    @Override
    protected IRPCAwareWidget getProgressWidget() {
        return this.progressWidget;
    }

    @Override
    protected PriorityBubbleModel getModel() {
        return (PriorityBubbleModel) super.getModel();
    }

    @Override
    protected void updateWidgets() {
        super.updateWidgets();
        // Listening is turned off while the editor refreshes from the model, so the editor's
        // isListening reports false during that refresh. It is turned back on afterwards.
        this.listening = false;
        this.intervalEditor.updateWidgets();
        this.listening = true;
    }

    @Override
    protected boolean autoSerachFieldFocusOnModelChanges() {
        // Model changes do not move focus to the search field in this bubble.
        return false;
    }

    @Override
    protected void applyValuesOnClose() {
        // The base class applies its values first, then the interval editor applies its bounds.
        super.applyValuesOnClose();
        this.intervalEditor.applyValuesOnClose();
    }

}
