/*
 * Implements a free-text query bubble. A GenericBubbleModel holds the text and the any/none/not
 * flags, an edit panel lets the user change them, and getLuceneQueryPart turns the model into a
 * LuceneQueryPart whose values are the search terms. The panel is built on the first
 * getEditWindowContent call; later calls only reload the editor from the model. Each model change
 * then refreshes the bubble label and reruns the search. initializeFrom goes the other way and
 * fills the model from an existing query part. An optional InputValidation converts text into
 * query form and back on both paths.
 */
package com.cydevia.alm.shared.tracker.query.impl.text;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.AbstractBubble;
import com.cydevia.alm.shared.tracker.query.impl.components.NotComponent;
import com.cydevia.alm.shared.tracker.query.impl.components.OneLineAnyNonePanel;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenericBubble extends AbstractBubble {

    protected GenericBubbleModel model;
    /**
     * editPanel and editor stay null until the first getEditWindowContent call builds them;
     * initEditors, setFocusLater and applyValuesOnClose go through editor.
     */
    protected transient SharedPanel editPanel;
    protected transient GenericBubbleEditor editor;
    protected boolean showAnyNone;
    protected String hint;
    /**
     * With validation null, the text is split into space-separated terms. Otherwise the text goes
     * to the query whole, through textToQuery, and initializeFrom accepts only a single value.
     */
    protected InputValidation validation;

    protected GenericBubble() {
        super();
    }

    public GenericBubble(final String fieldId, final String label, final boolean isCustom, final boolean showAnyNone) {
        // The model's initial any flag follows showAnyNone, so a bubble without the any/none
        // header starts with any set to false.
        this(fieldId, label, new GenericBubbleModel(isCustom, showAnyNone), showAnyNone);
    }

    protected GenericBubble(
        final String fieldId,
        final String label,
        @NotNull final GenericBubbleModel model,
        final boolean showAnyNone) {
        super(fieldId, label);
        this.model = model;
        this.showAnyNone = showAnyNone;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(final String hint) {
        this.hint = hint;
    }

    public InputValidation getValidation() {
        return validation;
    }

    public void setValidation(@NotNull final InputValidation validation) {
        this.validation = validation;
    }

    /**
     * @category AbstractBubble_Implementation
     */
    @Override
    @Nullable
    protected LuceneQueryPart getLuceneQueryPart() {
        // When handleAnyNone reports that it has filled the part for the any/none case, that part
        // is returned before the negative flag or the text is looked at.
        final LuceneQueryPart result = new LuceneQueryPart(getIndexName());

        if (handleAnyNone(result, model)) {
            return result;
        }

        result.setNegative(isNegative());

        String text = model.getText();

        // Text that is empty after trimming yields null, so the bubble adds no part to the query.
        if (StringUtils.isEmptyTrimmed(text)) {
            return null;
        }

        text = text.trim();

        // This reads as validation set, or else text wrapped in double quotes. Quoted text is kept
        // as one value with its quotes. With TIME validation, "12:30" is added as the single value
        // "1230*".
        if (validation != null || text.startsWith("\"") && text.endsWith("\"")) {
            if (validation != null) {
                text = validation.textToQuery(text);
            }
            result.addValue(text);
            return result;
        }

        // Example: "foo  bar" splits into "foo", "" and "bar"; the empty piece is skipped, so two
        // values are added.
        final String[] splited = text.split(" ");

        for (final String string : splited) {
            if (!StringUtils.isEmptyTrimmed(string)) {
                result.addValue(string);
            }
        }

        return result;
    }

    @NotNull
    protected String getIndexName() {
        return fieldId;
    }

    /**
     * @category AbstractBubble_Implementation
     */
    @Override
    public @NotNull
    Bubble myClone() {
        // createClone copies the id, label, a cloned model and showAnyNone, and hint and
        // validation are copied here. The UI fields stay unset, so the clone builds its own panel
        // when it is first opened.
        final GenericBubble clone = createClone();

        clone.setHint(hint);
        clone.setValidation(validation);

        return clone;
    }

    protected GenericBubble createClone() {
        return new GenericBubble(fieldId, fieldLabel, (GenericBubbleModel)model.myClone(), showAnyNone);
    }

    /**
     * @category AbstractBubble_Implementation
     */
    @Override
    protected void applyValuesOnClose() {
        super.applyValuesOnClose();
        // The editor writes any pending field text into the model. Through the model listener,
        // that refreshes the label and runs the search.
        editor.applyValuesOnClose();
    }

    /**
     * @category AbstractBubble_Implementation
     */
    @Override
    protected SharedWidget<?> getEditWindowContent() {
        // The order of the build steps sets the layout from top to bottom: header, editor, bottom
        // panel. addEditors also creates the editor that setFocusLater needs below. The model
        // listener is added only once, because this branch runs once per bubble.
        if (editPanel == null) {
            editPanel = context.create().composite()
                    .verticalPanel()
                    .setStylePrimaryName("cydevia-BubblePanel-EditPanel-composite");
            addHeader();
            addEditors();
            addBottom();
            addModelListener();
        } else {
            initEditors();
        }

        editor.setFocusLater();

        return editPanel;
    }

    protected void initEditors() {
        editor.initWidgets();
    }

    private void addModelListener() {
        // Any model change, whether it comes from the text editor, the any/none header or the not
        // toggle, updates the label and triggers a search.
        model.addListener(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                updateLabel();
                triggerSearch();
            }
        });
    }

    private void addBottom() {
        editPanel.add(createBottomPanel());
    }

    protected void addEditors() {
        editor = generateEditor();
        editor.createWidgets(editPanel);
        // The editor listens to the model so that changes made through the header are copied back
        // into the input field.
        model.addListener(editor);
    }

    @NotNull
    protected GenericBubbleEditor generateEditor() {
        return new GenericBubbleEditor(context, model, getLabelForTextField(), hint, validation);
    }

    /**
     * Subclasses may return a label. Null makes GenericBubbleEditor add no label in front of the
     * input.
     */
    protected String getLabelForTextField() {
        return null;
    }

    private void addHeader() {
        // showAnyNone chooses the header: the any/none panel, or a right-aligned NotComponent
        // bound to the same model.
        if (showAnyNone) {
            final OneLineAnyNonePanel headerComposite = new OneLineAnyNonePanel(context);
            headerComposite.connectToModel(model);
            editPanel.add(headerComposite.getUiProxy(context));
        } else {
            final SharedPanel notComposite = context.create().composite()
                    .horizontalPanel()
                    .setStylePrimaryName("cydevia-BubblePanel-GenericBubble-NotComposite");
            editPanel.add(notComposite);

            notComposite.horizontalAlignment().right();
            final NotComponent notComponent = new NotComponent();
            notComposite.add(notComponent.getUiProxy(context));
            notComponent.setModel(model);
        }
    }

    /**
     * @category AbstractBubble_Implementation
     */
    @Override
    protected void requestEditWindowContent() {
        // not used here
    }

    /**
     * @category AbstractBubble_Implementation
     */
    @Override
    protected boolean isNegative() {
        // Negation applies only to a text search. With any or none set, the not flag is ignored;
        // for example, not together with any gives false.
        if (model.isNot() && !model.isAny() && !model.isNone()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @category AbstractBubble_Implementation
     */
    @Override
    protected @NotNull
    String getLabelValuePart(@NotNull final UiContext context) {
        // The any/none label takes precedence over the text, and null text is shown as an empty
        // label.
        final String anyOrNoneLabel = getAnyOrNoneLabel(model, context);
        if (anyOrNoneLabel != null) {
            return anyOrNoneLabel;
        }
        String text = model.getText();
        if (text == null) {
            text = "";
        }
        return text;
    }

    /**
     * Returns false when the query cannot be shown in this bubble: a range query, a has-value
     * query that carries values, a query without values, or several values when validation is set.
     * Example: values "foo" and "bar" without validation give the text "foo bar".
     */
    public boolean initializeFrom(@NotNull final LuceneQueryPart initialQuery) {
        final boolean result;

        if (initialQuery.isRangeSet()) {
            result = false;
        } else if (initialQuery.isHasValue()) {
            result = initializeFromHasValueQuery(initialQuery);
        } else {
            final ImmutableStrictList<String> values = initialQuery.getValues();

            if (values.isEmpty()) {
                result = false;
            }

            else if (validation != null && values.size() > 1) {
                result = false;
            } else {
                // Each value goes through transformValue; with TIME, "1230*" becomes "12:30". The
                // trailing space is removed by the trim below.
                final StringBuilder builder = new StringBuilder();
                for (final String value : values) {
                    builder.append(transformValue(value)).append(' ');
                }

                model.setText(builder.toString().trim());
                model.not(initialQuery.isNegative());
                result = true;
            }
        }

        return result;
    }

    private boolean initializeFromHasValueQuery(@NotNull final LuceneQueryPart initialQuery) {
        final ImmutableStrictList<String> values = initialQuery.getValues();
        final boolean result;

        // A has-value query must carry no values. A negative one maps to none, and any other maps
        // to any.
        if (!values.isEmpty()) {
            result = false;
        } else {
            if (initialQuery.isNegative()) {
                model.none();
            } else {
                model.any();
            }
            result = true;
        }
        return result;
    }

    private String transformValue(@NotNull final String value) {
        if (validation != null) {
            return validation.queryToText(value);
        }
        return value;
    }
}
