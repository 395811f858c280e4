/*
 * Provides an editable two-column table of read-only field rules, where each row is a ReadOnlyItem
 * holding an id and a comma-separated field list. Each cell's text box is built on the row's first
 * render and kept in an identity map, and its key and change events write the typed value back
 * into the item, mark it modified and fire a change. Validation rejects ids containing forbidden
 * characters and requires both cells except on a blank trailing row. serializeToXML writes every
 * row under one root element. setHasModifyPermission must be called before rows first render,
 * because the read-only flag is applied only when a box is created.
 */
package com.cydevia.alm.ui.shared.wiki.readonly;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.BrowserEvents;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.portal.js.editors.enumdesigner.EnumerationEditor;
import com.cydevia.portal.shared.xmlbuilder.CollectionElementBuilder;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Editor for Read-Only Fields.
 */
public class ReadOnlyEditor extends JSListEditor<ReadOnlyItem> {

    /**
     * Shared by all instances and created on the first css2 call, so the bundle is built and its
     * styles are injected once.
     */
    private static CssBundle CSSB;

    public static final String STATUS_GENERIC_IMAGE = "/cydevia/ria/images/enums/status_generic.gif";

    protected interface CssBundle extends ClientBundle {
        @Source("CustomFieldsEditor.css")
        CSS css();
    }

    /**
     * Builds the bundle lazily and calls ensureInjected before returning, so callers get class
     * names whose styles are already on the page.
     */
    public static final CSS css2() {
        if (CSSB == null) {
            CSSB = GWT.<CssBundle> create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    public interface CSS extends CssResource {

        public String IconEdit();

        public String Box();

    }

    /**
     * Keyed by row item, so each row keeps the text box built on its first render and later
     * renders reuse it. The key is the item instance itself, so edits to id or fields keep the match.
     */
    protected Map idTextboxes = new IdentityHashMap();
    /**
     * Same per-item caching as idTextboxes, for the fields column.
     */
    protected Map fieldsTextboxes = new IdentityHashMap();
    /**
     * Read only when a text box is created, so changing it later does not affect boxes that have
     * already been rendered.
     */
    protected boolean hasModifyPermission;

    public ReadOnlyEditor() {
        super.init();
        validateAll = true;
    }

    /**
     * Wraps all rows in a "read-only" element and lets each ReadOnlyItem write itself, so removed
     * rows and rows with an empty id add nothing, per ReadOnlyItem.buildXML.
     */
    public String serializeToXML() {
        final XMLBuilder builder = new XMLBuilder("read-only");
        builder.addCollection((Collection) editorModel.getData(), new CollectionElementBuilder() {
            @Override
            public void buildElement(Object element) {
                ReadOnlyItem info = (ReadOnlyItem) element;
                info.buildXML(builder);
            }
        });
        return builder.toString();
    }

    @Override
    protected String validateElement(ReadOnlyItem element) {
        if (element != null && element.id != null) {
            for (int i = 0; i < EnumerationEditor.ID_INVALID_CHARS.length(); i++) {
                if (element.id.indexOf(EnumerationEditor.ID_INVALID_CHARS.charAt(i)) >= 0) {

                    return Localization.getString("dialog.error.customFieldContainsForbiddenChars", element.id,
                            EnumerationEditor.ID_INVALID_CHARS);
                }
            }
        }
        return super.validateElement(element);
    }

    @Override
    protected boolean areRequiredFieldsFilled(ReadOnlyItem data, boolean isLastItem) {
        // The last row is treated as the blank row for new entries, so if it is untouched it never
        // blocks validation.
        if (isLastItem && !data.isModified()) {
            return true;
        }
        // A last row that was typed into and then cleared again also passes. For example, id ""
        // and fields "" give true.
        if (isLastItem && data.isModified() && JSSharedUtil.isEmptyString(data.id)
                && JSSharedUtil.isEmptyString(data.fields)) {
            return true;
        }
        // Any other row needs both cells non-empty. For example, id "prio" with fields "" returns
        // false.
        if (data.id == null || data.id.length() == 0) {
            return false;
        }
        if (data.fields == null || data.fields.length() == 0) {
            return false;
        }
        return true;
    }

    @Override
    protected void createColumnModels() {
        // Column order follows call order, so the id column comes before the fields column.
        createIdColumnModel();
        createFieldsColumnModel();
    }

    private void createIdColumnModel() {
        columnsModel.columns().add(new JSTableColumnModel<ReadOnlyItem>(columnsModel, true, false, true, 140, false, "left") {
            @Override
            public String getId() {
                return "refId";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("administration.workItems.statusId"));
            }

            @Override
            @SuppressWarnings("synthetic-access")
            public void renderColumnValue(IHTMLJsBuilder builder, final ReadOnlyItem data, IHTMLJsContainerWidget container) {
                // Looks the box up by the row instance, so re-rendering the table keeps the same
                // widget and its typed text.
                JTextBox box = (JTextBox) idTextboxes.get(data);
                if (box == null) {
                    box = new JTextBox("", data.id, false, true, null);
                    box.setFullSize();
                    idTextboxes.put(data, box);
                    final JTextBox b = box;
                    // One handler serves both events. It copies the box value into the item, so
                    // the model updates on every keystroke rather than only when the box loses
                    // focus.
                    final IJSEventHandler handler = new IJSEventHandler() {

                        @Override
                        public void handleEvent(Event event, Node target) {
                            data.id = b.getValue();
                            data.setModified(true);
                            fireElementChanged(data);
                        }
                    };
                    box.setHandler(BrowserEvents.KEYUP, handler, true);
                    box.setHandler(BrowserEvents.CHANGE, handler, false);
                    box.setReadOnly(!hasModifyPermission);
                    // Registered as a child of the editor so the box's event handlers are
                    // connected when it renders.
                    registerChild(box);
                }
                box.render(builder);
            }
        });
    }

    private void createFieldsColumnModel() {
        columnsModel.columns().add(new JSTableColumnModel<ReadOnlyItem>(columnsModel, true, false, true, 250, false, "left") {
            @Override
            public String getId() {
                return "fields";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.fields"));
            }

            @Override
            @SuppressWarnings("synthetic-access")
            public void renderColumnValue(IHTMLJsBuilder builder, final ReadOnlyItem data, IHTMLJsContainerWidget container) {
                JTextBox box = (JTextBox) fieldsTextboxes.get(data);
                if (box == null) {
                    box = new JTextBox("", data.fields, false, true, null);
                    box.setFullSize();
                    fieldsTextboxes.put(data, box);
                    final JTextBox b = box;
                    final IJSEventHandler handler = new IJSEventHandler() {

                        @Override
                        public void handleEvent(Event event, Node target) {
                            data.fields = b.getValue();
                            data.setModified(true);
                            fireElementChanged(data);
                        }
                    };
                    box.setHandler(BrowserEvents.KEYUP, handler, true);
                    box.setHandler(BrowserEvents.CHANGE, handler, false);
                    box.setReadOnly(!hasModifyPermission);
                    registerChild(box);
                }
                box.render(builder);
            }
        });
    }

    @Override
    protected ReadOnlyItem createEmptyDataInstance() {
        return new ReadOnlyItem();
    }

    /**
     * Returns true as soon as any row is modified or removed. Rows only added and never edited do
     * not count, and an empty list returns false.
     */
    public boolean isModified() {
        List data = (List) getModel().getData();
        for (Iterator iterator = data.iterator(); iterator.hasNext();) {
            ReadOnlyItem info = (ReadOnlyItem) iterator.next();
            if (info.isModified() || info.isRemoved()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setEditOnDemand(boolean newValue) {
        super.setEditOnDemand(newValue);
    }

    protected void setHasModifyPermission(boolean hasModifyPermission) {
        this.hasModifyPermission = hasModifyPermission;
    }

}
