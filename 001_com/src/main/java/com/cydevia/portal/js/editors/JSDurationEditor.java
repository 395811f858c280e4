/*
 * Edits a Duration value through a text box that is parsed into the editor model on every key-up,
 * with a help icon that opens a window of input examples. In multi-valued mode, when the model has
 * an old value, the main box is preceded by an equation: the old value (read-only), a plus or
 * minus sign, an editable difference box, and an equals sign. Typing in either box writes to the
 * model, and the model's change callbacks run updateState to bring the other boxes back in line. A
 * second model linked with setModelReference receives the same difference, applied to its own old
 * value. The boxes are created lazily on activation, render or deactivation, and validate and
 * setMultiValued use textBox directly, so textBox must exist before they are called.
 */
package com.cydevia.portal.js.editors;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.java2js.js.client.widgets.InfoWindow;
import com.cydevia.portal.shared.Duration;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSSingleEditor;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

/**
 * Special editor for time intervals. It can be used in multiple ways:<br>
 * 1. for ordinary interval values<br>
 * 2. for difference time values which are internally added or subtracted. In
 * this case it only allows to edit given difference<br>
 */
public class JSDurationEditor extends JSSingleEditor<Duration> {
    /**
     * Created by css() and shared by all instances, so the stylesheet is injected only once.
     */
    private static CssBundle CSSB;

    /**
     * textBoxInit shows the old value read-only, textBoxDiff holds the editable difference, and
     * textBox holds the resulting value.
     */
    private JTextBox textBoxInit;
    private JTextBox textBoxDiff;
    private JTextBox textBox;
    private boolean multiEdit;
    /**
     * True while convertValue writes to the model, so that updateState pushes the change to
     * refModel and does not overwrite the text being typed.
     */
    private boolean updateByMe;
    /**
     * Sets the direction of the difference: when true, new value = old + difference; when false,
     * new value = old - difference.
     */
    private boolean add;
    /**
     * Optional second model that receives this editor's difference; refAdd chooses whether that
     * difference is added to or subtracted from its old value.
     */
    private JSEditorModel<Duration> refModel;
    private boolean refAdd;
    private String equationSpanId;
    private DivElement equationSpan;
    /**
     * True only while handleKeyUp writes to the model, so that the resulting updateState also
     * updates refModel.
     */
    protected boolean updatedFromDiff;
    private JIconAction icon;
    /**
     * Read only by validate; when false, negative data is reported as invalid.
     */
    public boolean allowNegativeValues;

    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();

    }

    @Override
    protected void initializeEditOnDemand() {
        if (textBox == null) {
            createTextbox();
        }
        super.initializeEditOnDemand();
    }

    @Override
    protected void initializeFullEdit() {
        if (textBox == null) {
            createTextbox();
        }
        super.initializeFullEdit();
    }

    public void setModelReference(final JSEditorModel<Duration> refModel, final boolean add) {
        this.refModel = refModel;
        refAdd = add;
    }

    @Override
    public void setMultiEditStyle() {
        super.setMultiEditStyle();
        if (textBox != null) {
            textBox.setCssClass(css().MultiEditStyle());
        }
    }

    /**
     * Builds the main box, the examples window and the help icon; in edit-on-demand mode the box
     * starts with the Inactive style.
     */
    private void createTextbox() {
        final String label = JSRendererFactory.getInstance().getLabel(model.getData());
        final String css = isEditOnDemand() ? css().Inactive() : css().Active();
        textBox = new JTextBox("", label, false, true, css);
        // Converting on every keystroke keeps the model in line with the typed text, so the
        // equation boxes update as the user types.
        textBox.setHandler("keyup", new IJSEventHandler() {
            @Override
            public void handleEvent(final Event event, final Node target) {
                convertValue();
            }
        }, true);
        // Gaining focus activates the editor; losing it converts the text once more, alerts if the
        // value is invalid and schedules deactivation.
        textBox.setFocusListener(new IJSCallback() {
            @Override
            public void callBack() {
                if (textBox.hasFocus()) {
                    tryActivate();
                } else {
                    convertValue();
                    checkFormat();
                    tryDeactivateLater();
                }
            }
        });

        registerChild(textBox);

        final InfoWindow window = new InfoWindow();
        window.setWidth(400);
        window.setHeight(150);

        final HTMLContainer cont = new HTMLContainer();
        cont.setCssClass(CssFonts.css().basic());
        cont.setHTMLContent(getExamples());
        window.setInfoContent(cont);

        registerChild(window);

        icon = new JIconAction("/cydevia/ria/images/control/preview/help.gif", new IJSEventHandler() {
            @Override
            public void handleEvent(final Event event, final Node target) {
                window.show();
            }
        }, css().Icon(), null, false);
        icon.setDisplayType(Style.Display.INLINE);
        registerChild(icon);
    }

    /**
     * Shows validate's message as an alert and does nothing when the value is valid.
     */
    protected void checkFormat() {
        final String str = validate();
        if (str != null) {
            JSSharedUtil.alert(str);
        }
    }

    public static String getExamples() {
        if (Duration.useDecimalHoursDurationFormat) {
            return Localization.getString("form.message.editor.durationExamplesHoursOnly");
        }
        return Localization.getString("form.message.editor.durationExamplesDefault") + Localization.getString("definition.colon")
                + " 1d, 3d, 1/2h, 2 1/2h, 3d 1h";
    }

    /**
     * Turns on the equation mode; textBox must already exist, because it is dereferenced when the
     * model has data.
     */
    public void setMultiValued(final boolean add) {
        multiEdit = true;
        this.add = add;

        if (model.getData() != null && !isMultiEdit) {
            textBox.setCssClass(css().Short());
        }
    }

    /**
     * Runs after createModel and after every data or old-data change, resynchronising the
     * reference model and all visible boxes.
     */
    private void updateState() {
        if (updateByMe || updatedFromDiff) {
            updateModelRef();
        }

        // Skipped while the user is typing, so partial input such as "2 1/2h" is not replaced by
        // the renderer's label mid-edit.
        if (!updateByMe && textBox != null) {
            textBox.setValue(JSRendererFactory.getInstance().getLabel(model.getData()));
        }
        // The difference box is rewritten only when its parsed value differs from the computed
        // difference, so the user's own spelling of an equal value is kept; text that fails to
        // parse leaves actualDiffTime null and forces a rewrite.
        if (needsMultiEdit() && textBoxInit != null) {
            textBoxInit.setValue(JSRendererFactory.getInstance().getLabel(model.getOldData()));

            final Duration computedDiffTime = computeDiffTime();
            Duration actualDiffTime = null;
            try {
                actualDiffTime = new Duration(textBoxDiff.getValue());
            } catch (final Exception e) {
                // ignore
            }
            if (!JSSharedUtil.areEqual(computedDiffTime, actualDiffTime)) {
                textBoxDiff.setValue(computedDiffTime.toString());
            }
        }

        // A read-only model always forces the inactive look, even during createModel before
        // anything is rendered.
        if (model != null && model.isReadOnly()) {
            deactivate();
        }
    }

    /**
     * A zero difference restores the referenced model's old value exactly, including null;
     * otherwise the difference is applied and a negative result is stored as null. Example:
     * reference old value 3d, refAdd false, difference 1d gives 2d; a difference of 4d gives null.
     */
    public void updateModelRef() {
        if (refModel != null) {
            final Duration diffTime = computeDiffTime();

            // apply the difference to the referenced model's old value
            Duration newRefTime;
            Duration refOldTime = refModel.getOldData();
            if (diffTime.isZero()) {
                refModel.setData(refOldTime);
            } else {
                refOldTime = zeroIfNull(refOldTime);
                if (refAdd) {
                    newRefTime = refOldTime.add(diffTime).normalize();
                } else {
                    newRefTime = refOldTime.sub(diffTime).normalize();
                }
                if (newRefTime.isNegative()) {
                    newRefTime = null;
                }
                refModel.setData(newRefTime);
            }
        }
    }

    /**
     * Treats a missing old or new value as zero. Example: with add true, an old value of 2h and a
     * new value of 3h give a one-hour difference; with add false, an old value of 3h and a new
     * value of 1h give a two-hour difference.
     */
    private Duration computeDiffTime() {
        final Duration oldTime = zeroIfNull(model.getOldData());
        final Duration newTime = zeroIfNull(model.getData());
        Duration diffTime;
        if (add) {
            diffTime = newTime.sub(oldTime).normalize();
        } else {
            diffTime = oldTime.sub(newTime).normalize();
        }
        return diffTime;
    }

    private Duration zeroIfNull(Duration duration) {
        if (duration == null) {
            duration = new Duration();
        }
        return duration;
    }

    /**
     * True only when setMultiValued has been called, the model has an old value and the inherited
     * isMultiEdit flag is false.
     */
    private boolean needsMultiEdit() {
        if (multiEdit && model.getOldData() != null && !isMultiEdit) {
            return true;
        }
        return false;
    }

    /**
     * Writes "old ± difference =" ahead of the main box; both equation boxes must already have
     * been created.
     */
    private void renderTextBoxes(final IHTMLJsBuilder builder) {
        textBoxInit.render(builder);
        if (add) {
            builder.appendText("+");
        } else {
            builder.appendText("-");
        }
        textBoxDiff.render(builder);
        builder.appendText("=");
    }

    /**
     * The difference box starts out showing the difference between the model's current and old
     * data.
     */
    private void createTextBoxes() {
        final String labelOld = JSRendererFactory.getInstance().getLabel(model.getOldData());
        textBoxInit = new JTextBox("", labelOld, false, false, css().ShortDisabled());
        textBoxInit.setReadOnly(true);
        registerChild(textBoxInit);

        textBoxDiff = new JTextBox("", computeDiffTime().toString(), false, true, css().Short());
        textBoxDiff.setHandler("keyup", new IJSEventHandler() {
            @Override
            public void handleEvent(final Event event, final Node target) {
                handleKeyUp();
            }
        }, true);
        // Unlike the main box, losing focus here only schedules deactivation, with no conversion
        // or format check.
        textBoxDiff.setFocusListener(new IJSCallback() {
            @Override
            public void callBack() {
                if (textBoxDiff.hasFocus()) {
                    tryActivate();
                } else {
                    tryDeactivateLater();
                }
            }
        });
        registerChild(textBoxDiff);
    }

    /**
     * Parses the difference text and applies it to the old value. Example: old value 2d with add
     * set and "1d" typed gives 3d; subtracting "3d" gives a negative result, which is stored as
     * null. Text that fails to parse leaves the model unchanged.
     */
    private void handleKeyUp() {
        Duration time = model.getOldData();
        Duration diffTime = null;
        try {
            diffTime = new Duration(textBoxDiff.getValue());
            if (add) {
                time = time.add(diffTime).normalize();
            } else {
                time = time.sub(diffTime).normalize();
            }
            // Set before setData, so the dataChanged2 → updateState path that this triggers also
            // updates refModel; the finally block clears it again.
            updatedFromDiff = true;
            if (time.isNegative()) {
                model.setData(null);
            } else {
                model.setData(time);
            }
        } catch (final Exception e) {
        } finally {
            updatedFromDiff = false;
        }
    }

    /**
     * Each call replaces the model, attaches the listener and synchronises the boxes with the new
     * data.
     */
    @Override
    public JSEditorModel<Duration> createModel(final Duration data, final String fieldLabel, final IAllowedValues allowedValues, final boolean readOnly, final boolean canAdd,
            final boolean canRemove, final boolean required) {
        model = new JSEditorModel<Duration>(data, fieldLabel, allowedValues, readOnly, canAdd, canRemove, required);
        addModelListener();
        updateState();
        return model;
    }

    @Override
    protected void dataChanged2() {
        super.dataChanged2();
        updateState();
    }

    @Override
    protected void oldDataChanged2() {
        super.oldDataChanged2();
        updateState();
    }

    @Override
    protected void allowedValuesChanged2() {
    }

    /**
     * The nowrap style keeps the equation, the box and the icon on one line; the cached container
     * is cleared because a new element is written.
     */
    @Override
    protected void renderContainerStart(final IHTMLJsBuilder builder) {
        container = null;
        containerId = builder.appendElementStart("div", containerClass == null ? null : containerClass.toString(), "white-space:nowrap", null, true, null);
    }

    /**
     * Uses a table of box plus icon for multi-edit or read-only models; otherwise writes an
     * equation span that stays hidden and empty in edit-on-demand mode or outside the equation
     * mode, to be filled later by activate.
     */
    @Override
    public void render(final IHTMLJsBuilder builder) {
        renderContainerStart(builder);
        if (isMultiEdit || model.isReadOnly()) {
            builder.appendTable("0", "0", null, "width:100%");
            builder.appendHTML("<tr>");
            builder.appendElementStart("td", null, JSUtil.isMSIE ? "width:99%;" : "width:100%;", null);
            textBox.render(builder);
            builder.appendHTML("</td>");

            builder.appendElementStart("td", null, "padding-left:2px;", null);
            icon.render(builder);
            builder.appendHTML("</td></tr></table>");
        } else {
            // A new span id is issued here, so the cached element is dropped and getEquationSpan
            // looks it up again.
            equationSpan = null;
            if (isEditOnDemand() || !needsMultiEdit()) {
                equationSpanId = builder.appendElementStart("span", null, "white-space:nowrap;display:none", null, true, null);
            } else {
                equationSpanId = builder.appendElementStart("span", null, "white-space:nowrap", null, true, null);
                if (textBoxInit == null) {
                    createTextBoxes();
                }
                renderTextBoxes(builder);
            }
            builder.appendElementEnd("span");

            textBox.render(builder);
            icon.render(builder);
        }
        renderContainerEnd(builder);
    }

    /**
     * Creates the equation boxes if needed, fills the span if render left it empty, shows it and
     * narrows the main box; outside the equation mode it hides the span and uses the full-width
     * style.
     */
    @Override
    protected void activate() {
        super.activate();
        if (needsMultiEdit()) {
            if (textBoxInit == null) {
                createTextBoxes();
            }
            // The equation span is filled lazily whenever multi-edit is activated and render()
            // left it hidden and empty.
            if (getEquationSpan() != null && !getEquationSpan().hasChildNodes()) {
                final HTMLBuilder builder = new HTMLBuilder();
                renderTextBoxes(builder);
                getEquationSpan().setInnerHTML(builder.toString());
            }
            if (getEquationSpan() != null) {
                getEquationSpan().getStyle().setDisplay(Style.Display.INLINE);
            }
            textBox.setCssClass(css().Short());
        } else {
            if (getEquationSpan() != null) {
                getEquationSpan().getStyle().setDisplay(Style.Display.NONE);
            }
            textBox.setCssClass(css().Active());
        }
        textBox.setReadOnly(model.isReadOnly());
        icon.setVisible(true);
    }

    /**
     * Can run from updateState before anything is rendered, which is why it creates the main box
     * when it is missing.
     */
    @Override
    protected void deactivate() {
        super.deactivate();
        if (getEquationSpan() != null) {
            getEquationSpan().getStyle().setDisplay(Style.Display.NONE);
        }
        if (textBox == null) {
            createTextbox();

        }
        textBox.setCssClass(css().Inactive());
        textBox.setReadOnly(model.isReadOnly());
        icon.setVisible(false);
    }

    /**
     * Caches the element found by equationSpanId; while it is not yet in the document the lookup
     * gives null and is retried on the next call.
     */
    public DivElement getEquationSpan() {
        if (equationSpan == null) {
            equationSpan = (DivElement) Document.get().getElementById(equationSpanId);
        }
        return equationSpan;
    }

    /**
     * Refuses to deactivate while either the main box or the difference box has focus, so moving
     * between them does not collapse the equation.
     */
    @Override
    protected boolean canBeDeactivated() {
        if (super.canBeDeactivated() && (textBox == null || !textBox.hasFocus()) && (textBoxDiff == null || !textBoxDiff.hasFocus())) {
            return true;
        }
        return false;
    }

    /**
     * Reports a problem when non-blank text failed to parse (convertValue then set the data to
     * null) or when the data is negative and negatives are not allowed; otherwise returns null.
     */
    @Override
    public String validate() {
        final String value = textBox.getValue();
        final Duration data = model.getData();
        if (value != null && value.trim().length() > 0 && data == null || data != null && data.isNegative() && !allowNegativeValues) {
            return Localization.getString("form.message.editor.invalidDurationValue", model.getFieldLabel(), getExamples());
        } else {
            return null;
        }
    }

    @Override
    public void focus() {
        if (textBox != null) {
            textBox.focus();
        }
    }

    /**
     * Blank text and text that fails to parse both set the data to null, which validate tells
     * apart by checking the text.
     */
    protected void convertValue() {
        updateByMe = true;
        try {
            final String value = textBox.getValue();
            if (value != null && value.trim().length() != 0) {
                model.setData(new Duration(value));
            } else {
                model.setData(null);
            }
        } catch (final Exception e) {
            model.setData(null);
        } finally {
            // Cleared in finally, so a failing parse cannot leave later model updates treated as
            // typed input.
            updateByMe = false;
        }
    }

    /**
     * The interface defining required styles to reference from java code.
     */
    public interface CSS extends CssResource {
        String Short();

        String Active();

        String Icon();

        String ShortDisabled();

        String Inactive();

        String MultiEditStyle();

        String ReadOnly();
    }

    /**
     * The bundle providing access to all of the resources.
     */
    protected interface CssBundle extends ClientBundle {
        @Source("JSDurationEditor.css")
        CSS css();

    }

}
