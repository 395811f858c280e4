/*
 * Edits one planning constraint, made of an enum constraint and a date, by combining a child
 * date-time editor with a combo box created on first activation. A change in either child builds a
 * fresh constraint into this editor's model, and a model left with neither part becomes null.
 * Changes made to the model from outside are pushed back into the children, and two flags keep
 * these two directions from triggering each other. In edit-on-demand mode, a span shows the
 * rendered constraint while the editor is inactive; activation hides the span and renders the
 * combo into a div, and deactivation empties the div and shows the span again. Both elements are
 * found by ids generated in `render` and cached until the next render.
 */
package com.cydevia.alm.tracker.web.js.internal.editors;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.tracker.web.internal.shared.JSPlanningConstraint;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.editors.JSDateTimeEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSSingleEditor;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.IJSRenderer;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.List;

public class JSPlanningConstraintEditor extends JSSingleEditor<JSPlanningConstraint> {

    /**
     * Shared by all instances. It is created on the first `css()` call, which also injects the
     * stylesheet, so later calls reuse it.
     */
    private static CssBundle CSSB;

    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    public interface CSS extends CssResource {

        String Padding();

        String ComboClass();

        String ConstraintDiv();
    }

    protected interface CssBundle extends ClientBundle {

        @Source("JSPlanningConstraintEditor.css")
        CSS css();
    }

    /**
     * Date editor whose deactivation is decided by the outer editor. `canBeDeactivatedSuper`
     * exposes the calendar's own check so the outer editor can combine it with its own.
     */
    private class MyCalendarEditor extends JSDateTimeEditor {

        protected boolean canBeDeactivatedSuper() {
            return super.canBeDeactivated();
        }

        @Override
        protected boolean canBeDeactivated() {
            return JSPlanningConstraintEditor.this.canBeDeactivated();
        }

        @Override
        public void activate() {
            // Activation is skipped while the model is read-only.
            if (!model.isReadOnly()) {
                super.activate();
            }
        }

        @Override
        public void deactivate() {
            super.deactivate();
        }

        @Override
        protected String formatDate(JSDate date) {
            // A null date is shown as an empty string.
            return date != null ? date.formatDateOrDateAndTime() : "";
        }
    }

    private MyCalendarEditor calendar = new MyCalendarEditor();
    private JComboBox<JSEnumOption> comboBox;
    /**
     * Set while this editor writes its own model, so `dataChanged2` does not push the same value
     * back into the children.
     */
    private boolean updateFromInside;
    /**
     * Id generated in `render` for the span that displays the constraint; the span itself is
     * looked up lazily.
     */
    private java.lang.String constraintSpanId;
    private com.google.gwt.dom.client.SpanElement constraintSpan;
    /**
     * Id generated in `render` for the div that holds the combo.
     */
    private java.lang.String comboDivId;
    private com.google.gwt.dom.client.DivElement comboDiv;
    /**
     * Set while outside data is pushed into the children, so their listeners do not call
     * `updateData` and write it back.
     */
    private boolean updateFromOutside;

    public JSPlanningConstraintEditor() {
        registerChild(calendar);
        containerClass = CssFonts.css().basic();
    }

    /**
     * Builds a new constraint from the calendar date and the combo selection. For example, a set
     * date with the blank combo item gives a constraint with a null enum, while no date and the
     * blank item set the model data to null. The `finally` block resets the flag even if `setData`
     * throws.
     */
    private void updateData() {
        updateFromInside = true;
        try {
            JSPlanningConstraint newPC = new JSPlanningConstraint();
            newPC.date = calendar.getModel().getData();
            newPC.constraint = comboBox.getSelectedItem().getData();

            if (newPC.date == null && newPC.constraint == null) {
                model.setData(null);
            } else {
                model.setData(newPC);
            }
        } finally {
            updateFromInside = false;
        }
    }

    /**
     * Builds combo items with labels and icons from each value's renderer. Returns an empty list
     * when there are no allowed values at all. Otherwise a blank item with null data is put at
     * index 0, unless the first allowed value is already null; an empty allowed list therefore
     * yields just the blank item.
     */
    private List<JComboBox.ComboBoxItem<JSEnumOption>> convertAllowedValues() {
        IAllowedValues allowedValues = model.getAllowedValues();
        List<JComboBox.ComboBoxItem<JSEnumOption>> result = new ArrayList<JComboBox.ComboBoxItem<JSEnumOption>>();
        if (allowedValues == null || allowedValues.get() == null) {
            return result;
        }
        for (IJSUIValue value : allowedValues.get()) {
            JSEnumOption element = (JSEnumOption) value;
            IJSRenderer renderer = JSRendererFactory.getInstance().getRenderer(element);
            result.add(new JComboBox.ComboBoxItem<JSEnumOption>(renderer.getLabel(element), null,
                    renderer.getIconUrl(element), null, element, null));
        }

        if (allowedValues.get().size() != 0 && allowedValues.get().get(0) == null) {
            return result; // null is already in allowed values
        }
        result.add(0, new JComboBox.ComboBoxItem<JSEnumOption>("", null, null, null, null, null));
        return result;
    }

    @Override
    public JSEditorModel<JSPlanningConstraint> createModel(JSPlanningConstraint data, java.lang.String fieldLabel, IAllowedValues allowedValues, boolean readOnly, boolean canAdd, boolean canRemove, boolean required) {
        // Seeds the calendar's model with the constraint's date, or with null when there is no
        // constraint, and passes on the same flags.
        this.model = new JSEditorModel<JSPlanningConstraint>(data, fieldLabel, allowedValues, readOnly, canAdd, canRemove, required);
        if (this.model.getData() != null) {
            calendar.createModel(this.model.getData().date, "date", null, readOnly, canAdd, canRemove, required);
        } else {
            calendar.createModel(null, "date", null, readOnly, canAdd, canRemove, required);
        }

        calendar.getModel().addListener(new JSEditorModel.DefaultListener() {
            @Override
            public void dataChanged() {
                // Ignores date changes caused by `dataChanged2` pushing outside data.
                if (!updateFromOutside) {
                    updateData();
                }
            }

            @Override
            public void allowedValuesChanged() {
            }

            @Override
            public void readOnlyChanged() {
            }

            @Override
            public void requiredChanged() {
            }
        });

        // At creation time the combo usually does not exist yet, so this only refreshes items if
        // it was already built.
        allowedValuesChanged2();

        addModelListener();
        return this.model;
    }

    @Override
    protected void allowedValuesChanged2() {
        // Replaces the combo items, then reselects the current constraint and re-renders the
        // display span.
        if (comboBox != null) {
            List<JComboBox.ComboBoxItem<JSEnumOption>> allowedValues = convertAllowedValues();
            comboBox.setItems(allowedValues);
            updateConstraint();
        }
    }

    private void createCombo() {
        // Built on first activation. It selects the current constraint before its listener is
        // attached, so that initial selection does not trigger `updateData`.
        comboBox = new JComboBox<JSEnumOption>("", convertAllowedValues(), 60, false, false);
        if (model.getData() != null) {
            comboBox.select(model.getData().constraint);
        }
        comboBox.addListener(new JComboBox.Listener() {

            @Override
            public void selectionChanged() {
                if (!updateFromOutside) {
                    updateData();
                }
            }

            @Override
            public void openChanged() {
                // nothing to do
            }
        });

        registerChild(comboBox);
        HTMLBuilder builder = new HTMLBuilder();
        comboBox.render(builder);
        // The combo is written into the div found by id; if the div is not in the document, the
        // rendered HTML is not inserted.
        if (comboDiv == null) {
            comboDiv = (DivElement) com.google.gwt.dom.client.Document.get().getElementById(comboDivId);
        }
        if (comboDiv != null) {
            comboDiv.setInnerHTML(builder.toString());
        }
    }

    /**
     * Renders a one-row table. The first cell holds the optional display span and the combo div,
     * and the second cell holds the calendar. Resetting the cached elements to null makes the
     * getters look them up again under the new ids.
     */
    @Override
    public void render(IHTMLJsBuilder builder) {
        renderContainerStart(builder);
        builder.appendTable("0", "0", null, "");
        builder.appendElementStart("tr", null, null, null, false, null);
        builder.appendElementStart("td", null, null, null, false, null);

        if (isEditOnDemand()) {
            constraintSpanId = builder.appendElementStart("span", css().ConstraintDiv(), null, null, true, null);
            constraintSpan = null;
            renderConstraint(builder);
            builder.appendElementEnd("span");
        }

        String style = "";
        // A read-only editor keeps the combo div hidden.
        if (model.isReadOnly()) {
            style = "display:none;";
        }
        style += "padding-right:1px;";
        comboDivId = builder.appendElementStart("div", null, style, null, true, null);
        comboDiv = null;
        if (comboBox != null) {
            comboBox.render(builder);
        }
        builder.appendElementEnd("div");
        builder.appendElementEnd("td");
        builder.appendElementStart("td", css().Padding(), null, null, false, null);
        calendar.render(builder);
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        builder.appendElementEnd("table");
        renderContainerEnd(builder);
    }

    private void renderConstraint(IHTMLJsBuilder builder) {
        if (model.getData() != null) {
            JSRendererFactory.getInstance().render(builder, model.getData().constraint, false, true);
        }
    }

    /**
     * Only outside changes are pushed into the children. The date and combo are updated under
     * `updateFromOutside`, so their listeners do not write the value back.
     */
    @Override
    protected void dataChanged2() {
        super.dataChanged2();
        if (!updateFromInside) {
            JSDate date = null;
            if (model.getData() != null) {
                date = model.getData().date;
            }
            updateFromOutside = true;
            try {
                calendar.getModel().setData(date);
                calendar.getModel().rememberState();
                updateConstraint();
            } finally {
                updateFromOutside = false;
            }
        }
    }

    /**
     * Selects the current constraint, or clears the selection when there is no data, then
     * re-renders the display span if it exists.
     */
    private void updateConstraint() {
        if (comboBox != null) {
            if (model.getData() != null) {
                comboBox.select(model.getData().constraint);
            } else {
                comboBox.select(null);
            }
        }
        if (getConstraintDiv() != null) {
            HTMLBuilder builder = new HTMLBuilder();
            renderConstraint(builder);
            getConstraintDiv().setInnerHTML(builder.toString());
        }
    }

    @Override
    protected void initializeEditOnDemand() {
        // The calendar is put into edit-on-demand mode before the base class sets up its own.
        calendar.setEditOnDemand(true);
        super.initializeEditOnDemand();
    }

    @Override
    protected void activate() {
        if (model.isReadOnly()) {
            return; // ignore activation on read only editor
        }
        super.activate();
        if (getConstraintDiv() != null) {
            getConstraintDiv().getStyle().setDisplay(Style.Display.NONE);
        }
        // The first activation creates the combo. Later ones re-render it into the div, because
        // `deactivate` emptied that div.
        if (comboBox == null) {
            createCombo();
        } else {
            IHTMLJsBuilder b = new HTMLBuilder();
            comboBox.render(b);
            getComboDiv().setInnerHTML(b.toString());
        }
        calendar.activate();
    }

    @Override
    protected void deactivate() {
        // Empties the combo div, hides and deactivates the calendar, then shows the display span
        // again.
        super.deactivate();
        if (getComboDiv() != null) {
            getComboDiv().setInnerHTML("");
        }
        calendar.hide();
        calendar.deactivate();
        if (getConstraintDiv() != null) {
            getConstraintDiv().getStyle().setDisplay(Style.Display.BLOCK);
        }
    }

    @Override
    protected boolean canBeDeactivated() {
        // Deactivation needs this editor's own check and the calendar's own check to pass, and the
        // combo must not be open.
        boolean b = super.canBeDeactivated() && calendar.canBeDeactivatedSuper() && (comboBox == null || !comboBox.isOpened());
        return b;
    }

    /**
     * Looks up and caches the div by id; returns null while no element with that id is in the
     * document.
     */
    private com.google.gwt.dom.client.DivElement getComboDiv() {
        if (comboDiv == null) {
            comboDiv = (com.google.gwt.dom.client.DivElement) com.google.gwt.dom.client.Document.get().getElementById(comboDivId);
        }
        return comboDiv;
    }

    /**
     * Same lazy lookup as for the combo div, but for the display span.
     */
    private com.google.gwt.dom.client.SpanElement getConstraintDiv() {
        if (constraintSpan == null) {
            constraintSpan = (com.google.gwt.dom.client.SpanElement) com.google.gwt.dom.client.Document.get().getElementById(constraintSpanId);
        }
        return constraintSpan;
    }

    @Override
    public java.lang.String validate() {
        // Any calendar validation failure is replaced by one localized message naming this field.
        // The combo value is not validated here.
        if (calendar.validate() != null) {
            return Localization.getString("form.message.editor.invalidPlannigConstraintValue", model.getFieldLabel());
        }
        return null;
    }

}
