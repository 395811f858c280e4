package com.cydevia.portal.js.viewers.forms;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemPreview;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for preview panels (title + collapse bar + contents).
 */
public class PreviewFormPanel extends FormPanel {

    /**
     * Label of the edit button.
     */
    private final String buttonLabel;
    /**
     * Holds the click handler registered in the constructor; the edit span passes this list to the
     * builder so the click reaches handleClick.
     */
    private List<HandlerReference> handlers = new ArrayList<HandlerReference>();
    private String buttonTdId;
    private String html;
    private TableCellElement buttonTd;

    /**
     * Preview panel
     * 
     * @param form
     *            form the panel belongs to
     * @param title
     *            title of panel
     * @param buttonLabel
     *            button label, if null no button will be displayed
     */
    public PreviewFormPanel(PreviewForm form, String title, String buttonLabel) {
        super(form, title);
        this.buttonLabel = buttonLabel;
        this.handlers.add(registerEventHandler("click", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                handleClick();
            }
        }, false));

        // Must run after buttonLabel is assigned, because the footer markup depends on it; the
        // markup is built once and reused on every footer render.
        prepareFooterHTML();
    }

    /**
     * Activates the field's editor, empties the button cell and expands the panel so the editor is
     * visible.
     */
    protected void handleClick() {
        final AbstractFormLayouter.FieldWidget widget = (AbstractFormLayouter.FieldWidget) content;
        form.tryActivate(widget.fieldId, false);
        
        IHTMLBuilder b = new HTMLBuilder();
        if(getButtonTd() != null) {
            getButtonTd().setInnerHTML(b.toString());
        }
        setExpanded(true);
    }

    /**
     * Looks up the rendered button element once the panel was rendered.
     * @return the button element, or null if not available
     */
    private TableCellElement getButtonTd() {
        // The element exists only after rendering; the lookup is cached until renderFooter clears
        // it for the next render.
        if(wasRendered && buttonTd == null) {
            buttonTd  = (TableCellElement) Document.get().getElementById(buttonTdId);
        }
        return buttonTd;
    }

    protected void prepareFooterHTML() {
        final HTMLBuilder builder = new HTMLBuilder();

        boolean wi = form instanceof WorkItemPreview;

        // For work item previews the edit button needs a non-null form that can be edited; other
        // forms skip both checks.
        if (!wi || form!=null) {
            if (!wi || form.canEdit()) {
                if (buttonLabel != null) {
                    // Only a label equal to the localized "definition.edit" text produces the
                    // embedded edit button; any other label adds nothing.
                    if (buttonLabel.equals(Localization.getString("definition.edit"))) {
                        // edit button embedded in the footer
                        buttonTdId = builder.appendElementStart("span", null, "cursor:pointer;margin-left:12px;", null, true, handlers);
                        builder.appendImage("/cydevia/ria/images/portlet/portletEdit.png", "cydevia-IconHover", "vertical-align:middle;", buttonLabel);
                        builder.appendHTML("</span>");
                    }
                }
            }

            // Custom actions are appended even when no edit button was added.
            renderCustomActions(builder);
        }
        
        html = builder.toString();
    }

    @Override
    protected IJSEventHandler getClickHandler() {
        // Returns null when the panel is not clickable, so no click handler is attached.
        if(isClickable()) {
            return new IJSEventHandler() {
                
                @Override
                public void handleEvent(Event event, Node target) {
                    handleClick();
                }
            };
        }
        return null;
    }
    
    private boolean isClickable() {
        boolean wi = form instanceof WorkItemPreview;
        AbstractFormLayouter.FieldWidget widget = (AbstractFormLayouter.FieldWidget) content;
        boolean editMode = form.isEditMode();
        boolean editorDisplayed = form.isEditorDisplayed(widget.fieldId);

        boolean canEditField = !form.isFieldReadOnly(widget.fieldId);

        // A read-only field in a work item preview is never clickable, whatever the button label.
        if (wi && !canEditField) {
            return false;
        }

        if (buttonLabel != null) {
            if (buttonLabel.equals(Localization.getString("definition.edit"))) {
                // Clicking is offered only while neither the form nor this field's editor is in
                // edit state, since the footer is hidden then too.
                if (!editorDisplayed && !editMode) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Appends custom actions to the footer HTML.
     * 
     * @param builder
     *            builder to fill in
     */
    protected void renderCustomActions(HTMLBuilder builder) {
        // nothing to do by default
    }

    @Override
    protected void renderFooter(IHTMLJsBuilder builder) {
        // Drops the cached element because the footer markup is being rebuilt; getButtonTd looks
        // it up again by id.
        buttonTd = null;

        // Reference To widget
        final AbstractFormLayouter.FieldWidget widget = (AbstractFormLayouter.FieldWidget) content;
        // show only if not in edit mode and no editor is displayed
        if (!form.isEditMode() && !form.isEditorDisplayed(widget.fieldId)) {
            builder.appendHTML(html);
        }
    }
    
    @Override
    protected void collapse() {
        super.collapse();
        // getButtonTd may return null before rendering or when no button was rendered.
        JSUtil.showTd(getButtonTd(), false);
    }
    
    @Override
    protected void expand() {
        super.expand();
        JSUtil.showTd(getButtonTd(), true);
    }
}
