/*
 * A titled preview panel for one form field. Its title is the field's label, prefixed with a red
 * HTML asterisk while the form reports the field as required. The title is recomputed before each
 * render and whenever requiredChanged is called. Both paths cast the panel content to a layouter
 * field widget, so any other content type fails with ClassCastException.
 */
package com.cydevia.portal.js.viewers.forms;

import com.cydevia.java2js.js.client.widgets.JSPreviewPanel;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;

public class FormPanel extends JSPreviewPanel {
    public static String REQUIRED_ASTERISK = "<span style=\"color:red\">*</span>";
    public final AbstractForm form;

    public FormPanel(AbstractForm form, String title) {
        super(title, true);
        this.form = form;
    }

    @Override
    protected String getIconUrl() {
        return null;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        AbstractFormLayouter.FieldWidget widget = (AbstractFormLayouter.FieldWidget) content;
        updateTitle(widget.fieldId);
        super.render(builder);
    }

    /**
     * The label still comes from the content widget; only the required check uses the given field
     * id.
     */
    public void requiredChanged(String fieldId) {
        updateTitle(fieldId);
    }

    private void updateTitle(String fieldId) {
        final AbstractFormLayouter.FieldWidget widget = (AbstractFormLayouter.FieldWidget) content;
        final String title;
        if (form.isFieldRequired(fieldId)) {
            title = REQUIRED_ASTERISK + widget.fieldLabel;
        } else {
            title = widget.fieldLabel;
        }
        setTitle(title);
    }
}
