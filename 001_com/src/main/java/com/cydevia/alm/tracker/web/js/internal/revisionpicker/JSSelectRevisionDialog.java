/*
 * Shows a popup where the user picks either the head revision or a specific revision, typed into a
 * text box or clicked in an embedded revision picker, and reports the choice through a callback.
 * Each show() call builds a fresh window and registers it with the container, and drops any
 * earlier one; close() undoes that registration. The OK button runs the overridable validation.
 * Only when it passes does the button give the callback the trimmed revision, or an empty string
 * for head, and then close. Subclasses can insert widgets and replace the validation rule and its
 * error message.
 */
package com.cydevia.alm.tracker.web.js.internal.revisionpicker;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JRadioGroupItem;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

public class JSSelectRevisionDialog {
    protected interface CssBundle extends ClientBundle {
        /**
         * The styles used in this widget.
         */
        @Source("JSSelectRevisionDialog.css")
        JSSelectRevisionDialog.CSS css();
    }

    public static interface CSS extends CssResource {
        String Width100();

        String RevisionInputClass();
    }

    private static CssBundle CSSB;

    /**
     * Creates the bundle on the first call and injects the stylesheet once; later calls reuse the
     * same instance.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * Receives the value of getRevision: an empty string when head is chosen, otherwise the
     * trimmed text of the box.
     */
    public static interface Callback {
        void revisionSelected(String revision, JSSelectRevisionDialog d);
    }

    private JSPopupWindow window;
    private JTextBox revisionText;

    private JRadioGroupItem head;
    private JRadioGroupItem revision;

    private IHTMLJsContainerWidget container;
    private Callback callback;

    private String title;
    private String message;
    private String initialRevision;

    /**
     * Default window size; the setters affect only windows built by later show() calls.
     */
    private int width = 600;
    private int height = 250;

    public JSSelectRevisionDialog(IHTMLJsContainerWidget container, String title, String message, String initialRevision, Callback callback) {
        this.container = container;
        this.callback = callback;
        this.title = title;
        this.message = message;
        // An empty initial revision is treated as none, so show() leaves the specific-revision
        // radio unchecked instead of filling in a blank value.
        if ("".equals(initialRevision)) {
            initialRevision = null;
        }
        this.initialRevision = initialRevision;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void show() {
        // Without this, repeated show() calls would leave the previous window registered with the
        // container.
        if (this.window != null) {
            container.unRegisterChild(this.window);
        }
        window = new JSPopupWindow(title);
        window.setWidth(width);
        window.setHeight(height);
        container.registerChild(window);

        HTMLComposite topContainer = new HTMLComposite();
        topContainer.setLayout(new GridLayout(1, "5", null, "width:100%;"));

        HTMLContainer messageC = new HTMLContainer();
        messageC.setHTMLContent(this.message);
        topContainer.addChild(messageC, new GridLayout.Data(css().Width100()));

        revisionText = new JTextBox("revisionText", "", false, true, null);

        // Both radio items use the group name rmode, so they form one choice; their event handlers
        // do nothing, because the choice is read later through isChecked in getRevision.
        head = new JRadioGroupItem(
                Localization.getString("dialog.selectDocumentRevision.headRevision"),
                "rmode",
                Localization.getString("dialog.selectDocumentRevision.headRevision"), true, new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                    }
                }, false);
        topContainer.addChild(head, null);

        HTMLComposite revisionLine = new HTMLComposite();
        revisionLine.setLayout(new RowLayout("0", null, null, false, "middle"));

        revision = new JRadioGroupItem(Localization.getString("definition.revision"),
                "rmode",
                Localization.getString("dialog.selectDocumentRevision.selectRevisionTooltip"),
                false, new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                    }
                }, false);

        revisionLine.addChild(revision, null);
        revisionLine.addChild(revisionText, new RowLayout.Data(css().RevisionInputClass()));

        // Picking a revision in the picker fills the text box and checks the revision radio.
        JSRevisionPicker picker = new JSRevisionPicker(false, false, true);
        picker.addListener(new JSRevisionPicker.Listener() {

            @Override
            public void revisionClicked(JSRevision revision) {
                revisionText.setValue(revision.getName());
                // The listener parameter named revision hides the field, so the outer instance is
                // named explicitly to reach the radio item.
                JSSelectRevisionDialog.this.revision.setChecked(true);
            }

            @Override
            public void dialogClosed() {
            }
        });
        revisionLine.addChild(picker, null);

        // Focusing the text box checks the specific-revision radio, so typing a value implies that
        // choice.
        revisionText.setFocusListener(new IJSCallback() {

            @Override
            public void callBack() {
                revision.setChecked(true);
            }
        });

        topContainer.addChild(revisionLine, null);

        // Subclass widgets go below the revision line and above the OK and Cancel buttons.
        addCustomWidgets(topContainer);

        HTMLComposite ok_cancel_line = new HTMLComposite();
        ok_cancel_line.setLayout(new RowLayout(false, "5", null, "width:100%;padding-top:30px;"));
        JButton ok = new JButton(Localization.getString("definition.ok"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // Invalid input keeps the dialog open and shows an alert; valid input reaches the
                // callback before the window closes.
                String revision = getRevision();
                if (!isValidRevision(revision)) {
                    JSSharedUtil.alert(getInvalidRevisionMessage());
                } else {
                    callback.revisionSelected(getRevision(), JSSelectRevisionDialog.this);
                    close();
                }
            }
        }, false, null);
        JButton cancel = new JButton(Localization.getString("definition.cancel"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                close();
            }
        }, false, null);
        ok_cancel_line.addChild(ok, null);
        ok_cancel_line.addChild(cancel, null);
        topContainer.addChild(ok_cancel_line, null);
        window.setContent(topContainer);

        // Pre-selection runs after all widgets exist, so the radio and text box can be set.
        if (this.initialRevision != null) {
            revision.setChecked(true);
            revisionText.setValue(initialRevision);
        }

        window.show();
    }

    protected void addCustomWidgets(HTMLComposite topContainer) {
    }

    /**
     * Null or empty counts as valid, since choosing head yields an empty string. Otherwise the
     * trimmed text must contain no minus sign and must parse as an int. For example, " 42 "
     * passes, while "-5" and "abc" fail, and "3000000000" fails because it is out of int range and
     * parseInt throws.
     */
    protected boolean isValidRevision(String value) {
        if (value != null && value.length() != 0) {
            value = value.trim();
            if (value.indexOf("-") != -1) { //$NON-NLS-1$
                return false;
            }
            try {
                Integer.parseInt(value);
            } catch (Exception e) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Overridable together with isValidRevision, so a subclass with another rule can also supply a
     * matching message.
     */
    protected String getInvalidRevisionMessage() {
        return Localization.getString("dialog.selectDocumentRevision.notValidRevision");
    }

    /**
     * Does nothing when no window is open; clearing the field stops a later show() from
     * unregistering the same window again.
     */
    public void close() {
        if (this.window != null) {
            window.close();
            container.unRegisterChild(window);
            this.window = null;
        }
    }

    /**
     * Head wins whenever its radio is checked; otherwise the box value is returned trimmed, and it
     * may be empty if nothing was typed.
     */
    public String getRevision() {
        if (head.isChecked()) {
            return "";
        }
        return revisionText.getValue().trim();
    }

}
