/*
 * Lays out a form's fields as HTML and maps mouse hovers back to field ids. Subclasses write their
 * layout between renderContainerStart and renderContainerEnd. They often use MyValueList, which
 * writes one table row per visible field. Each field's cell is tagged with FIELD_PREFIX and, when
 * the field has a message, a sibling cell is tagged with FIELD_MESSAGE_PREFIX. The constructor
 * registers a mouseover handler, but it is attached to the main div only outside edit mode. On a
 * hover it either walks up from the target to the list's table or scans ancestor ids for those
 * prefixes, then reports the field id, or null, to the form.
 */
package com.cydevia.portal.js.viewers.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.dom.client.TableRowElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.java2js.js.client.widgets.JSPreviewPanel;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLJsWidget;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractFormLayouter<T extends AbstractForm> extends HTMLJsContainerWidget {

    /**
     * Wraps one form field for layout. Label, tooltip and the colon-suffixed label are copied from
     * the form at construction, so a later label change needs a new widget to show.
     */
    public static class FieldWidget extends HTMLJsWidget {

        public FieldWidget(AbstractForm form, String itemId) {
            this.form = form;
            this.fieldId = itemId;
            fieldLabel = form.getLabel(itemId);
            fieldTooltip = form.getTooltip(itemId);
            // fieldLabel2 is what the name cells display: the label followed by the localized
            // definition.colon string.
            fieldLabel2 = fieldLabel + Localization.getString("definition.colon");
        }

        @Override
        public Element getJDOM() {
            // Has no element of its own; its markup comes from the form through render.
            return null;
        }

        @Override
        public void render(IHTMLJsBuilder builder) {
            form.renderField(builder, fieldId);
        }

        public AbstractForm form;

        public String fieldId;
        public String fieldLabel;
        public String fieldTooltip;
        public String fieldLabel2;
    }

    /**
     * Renders through the form's scalar-field path instead of the generic renderField.
     */
    public static class ScalarFieldWidget extends FieldWidget {

        public ScalarFieldWidget(AbstractForm form, String fieldId) {
            super(form, fieldId);
            this.fieldId = fieldId;
        }

        @Override
        public void render(IHTMLJsBuilder builder) {
            form.renderScalarField(builder, fieldId);
        }
    }

    /**
     * Renders through the form's list-field path instead of the generic renderField.
     */
    public static class ListFieldWidget extends FieldWidget {

        public ListFieldWidget(AbstractForm form, String fieldId) {
            super(form, fieldId);
        }

        @Override
        public void render(IHTMLJsBuilder builder) {
            form.renderListField(builder, fieldId);
        }
    }

    /**
     * Two-column table of FieldWidgets, with a name cell and a content cell per visible field.
     * Only FieldWidget instances may be added, since every lookup here casts its widgets to
     * FieldWidget.
     */
    public static class MyValueList extends JSValueList {

        private final AbstractForm form;

        public MyValueList(AbstractForm form, String overridenContainerStyle) {
            this.form = form;
            // The row and closing fragments html1 to html4 are static, so they are built on the
            // first construction and shared by every list. The opening fragment carries this
            // list's container style and table id, so it is kept per instance.
            if (html0 == null) {
                String containerStyle = overridenContainerStyle;
                if (containerStyle == null) {
                    containerStyle = JSValueList.css().Container();
                }
                HTMLBuilder b = new HTMLBuilder();
                b.appendElementStart("div", containerStyle, null, null);
                // The table id is kept so getTable and the hover handler can find this table in
                // the document after rendering.
                id = b.appendTable("0", "0", null, "width:100%", true, null);
                html0 = b.toString();
                if (html1 == null) {
                    b.clear();
                    b.appendElementStart("tr", null, null, null);
                    b.appendElementStart("td", "cydevia-NameCell", null, null);
                    html1 = b.toString();
                    b.clear();
                    b.appendElementEnd("td");
                    html2 = b.toString();
                    b.clear();
                    b.appendElementEnd("td");
                    b.appendElementEnd("tr");
                    html3 = b.toString();
                    b.clear();
                    b.appendElementEnd("table");
                    b.appendElementEnd("div");
                    html4 = b.toString();
                }
            }
        }

        @Override
        public void render(IHTMLJsBuilder builder) {

            // Drops the cached table element because rendering produces new DOM; the next getTable
            // call looks it up again by id.
            table = null;

            builder.appendHTML(html0);
            for (int i = 0; i < widgets.size(); ++i) {
                FieldWidget field = (FieldWidget) widgets.get(i);
                // Hidden fields get no row at all, which is why every row lookup below skips them
                // when counting.
                if (!form.isFieldVisible(field.fieldId)) {
                    continue;
                }
                builder.appendHTML(html1);

                // This span is the name cell's last child; getFieldNameContainer and
                // requiredChanged rely on that to rewrite the asterisk and label in place.
                builder.appendElementStart("span", null, null, "title=\""
                        + builder.escapeForAttribute(field.fieldTooltip) + "\"");
                builder.appendHTML(form.isFieldRequired(field.fieldId) ? REQUIRED_ASTERISK : "");
                builder.appendHTML(field.fieldLabel2);
                builder.appendElementEnd("span");

                builder.appendHTML(html2);

                String message = form.getFieldMessage(field.fieldId);
                // One element per field carries the FIELD_PREFIX id. Without a message it is the
                // content cell itself; with one it is the inner cell holding the field, next to a
                // message cell tagged with FIELD_MESSAGE_PREFIX.
                String containerId = message != null ? null : "id=\"" + FIELD_PREFIX + field.fieldId + "\"";
                builder.appendElementStart("td", "cydevia-SectionLayouterContentCell", null, containerId);

                if (message != null) {

                    builder.appendTable("0", "0", null, null);
                    builder.appendElementStart("tr", null, null, null);
                    builder.appendElementStart("td", null, "width:10%;", "id=\"" + FIELD_PREFIX
                            + field.fieldId + "\"");
                    field.render(builder);
                    builder.appendElementEnd("td");
                    builder.appendElementStart("td", CssFonts.css().basic(), "padding-left:5px;width:90%;",
                            "id=\"" + FIELD_MESSAGE_PREFIX
                                    + field.fieldId + "\"");

                    // The message follows a warning icon and is appended as text, not as HTML.
                    builder.appendImage("/cydevia/ria/images/warning.gif", null,
                            "vertical-align:middle;margin-right:3px", null);
                    builder.appendText(message);
                    builder.appendElementEnd("td");
                    builder.appendElementEnd("tr");
                    builder.appendElementEnd("table");

                } else {
                    field.render(builder);
                }

                builder.appendHTML(html3);
            }
            builder.appendElementEnd("tr");

            builder.appendHTML(html4);
        }

        /**
         * Expects the hovered elements in order from the target up to the table, so the third from
         * the end is the row. For the chain td, tr, tbody, table that is tr, and its row index
         * picks the widget. Hidden fields have no row, so they are skipped when counting rows.
         */
        public String getOverFieldId(List<Element> elements) {
            if (elements.size() > 3) {
                TableRowElement tr = (TableRowElement) elements.get(elements.size() - 3);
                int row = tr.getRowIndex();
                for (int i = 0; i < widgets.size(); ++i) {
                    FieldWidget field = (FieldWidget) widgets.get(i);
                    // Example: fields A visible, B hidden, C visible, hovered row index 1. A fails
                    // the test and moves row to 0, B is skipped without decrementing, and C
                    // matches at 0.
                    if (form.isFieldVisible(field.fieldId) && row-- == 0) {
                        return field.fieldId;
                    }
                }
            }
            return null;
        }

        /**
         * Index picks the cell in the field's row: 0 is the name cell, 1 the content cell. The row
         * index counts only visible fields, since hidden ones have no row.
         */
        private Element getContainerByPosition(String fieldId, int index) {
            // Null until the list's table is in the document.
            if (getTable() == null) {
                return null;
            }
            int row = 0;
            for (int i = 0; i < widgets.size(); ++i) {
                FieldWidget field = (FieldWidget) widgets.get(i);
                // Returns null for a hidden or absent field. Example: with A visible, B hidden and
                // C visible, C is table row 1, because B does not advance the counter.
                if (field.fieldId.equals(fieldId)) {
                    if (!form.isFieldVisible(fieldId)) {
                        return null;
                    }
                    return (Element) getTable().getRows().getItem(row).getCells().getItem(index);
                }
                if (form.isFieldVisible(field.fieldId)) {
                    ++row;
                }
            }
            return null;
        }

        /**
         * Index 1 is the content cell of the field's row.
         */
        public Element getFieldContainer(String fieldId) {
            return getContainerByPosition(fieldId, 1);

        }

        public Element getFieldNameContainer(String fieldId) {
            Element container = getContainerByPosition(fieldId, 0);
            // The last child is the label span that render writes into the name cell.
            return container != null ? (Element) container.getLastChild() : null;
        }

        private FieldWidget getWidgetByFieldId(String fieldId) {
            for (int i = 0; i < widgets.size(); ++i) {
                FieldWidget field = (FieldWidget) widgets.get(i);
                if (field.fieldId.equals(fieldId)) {
                    return field;
                }
            }
            return null;
        }

        /**
         * Looked up lazily by id and cached until the next render resets it.
         */
        private TableElement getTable() {
            if (table == null) {
                table = (TableElement) Document.get().getElementById(id);
            }
            return table;
        }

        /**
         * Rewrites the label span after the form's required flag changes, without re-rendering the
         * list. It does nothing for hidden or unknown fields, or before the table exists.
         */
        public void requiredChanged(String fieldId) {
            Element nameContainer = getFieldNameContainer(fieldId);

            if (nameContainer != null) {
                FieldWidget field = getWidgetByFieldId(fieldId);
                if (field != null) {
                    if (form.isFieldRequired(fieldId)) {
                        nameContainer.setInnerHTML(REQUIRED_ASTERISK + field.fieldLabel2);
                    } else {
                        nameContainer.setInnerHTML(field.fieldLabel2);
                    }
                }
            }

        }

        public String html0;
        public static String html1;
        public static String html2;
        public static String html3;
        public static String html4;

        public String id;

        private TableElement table;
    }

    /**
     * Fixed id given to the main div each time the container start is rendered.
     */
    private static final String UI_FORM_LAYOUTER = "_ui_form_layouter";

    private static CssBundle CSSB;

    /**
     * Creates the bundle and injects its stylesheet on the first call only; later calls reuse it.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.<CssBundle> create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("AbstractFormLayouter.css")
        CSS css();
    }

    public interface CSS extends CssResource {
        /**
         * Container of simple widget that generates its own html
         */
        String SimpleContainer();

        String BitWiderContainer();

        String WideContainer();

        String DoubleWideContainer();

    }

    /**
     * The handler list is built once here and attached to the main div by renderContainerStart.
     */
    public AbstractFormLayouter(T form) {
        this.form = form;
        this.handlers = new ArrayList<HandlerReference>();
        this.handlers.add(registerEventHandler("mouseover", new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                AbstractFormLayouter.this.handleOver(target);
            }
        }, false));
    }

    public T getForm() {
        return form;
    }

    /**
     * Picks one of three modes. An explicit list from getHandleOverField comes first, then
     * id-prefix guessing when guessHandleOverField is true; otherwise null is reported to the
     * form.
     */
    protected void handleOver(@Nullable Node target) {

        MyValueList fieldsList = getHandleOverField();
        if (fieldsList != null) {
            handleOver(target, fieldsList);
        } else if (guessHandleOverField()) {
            handleOverWithGuess(target);
        } else {
            form.handleOverField(null);
        }
    }

    /**
     * Collects the hovered element and its ancestors in order until it meets the list's table,
     * then lets the list pick the field from that chain. It stops at the main div or the body
     * without a field and reports null. mainDivId must already be set by renderContainerStart.
     */
    private void handleOver(@Nullable Node target, @NotNull MyValueList fieldsList) {
        String fieldId = null;

        if (target != null) {
            List<Element> elements = new ArrayList<Element>();
            Element elem = (Element) target;
            String id = elem.getId();

            while (!mainDivId.equals(id)) {

                elements.add(elem);

                if (id != null && id.length() > 0) {

                    if (id.equals(fieldsList.id)) {
                        fieldId = fieldsList.getOverFieldId(elements);
                        break;
                    }
                }

                elem = (Element) elem.getParentNode();
                if (elem == Document.get().getBody()) {
                    break;
                }

                id = elem.getId();

            }
        }
        form.handleOverField(fieldId);

    }

    /**
     * Walks ancestors up to the main div or the body, looking for an id with either prefix, and
     * reports the rest of the id as the field id. For a panel editor field nothing is reported,
     * not even null, because fieldId is already set. Without a mainDivId it reports null.
     */
    private void handleOverWithGuess(@Nullable Node target) {
        String fieldId = null;

        if (target != null) {
            Element elem = (Element) target;
            String id = elem.getId();

            if (mainDivId != null) {
                while (!mainDivId.equals(id) && elem != Document.get().getBody()) {

                    if (id != null && id.length() > 0) {

                        // Example: id FIELD_name yields name. MESSAGE_FIELD_name also yields name,
                        // because that prefix does not start with FIELD_.
                        if (id.startsWith(FIELD_PREFIX)) {
                            fieldId = id.substring(FIELD_PREFIX.length());
                        } else if (id.startsWith(FIELD_MESSAGE_PREFIX)) {
                            fieldId = id.substring(FIELD_MESSAGE_PREFIX.length());
                        }
                        if (fieldId != null) {
                            if (!isPanelEditor(fieldId)) {
                                form.handleOverField(fieldId);
                            }
                            break;
                        }
                    }

                    elem = (Element) elem.getParentNode();
                    id = elem.getId();

                }
            }
        }
        if (fieldId == null) {
            form.handleOverField(null);
        }

    }

    /**
     * Override to return the list whose fields are tracked on mouse over.
     */
    protected @Nullable MyValueList getHandleOverField() {
        return null;
    }

    protected boolean guessHandleOverField() {
        return false;
    }

    @Override
    public Element getJDOM() {
        return null;
    }

    /**
     * Returns the element holding the field's content, or null when it is not rendered;
     * replaceFieldContent and scrollOnField do nothing on null.
     */
    @Nullable
    protected abstract Element getFieldContainer(String fieldId);

    public void replaceFieldContent(String fieldId, String text) {
        Element container = getFieldContainer(fieldId);
        if (container != null) {
            container.setInnerHTML(text);
        }
    }

    public abstract boolean isPanelEditor(String fieldId);

    public void requiredChanged(@NotNull String fieldId) {
        // override as needed
    }

    public void scrollOnField(Element parent, String fieldId) {
        Element elem = getFieldContainer(fieldId);
        if (elem != null) {
            // Scrolls parent so the field's container comes into view, passing 45 as the offset to
            // JSUtil.scrollTo.
            JSUtil.scrollTo(parent, elem, 45);
        }
    }

    protected void renderContainerStart(@NotNull IHTMLJsBuilder builder) {
        renderContainerStart(builder, null);
    }

    protected void renderContainerStart(@NotNull IHTMLJsBuilder builder, @Nullable String style) {

        // Must run before any hover is handled, since both hover paths compare ancestor ids
        // against mainDivId.
        mainDivId = UI_FORM_LAYOUTER;

        // In edit mode the div gets no handlers, so hovering reports nothing to the form.
        if (form.isEditMode()) {
            builder.appendElementStart("div", null, style, "id=\"" + mainDivId + "\"", false, null);
        } else {
            builder.appendElementStart("div", null, style, "id=\"" + mainDivId + "\"", false, handlers);

        }
    }

    protected void renderContainerEnd(IHTMLJsBuilder builder) {
        builder.appendElementEnd("div");
    }

    /**
     * Each call registers a new child, so every renderHtml call adds one more child.
     */
    protected final HTMLSimpleContainer createSimpleContainer() {
        HTMLSimpleContainer ret = new HTMLSimpleContainer("");
        ret.setStyles("height:auto;");
        registerChild(ret);
        return ret;
    }

    protected final void renderHtml(String html, IHTMLJsBuilder builder) {
        HTMLSimpleContainer temp = createSimpleContainer();
        temp.setHTMLContent(html);
        temp.render(builder);
    }

    protected final JSPreviewPanel createCustomFieldsPanel() {
        JSPreviewPanel customFieldsPanel = new JSPreviewPanel(Localization.getString("definition.customFields"), true) {

            @Override
            protected String createContentTdId(IHTMLJsBuilder builder, String style) {
                // Builds the content cell through appendCellStart and returns its id.
                return builder.appendCellStart(null, null, null, null, null, style, true, null);
            }
        };
        registerChild(customFieldsPanel);
        return customFieldsPanel;
    }

    protected final MyValueList getCustomFields() {
        Set<String> customFieldIds = form.getCustomFieldIds();
        // Returns null for a null or empty id set.
        if (customFieldIds == null || customFieldIds.isEmpty()) {
            return null;
        }

        // One generic FieldWidget per id, in the set's iteration order, inside the wide container
        // style.
        MyValueList customFieldsList = new MyValueList(form, css().WideContainer());
        for (String customField : customFieldIds) {
            customFieldsList.addWidget(new FieldWidget(form, customField));
        }
        return customFieldsList;
    }

    protected String mainDivId;

    protected T form;

    private List<HandlerReference> handlers;

    /**
     * Id prefixes on rendered cells; hover guessing strips them to recover field ids.
     */
    public static final String FIELD_PREFIX = "FIELD_";

    public static final String FIELD_MESSAGE_PREFIX = "MESSAGE_FIELD_";

}
