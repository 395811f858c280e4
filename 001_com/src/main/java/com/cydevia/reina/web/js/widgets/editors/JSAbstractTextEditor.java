/*
 * Edits one typed value through a single text box, and subclasses convert between the value and
 * its string form. The text box is created lazily by init on the first initialization, whether
 * edit-on-demand or full edit. Typing flows from the text box through handleChange into the model,
 * and model changes flow back through dataChanged2 and updateState. The updateByMe flag breaks
 * that loop while the editor itself writes. Line breaks are turned into spaces both when the model
 * is created and on each input, so the box and the model hold the same single-line text.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

@SuppressWarnings("GWTStyleCheck")
public abstract class JSAbstractTextEditor<T> extends JSSingleEditor<T> {
    
    /**
     * Null until init runs; render, canBeDeactivated and validate use it without a null check, so
     * they need the editor to be initialized first.
     */
    protected JTextBox textbox;
    
    /**
     * True only while handleChange writes to the model, so the updateState triggered by that
     * change does not write the value back into the box being typed in.
     */
    protected boolean updateByMe;
    private boolean password;
    /**
     * Zero means unset; init applies the stored value only when it is above zero.
     */
    private int tabIndex;
    
    private static CssBundle CSSB;
    
    /**
     * Creates and injects the CSS bundle once, on first use.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }
    
    public interface CSS extends CssResource {
        String Inactive();
        String Active();
    }
    
    protected interface CssBundle extends ClientBundle {
        @Source("JSAbstractTextEditor.css")
        CSS css();
    }
    
    @Override
    protected void initializeEditOnDemand() {
        // init runs before the base initialization so the text box already exists when the base
        // class continues.
        init();
        super.initializeEditOnDemand();
    }
    
    @Override
    protected void initializeFullEdit() {
        init();
        super.initializeFullEdit();
    }
    
    @SuppressWarnings("unused")
    protected abstract boolean useKeyFilter();
    
    protected abstract boolean isInvalidKey(int charCode);
    
    protected abstract String getInvalidKeyMessage();
    
    protected String getInactiveClass() {
        return css().Inactive();
    }
    
    protected String getActiveClass() {
        return css().Active();
    }
    
    protected abstract T covertValueFromString(String data);
    
    protected abstract String convertValueToString(T data);
    
    /**
     * Example: typed text a\r\nb becomes a followed by two spaces and b, and null becomes empty.
     * If that text matches the old value's string form, the old value object is restored rather
     * than a freshly converted one; otherwise the text goes through covertValueFromString.
     */
    private void handleChange() {
        try {
            updateByMe = true;
            String data = textbox.getValue();
            if (data == null) {
                data = "";
            } else {
                data = data.replaceAll("\n", " ").replaceAll("\r", " ");
            }
            if (JSSharedUtil.areStringsEqual(data, convertValueToString(model.getOldData()))) { //keep null==null contract here
                model.setData(model.getOldData()); //keep the old value when nothing changed
            } else {
                model.setData(covertValueFromString(data));
            }
        } finally {
            // Reset in finally so an exception from a conversion cannot leave updates from the
            // model blocked for good.
            updateByMe = false;
        }
    }
    
    private void init() {
        // do not do it twice
        if (textbox == null) {
            // The box starts with an empty value; the renderer's label for the current data is
            // passed separately.
            String label = JSRendererFactory.getInstance().getLabel(model.getData());
            textbox = new JTextBox("", label, false, isEditOnDemand(), null);
            textbox.setReadOnly(model.isReadOnly());
            // Password mode and tab index are read only here, so setPassword must be called before
            // initialization to have any effect.
            if (password) {
                textbox.setPassword(password);
            }
            if (tabIndex > 0) {
                textbox.setTabIndex(tabIndex);
            }
            if (useKeyFilter()) {
                textbox.setHandler("keypress", new IJSEventHandler() {
                    @Override
                    public void handleEvent(com.google.gwt.user.client.Event event, com.google.gwt.dom.client.Node node) {
                        handleKeyFilter(event);
                    }
                }, false);
            }
            
            final IJSEventHandler changeHandler = new IJSEventHandler() {
                @Override
                public void handleEvent(com.google.gwt.user.client.Event event, com.google.gwt.dom.client.Node node) {
                    handleChange();
                }
            };
            // register for events that lead to data change
            textbox.setHandler("keyup", changeHandler, true);
            textbox.setHandler("change", changeHandler, true);
            // mouse actions can change the data as well
            textbox.setHandler("click", changeHandler, true);
            textbox.setHandler("contextmenu", changeHandler, true);
            
            // in edit on demand editor the editor should render on demand when textbox gets focus
            if (isEditOnDemand()) {
                textbox.setFocusListener(new IJSCallback() {
                    @Override
                    public void callBack() {
                        // Gaining focus activates the editor; losing it only asks for a later
                        // deactivation, which canBeDeactivated still checks.
                        if (textbox.hasFocus()) {
                            tryActivate();
                        } else {
                            tryDeactivateLater();
                        }
                    }
                });
            }
            
            registerChild(textbox);
        }
    }
    
    private void handleKeyFilter(Event event) {
        int code = JSUtil.getCharCode(event);
        // Combinations with Ctrl or Alt pass through, so only plain key presses are checked; a
        // rejected key shows the subclass's message and stops the event's propagation.
        if (!event.getCtrlKey() && !event.getAltKey() && isInvalidKey(code)) {
            JSSharedUtil.alert(getInvalidKeyMessage());
            JSUtil.stopEventPropagation(event);
        }
    }
    
    @Override
    public JSEditorModel<T> createModel(T data, String fieldName, IAllowedValues allowedValues, boolean readOnly, boolean canAdd, boolean canRemove, boolean mixedEditMode) {
        // String data gets the same line-break replacement as typed input; the unchecked cast is
        // sound because data is already a String here.
        if (data instanceof String) {
            String stringData = (String) data;
            @SuppressWarnings("unchecked")
            T cast = (T) stringData.replaceAll("\n", " ").replaceAll("\r", " ");
            data = cast;
        }
        model = new JSEditorModel<T>(data, fieldName, allowedValues, readOnly, canAdd, canRemove, mixedEditMode);
        // The listener is added before updateState so later model changes reach dataChanged2.
        addModelListener();
        updateState();
        return model;
    }
    
    @Override
    protected final void dataChanged2() {
        super.dataChanged2();
        updateState();
    }
    
    /**
     * Skipped while handleChange is writing. A null string form is shown as empty, and the box is
     * rewritten only when its text differs; before init there is no box and nothing is written.
     */
    private void updateState() {
        if (!updateByMe) {
            String data = convertValueToString(model.getData());
            if (data == null) {
                data = "";
            }
            if (textbox != null && !textbox.getValue().equals(data)) {
                textbox.setValue(data);
            }
            if (textbox != null) { //textbox may be not initialized yet
                textbox.setReadOnly(model.isReadOnly());
            }
        }
    }
    
    public JTextBox getTextBox() {
        return textbox;
    }
    
    /**
     * Allowed values do not affect a free-text box, so nothing is refreshed.
     */
    @Override
    protected void allowedValuesChanged2() {
    }
    
    @Override
    public void render(IHTMLJsBuilder b) {
        renderContainerStart(b);
        textbox.render(b);
        renderContainerEnd(b);
    }
    
    @Override
    protected void activate() {
        super.activate();
        if (textbox != null) { //do not init just beacause of this
            textbox.setCssClass(getActiveClass());
            textbox.setReadOnly(model.isReadOnly());      
        }
    }
    
    @Override
    protected void deactivate() {
        super.deactivate();
        if (textbox != null) {
            textbox.setCssClass(getInactiveClass());
            textbox.setReadOnly(model.isReadOnly());
        }
    }
    
    @Override
    protected boolean canBeDeactivated() {
        // do not deactivate while the textbox has focus
        if (!textbox.hasFocus() && super.canBeDeactivated()) {
            return true;
        }
        return false;
    }
    
    @Override
    public void focus() {
        if (textbox != null) {
            textbox.focus();
        }
    }
    
    protected void setPassword(boolean password) {
        this.password = password;
    }
    
    @Override
    public void setTabIndex(int tabIndex) {
        // Stored for a box not yet created and applied at once to an existing one.
        this.tabIndex = tabIndex;
        if (textbox != null) {
            textbox.setTabIndex(tabIndex);
        }
    }
    
    @Override
    public void setVisible(boolean visible) {
        // The box is hidden or shown along with the editor itself.
        if (textbox != null) {
            textbox.setVisible(visible);
        }
        super.setVisible(visible);
    }
    
    @Override
    public String validate() {
        // Syncs the model from the latest text first. Empty or null text returns null without a
        // format check; otherwise validateFormat decides, and its default null means valid.
        handleChange();
        String val = textbox.getValue();
        if (val != null && val.length() > 0) {
            return validateFormat(val);
        }
        return null;
    }
    
    @SuppressWarnings("unused")
    protected String validateFormat(String stringValue) {
        return null;
    }
    
}
