/*
 * Edits a single value as free text in a multi-line text area and keeps the area and the editor
 * model in sync in both directions. Keyup, change, click and contextmenu events on the area
 * activate the editor, push the area's text into the model and resize the area to its content.
 * Model changes come back through dataChanged2 into updateState, which rewrites the area text. The
 * updateByMe flag is set only while handleChange runs, so updateState does not write back the
 * value the user just typed. init must create the area before an editable render, and read-only
 * models are rendered through the renderer factory instead of the area.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.JTextArea;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

public class JSTextAreaEditor extends JSSingleEditor<Object> {

    /**
     * Client bundle that supplies the Active and Inactive class names from the editor's
     * stylesheet.
     */
    protected static interface CssBundle extends ClientBundle {

        @Source("JSTextAreaEditor.css")
        JSTextAreaEditor.CSS css();

    }

    public static interface CSS extends CssResource {
        String Active();

        String Inactive();
    }

    /**
     * Created lazily in css() and shared by every instance of this editor.
     */
    private static CssBundle CSSB;

    /**
     * Creates the bundle and injects its stylesheet on the first call only; later calls return the
     * same resource without injecting it again.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    private JTextArea area;

    /**
     * True only while handleChange stores the user's text; updateState checks it so that the
     * resulting model change is not written back into the area.
     */
    protected boolean updateByMe;
    /**
     * Set only by turnAutoresizeOn; when true, sizeChanged makes the area as tall as the
     * container's parent element.
     */
    private boolean autoResize;

    public JSTextAreaEditor() {
    }

    @Override
    protected void initializeEditOnDemand() {
        // init runs before the superclass step, so the area already exists when that
        // initialization proceeds.
        init();
        super.initializeEditOnDemand();
    }

    @Override
    protected void initializeFullEdit() {
        init();
        super.initializeFullEdit();
    }

    protected String getInactiveClass() {
        return css().Inactive();
    }

    protected String getActiveClass() {
        return css().Active();
    }

    /**
     * Copies the area text into the model. When the text equals the string form of the old data,
     * the old data object itself is restored instead of a new String. For example, if the old data
     * is a JSText "abc" and the user types "abcd" and then deletes the "d", the model gets the
     * original JSText back.
     */
    private void handleChange() {
        try {
            updateByMe = true;
            String value = area.getValue();
            // A null value from the area is treated as empty text.
            if (value == null) {
                value = "";
            }
            if (JSSharedUtil.areStringsEqual(value, getStringDataValue(model.getOldData()))) {
                model.setData(model.getOldData());
            } else {
                model.setData(value);
            }
        } finally {
            // Reset in finally, so later model changes still reach the area even if setData
            // throws.
            updateByMe = false;
        }
    }

    /**
     * Creates the area only once and later calls do nothing. The label comes from the current
     * model data, so the model must be set before init; the area starts empty with the inactive
     * class.
     */
    public void init() {
        if (area == null) {
            String label = JSRendererFactory.getInstance().getLabel(model.getData());
            area = new JTextArea("", label, 0, 1, css().Inactive());
            area.setAutoResizeByContent(true);
            // The same handler serves all four events: it switches to the active class, stores the
            // text and fits the height to the content.
            IJSEventHandler changeHandler = new IJSEventHandler() {
                public void handleEvent(Event event, Node target) {
                    activate();
                    handleChange();
                    area.autoResizeByContent();
                }
            };

            area.setHandler("keyup", changeHandler, true);
            area.setHandler("change", changeHandler, true);
            area.setHandler("click", changeHandler, true);
            area.setHandler("contextmenu", changeHandler, true);

            registerChild(area);
        }
    }

    /**
     * Replaces the model, attaches the listener, then copies the new data into the area; that last
     * step does nothing if init has not yet created the area.
     */
    public JSEditorModel<Object> createModel(Object data, String fieldLabel, IAllowedValues allowedValues,
            boolean readOnly, boolean canAdd, boolean canRemove, boolean required) {
        model = new JSEditorModel<Object>(data, fieldLabel, allowedValues, readOnly, canAdd, canRemove, required);
        addModelListener();
        updateState();
        return model;
    }

    @Override
    protected void checkIfModifiedLater() {
    }

    @Override
    protected final void dataChanged2() {
        super.dataChanged2();
        // Runs after the superclass handling so the area shows the new model data.
        updateState();
    }

    /**
     * Writes the model value into the area only when it differs from the current text, so an
     * unchanged value causes no setValue and no resize.
     */
    private void updateState() {
        if (!updateByMe) {
            String label = getStringDataValue(model.getData());
            if (area != null && (area.getValue() == null || (area.getValue() != null && !area.getValue().equals(label)))) {
                area.setValue(label);
                area.autoResizeByContent();
            }
        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        area.setVisible(visible);
    }

    /**
     * A JSText is unwrapped to its text; any other value is cast to String, and null stays null.
     */
    private String getStringDataValue(Object data) {
        if (data instanceof JSText) {
            JSText text = (JSText) data;
            return text.getText();
        } else {
            return (String) data;
        }
    }

    @Override
    protected void allowedValuesChanged2() {
        // NOOP
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        renderContainerStart(builder);
        // Read-only data is drawn by the renderer factory with no text area; the editable branch
        // needs the area that init created.
        if (model.isReadOnly()) {
            JSRendererFactory.getInstance().render(builder, model.getData(), false, true);
        } else {
            area.render(builder);
        }
        renderContainerEnd(builder);
    }

    @Override
    protected void activate() {
        super.activate();
        if (area != null) {
            area.autoResizeByContent();
            area.setCssClass(getActiveClass());
        }
    }

    @Override
    protected void deactivate() {
        super.deactivate();
        if (area != null) {
            area.setCssClass(getInactiveClass());
        }
    }

    /**
     * Always returns null, so this editor never reports a validation error.
     */
    @Override
    public String validate() {
        return null;
    }

    public void turnAutoresizeOn() {
        autoResize = true;
    }

    @Override
    public void sizeChanged() {
        // Acts only when autoresize is on and both the container and the area exist. For example,
        // a parent element 120 pixels tall gives area.setHeight(120).
        if (getContainer() != null && area != null && autoResize) {
            Element parentNode = (Element) getContainer().getParentNode();
            if (parentNode != null) {
                int h = (parentNode).getOffsetHeight();
                area.setHeight(h);
            }
        }
        super.sizeChanged();
    }

    @Override
    public void focus() {
        // Before init has created the area, focus does nothing.
        if (area != null) {
            area.focus();
        }
    }

}
