/*
 * Edits a list of notification rules as a table with one row per JSNotificationElement and three
 * columns: event, targets and advanced settings. Each row's input widgets are created the first
 * time the row renders. They are then cached in maps keyed by the element, so later renders reuse
 * the same widget and keep what the user typed. Widget listeners and key handlers write each edit
 * back into the element, mark it modified and call fireElementChanged. setAllowedValues must be
 * called before rows render, because the event selector and the targets editor capture the allowed
 * values when they are created. serializeToXML then walks the model's elements and has each one
 * write itself, together with its targets editor, into one XML document.
 */
package com.cydevia.alm.ui.shared.wiki.notifications;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.java2js.js.client.widgets.InfoWindow;
import com.cydevia.portal.shared.ListAllowedValues;
import com.cydevia.portal.shared.xmlbuilder.CollectionElementBuilder;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSIntegerEditor;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.editors.JSSelector;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSIconLabelTooltipRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The per-row caches below are HashMaps keyed by the element, so a lookup finds a widget only when
 * the element passed in matches a stored key under its equals and hashCode.
 */
public class NotificationsEditor extends JSListEditor<JSNotificationElement>
{
    public static final String STATUS_GENERIC_IMAGE = "/cydevia/ria/images/enums/status_generic.gif";

    /**
     * Event selectors, created only for the adding row; rows that already exist show their event
     * as a fixed label.
     */
    protected Map<JSNotificationElement, JSSelector<JSNotificationEvent>> idTextboxes =
            new HashMap<JSNotificationElement, JSSelector<JSNotificationEvent>>();

    /**
     * Event-column containers holding the optional-field inputs of each row; their visibility is
     * changed by event selection, by each render and by setAdvancedColumnVisible.
     */
    protected Map<JSNotificationElement, HTMLContainer> customBoxes =
            new HashMap<JSNotificationElement, HTMLContainer>();

    /**
     * Filled only in read-only mode; a new composite replaces the entry for the row on every
     * render of the event column.
     */
    protected Map<JSNotificationElement, HTMLComposite> customBoxesReadOnly =
            new HashMap<JSNotificationElement, HTMLComposite>();

    /**
     * Integer editors for priority, which the element stores as a string; see getPriorityBox for
     * the conversion.
     */
    protected Map<JSNotificationElement, JSIntegerEditor> priorityTextboxes = new HashMap<JSNotificationElement, JSIntegerEditor>();

    protected Map<JSNotificationElement, JTextBox> layoutTextboxes = new HashMap<JSNotificationElement, JTextBox>();

    /**
     * Registered under the optional field name "exceptFields" in customFieldTextboxes, so it holds
     * the boxes for that field.
     */
    protected Map<JSNotificationElement, JTextBox> exceptTextboxes = new HashMap<JSNotificationElement, JTextBox>();

    /**
     * Registered under the optional field name "fields" in customFieldTextboxes.
     */
    protected Map<JSNotificationElement, JTextBox> fieldsTextboxes = new HashMap<JSNotificationElement, JTextBox>();

    protected Map<JSNotificationElement, JTextBox> subjectTextboxes = new HashMap<JSNotificationElement, JTextBox>();

    protected Map<JSNotificationElement, JTextBox> filterTextboxes = new HashMap<JSNotificationElement, JTextBox>();

    /**
     * This and the next three maps are reached by field name through customFieldTextboxes
     * ("statusFrom", "statusTo", "status", "roles").
     */
    protected Map<JSNotificationElement, JTextBox> statusFromTextboxes = new HashMap<JSNotificationElement, JTextBox>();

    protected Map<JSNotificationElement, JTextBox> statusToTextboxes = new HashMap<JSNotificationElement, JTextBox>();

    protected Map<JSNotificationElement, JTextBox> statusTextboxes = new HashMap<JSNotificationElement, JTextBox>();

    protected Map<JSNotificationElement, JTextBox> rolesTextboxes = new HashMap<JSNotificationElement, JTextBox>();

    /**
     * Routes an optional field name from the event to the per-row text box map for that field; in
     * edit mode, a field name missing here gets neither a label nor an input.
     */
    protected Map<String, Map<JSNotificationElement, JTextBox>> customFieldTextboxes =
            new HashMap<String, Map<JSNotificationElement, JTextBox>>();

    /**
     * Advanced-column containers holding the layout and filter boxes; visible only when
     * showAdvancedOptionalBox is true for the row's event.
     */
    protected Map<JSNotificationElement, HTMLContainer> advancedOptionalBoxes =
            new HashMap<JSNotificationElement, HTMLContainer>();

    /**
     * Looked up when the event selection changes, and its visibility then follows
     * event.hasFieldsAndExceptFields().
     */
    protected Map<JSNotificationElement, HTMLContainer> advancedFieldsAndExceptBoxes =
            new HashMap<JSNotificationElement, HTMLContainer>();

    /**
     * Data->Editors for targets editing.
     */
    protected Map<JSNotificationElement, TargetsEditor> targetEditors =
            new HashMap<JSNotificationElement, TargetsEditor>();

    /**
     * Data->Box for targets selection when adding except targets.
     */
    protected Map<JSNotificationElement, JSSelector<String>> exceptTargetsSelectors =
            new HashMap<JSNotificationElement, JSSelector<String>>();

    /**
     * Allowed values for all targets.
     */
    private ListAllowedValues allowedTargets;

    /**
     * Allowed values for all events.
     */
    private ListAllowedValues allowedEvents;

    /**
     * Readonly status of all editors.
     */
    private boolean readOnly;

    /**
     * Source of advancedColumnVisible, which sets the visibility of each row's optional-field
     * container every time the event column renders.
     */
    private WMRNotifications notifications;

    /**
     * Set by createColumnModels; setAdvancedColumnVisible dereferences it, so column models must
     * be created before that call.
     */
    private JSTableColumnModel<JSNotificationElement> advancedColumn;

    public NotificationsEditor(WMRNotifications notifications)
    {
        // Base initialisation runs first, before this class assigns its own fields.
        super.init();
        this.notifications = notifications;
        validateAll = true;

        // The name-to-map routing must exist before any row renders its optional fields in edit
        // mode.
        initTextboxes();
    }

    @Override
    protected boolean hasWrapStyle()
    {
        return true;
    }

    /**
     * The keys must equal the names returned by JSNotificationEvent.getOptionalFields() for a
     * field to get an editable box; the key "exceptFields" routes to exceptTextboxes.
     */
    private void initTextboxes()
    {
        customFieldTextboxes.put("statusFrom", statusFromTextboxes);
        customFieldTextboxes.put("statusTo", statusToTextboxes);
        customFieldTextboxes.put("roles", rolesTextboxes);
        customFieldTextboxes.put("status", statusTextboxes);
        customFieldTextboxes.put("fields", fieldsTextboxes);
        customFieldTextboxes.put("exceptFields", exceptTextboxes);
    }

    /**
     * Sets allowed values in targets and event editors.
     */
    public void setAllowedValues(ListAllowedValues targets, ListAllowedValues events)
    {
        this.allowedTargets = targets;
        this.allowedEvents = events;
    }

    /**
     * Serializes all editors to XML.
     */
    public String serializeToXML()
    {
        final XMLBuilder builder = new XMLBuilder("notification-config");
        builder.addCollection((Collection<?>) editorModel.getData(), new CollectionElementBuilder()
        {
            @Override
            public void buildElement(Object element)
            {
                // The callback receives plain Objects, so each one is cast back to the row type.
                JSNotificationElement info = (JSNotificationElement) element;
                info.buildXML(builder, targetEditors.get(info));
            }
        });
        return builder.toString();
    }

    /**
     * @see com.cydevia.reina.web.js.widgets.editors.JSListEditor#validateElement(java.lang.Object)
     */
    @Override
    protected String validateElement(JSNotificationElement element)
    {
        TargetsEditor targetEditor = targetEditors.get(element);
        if (targetEditor != null)
        {
            return targetEditor.validate();
        }
        return super.validateElement(element);
    }

    /**
     * @see com.cydevia.reina.web.js.widgets.editors.JSListEditor#areRequiredFieldsFilled(Object, boolean)
     */
    @Override
    protected boolean areRequiredFieldsFilled(JSNotificationElement data, boolean isLastItem)
    {
        if (isLastItem && !data.isModified())
        {
            return true;
        }
        if (data.getEvent() != null && !JSSharedUtil.isEmptyString(data.getEvent().getId()))
        {
            if (data.getTargets() != null && data.getTargets().size() != 0)
            {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * @see com.cydevia.reina.web.js.widgets.editors.JSListEditor#createColumnModels()
     */
    @Override
    protected void createColumnModels()
    {
        createIdColumnModel();
        createTargetsColumnModel();
        advancedColumn = createAdvancedColumnModel();
        columnsModel.columns().add(advancedColumn);
    }

    /**
     * @see com.cydevia.reina.web.js.widgets.editors.JSListEditor#sizeChanged()
     */
    @Override
    public void sizeChanged()
    {
        super.sizeChanged();
    }

    /**
     * True only when an event is set and it has a layout or a filter field; a null event therefore
     * hides the advanced optional box.
     */
    private static boolean showAdvancedOptionalBox(JSNotificationEvent event)
    {
        if (event != null && (event.hasLayoutField() || event.hasFilterField()))
        {
            return true;
        }
        return false;
    }

    /**
     * Creates the event column, including the text boxes for the custom optional fields.
     */
    private void createIdColumnModel()
    {
        columnsModel.columns().add(new JSTableColumnModel<JSNotificationElement>(columnsModel, true, false, true, 225, false, "left")
        {
            @Override
            public String getId()
            {
                return "id";
            }

            @Override
            public void renderColumnHeader(final IHTMLJsBuilder builder)
            {
                builder.appendText(Localization.getString("administration.notifications.event"));
            }

            @Override
            public void renderColumnValue(final IHTMLJsBuilder builder, final JSNotificationElement data, IHTMLJsContainerWidget container)
            {
                // Only the adding row gets a selectable event; existing rows render their event
                // read-only and add a help icon.
                if (isAddingRow(data))
                {
                    JSSelector<JSNotificationEvent> box = idTextboxes.get(data);
                    // Created once per element and reused on later renders, so the selection
                    // survives re-rendering.
                    if (box == null)
                    {
                        box = new JSSelector<JSNotificationEvent>();
                        // The selector starts from the element's current event, offers the allowed
                        // events captured now, and uses the editor's current read-only flag.
                        box.createModel(data.getEvent(), Localization.getString("administration.notifications.event"), allowedEvents,
                                readOnly, true, true, false);
                        box.setEditOnDemand(false);
                        final JSSelector<JSNotificationEvent> b = box;
                        box.getModel().addListener(new JSEditorModel.Listener()
                        {
                            @Override
                            public void allowedValuesChanged()
                            {
                            }

                            @Override
                            public void canAddChanged()
                            {
                            }

                            @Override
                            public void canRemoveChanged()
                            {
                            }

                            @Override
                            public void dataChanged()
                            {
                                // Copies the selection into the element and notifies the list
                                // before any visibility is adjusted. The boxes below depend on the
                                // event, because the new event decides which optional, layout,
                                // filter and field boxes apply.
                                data.setEvent(b.getModel().getData());
                                data.setModified(true);
                                fireElementChanged(data);

                                JSNotificationEvent event = data.getEvent();
                                HTMLContainer customBox = customBoxes.get(data);
                                if (customBox != null)
                                {
                                    // Shows the optional-field container only when the new event
                                    // exists and reports a non-null optional field list; the
                                    // container's content is not rebuilt here.
                                    customBox.setVisible((event != null) && (event.getOptionalFields() != null));
                                }
                                HTMLContainer advancedOptionalBox = advancedOptionalBoxes.get(data);
                                if (advancedOptionalBox != null)
                                {
                                    advancedOptionalBox.setVisible(showAdvancedOptionalBox(event));
                                }
                                HTMLContainer advancedFieldsBox = advancedFieldsAndExceptBoxes.get(data);
                                if (advancedFieldsBox != null)
                                {
                                    advancedFieldsBox.setVisible((event != null) && event.hasFieldsAndExceptFields());
                                }
                            }

                            @Override
                            public void oldDataChanged()
                            {
                            }

                            @Override
                            public void readOnlyChanged()
                            {
                            }

                            @Override
                            public void requiredChanged()
                            {
                            }
                        });
                        // Cached under the element and registered as a child so that later renders
                        // reuse it.
                        idTextboxes.put(data, box);
                        registerChild(box);
                    }
                    box.render(builder);
                }
                else
                {
                    // Rows other than the adding row are expected to have an event; its render
                    // call and the help handler both read it.
                    data.getEvent().render(builder, false, true);
                    JIconAction help = new JIconAction("/cydevia/ria/images/control/preview/help.gif", new IJSEventHandler()
                    {
                        @Override
                        public void handleEvent(Event event, Node target)
                        {
                            // A new help window is created and registered on each click, using the
                            // id of the event the row holds at that moment.
                            InfoWindow infoWindow = new JSNotificationPopupHelp(data.getEvent().getId());
                            registerChild(infoWindow);
                            infoWindow.show();
                        }
                    }, JSNotificationPopupHelp.css2().ico(), null, false);
                    registerChild(help);
                    help.render(builder);
                }
                // Custom optional fields
                HTMLContainer cont = customBoxes.get(data);
                JSNotificationEvent event = data.getEvent();
                // A null event gives an empty list, so both loops below add no fields and the
                // container renders empty content.
                List<String> optionalFields = (event != null) ? event.getOptionalFields() : new ArrayList<String>();
                // The container is created once per row, but its HTML content is rebuilt from
                // scratch on every render.
                if (cont == null)
                {
                    cont = new HTMLContainer();
                    customBoxes.put(data, cont);
                    registerChild(cont);
                }
                final IHTMLJsBuilder boxBuilder = new HTMLBuilder();
                // In read-only mode the fields are shown as a two-column grid of label and value
                // pairs, and every render builds a new composite.
                if (readOnly)
                {
                    HTMLComposite composite = new HTMLComposite();
                    composite.setLayout(new GridLayout(2, "5", null, null, false)); //$NON-NLS-1$
                    for (String field : optionalFields)
                    {
                        // Values are cast to String, so optional field values are expected to be
                        // strings or null.
                        addChildNotEmpty(composite, data.getLabel(field), (String) data.getValue(field));
                    }
                    registerChild(composite);
                    customBoxesReadOnly.put(data, composite);
                    composite.render(boxBuilder);
                }
                else
                {
                    // In edit mode each field takes two table rows, the label with a colon and
                    // then the text box under it.
                    boxBuilder.appendHTML("<table>");
                    for (final String field : optionalFields)
                    {
                        // Fields with no entry in customFieldTextboxes are skipped completely, so
                        // they get neither a label nor an input.
                        Map<JSNotificationElement, JTextBox> textBoxes = customFieldTextboxes.get(field);
                        if (textBoxes != null)
                        {
                            JTextBox textBox = textBoxes.get(data);
                            if (textBox == null)
                            {
                                // The box starts from the element's stored value, and the cached
                                // box keeps its typed value on later renders.
                                textBox = new JTextBox("", (String) data.getValue(field), readOnly, true, null);
                                textBoxes.put(data, textBox);
                                final JTextBox b = textBox;
                                IJSEventHandler handler = new IJSEventHandler()
                                {
                                    @Override
                                    public void handleEvent(Event event, Node target)
                                    {
                                        // Both keyup and change write the current text into the
                                        // element, so the element is kept up to date while the
                                        // user types.
                                        data.setValue(field, b.getValue());
                                        data.setModified(true);
                                        fireElementChanged(data);
                                    }
                                };
                                textBox.setHandler("keyup", handler, true);
                                textBox.setHandler("change", handler, false);
                                // Registered with the row container rather than with this editor,
                                // unlike the other cached widgets.
                                cont.registerChild(textBox);
                            }
                            boxBuilder.appendHTML("<tr><td>");
                            boxBuilder.appendText(data.getLabel(field) + Localization.getString("definition.colon")); //$NON-NLS-1$
                            boxBuilder.appendHTML("</td></tr>");
                            boxBuilder.appendHTML("<tr><td>");
                            textBox.render(boxBuilder);
                            boxBuilder.appendHTML("</td></tr>");
                        }
                    }
                    boxBuilder.appendHTML("</table>");
                }
                // Visibility is reset from notifications.advancedColumnVisible on every render,
                // whatever the dataChanged listener set earlier.
                cont.setVisible(notifications.advancedColumnVisible);
                // The content is set before render so that the container outputs the freshly built
                // HTML.
                cont.setHTMLContent(boxBuilder.toString());
                cont.render(builder);
            }
        });
    }

    /**
     * Builds the advanced column. In edit mode it shows priority and subject inputs followed by
     * the layout and filter box; in read-only mode it shows a text summary.
     */
    private JSTableColumnModel<JSNotificationElement> createAdvancedColumnModel()
    {
        return new JSTableColumnModel<JSNotificationElement>(columnsModel, false, false, true, 225, false, "left")
        {
            @Override
            public String getId()
            {
                return "advanced";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder)
            {
                builder.appendText(Localization.getString("portal.header.welcome"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSNotificationElement data, IHTMLJsContainerWidget container)
            {
                // The read-only branch creates no input widgets, so none of the text box caches is
                // filled for these rows.
                if (readOnly)
                {
                    renderAllReadOnly(builder, data);
                }
                else
                {
                    renderPriorityBox(builder, data);
                    renderSubjectBox(builder, data);
                    builder.appendHTML("<br>");
                    renderAdvancedOptionalBox(builder, data);
                }
            }

            // Priority and subject are always listed, even when empty. Layout and filter are
            // listed only when the event supports them, and a new composite is registered on every
            // render.
            private void renderAllReadOnly(@NotNull IHTMLJsBuilder builder, @NotNull JSNotificationElement data)
            {
                HTMLComposite composite = new HTMLComposite();
                composite.setLayout(new GridLayout(2, "5", null, null, false)); //$NON-NLS-1$
                JSNotificationEvent event = data.getEvent();
                addChildNotEmpty(composite, Localization.getString("definition.priority"), data.getPriority());
                addChildNotEmpty(composite, Localization.getString("administration.notifications.subject"), data.getSubject());
                if ((event != null) && event.hasLayoutField())
                {
                    addChildNotEmpty(composite, Localization.getString("administration.notifications.layout"), data.getLayout());
                }
                if ((event != null) && event.hasFilterField())
                {
                    addChildNotEmpty(composite, Localization.getString("administration.notifications.filter"), data.getFilter());
                }
                registerChild(composite);
                composite.render(builder);
            }

            // The container's content is built only when the container is first created. A later
            // event change alters its visibility but not which of the layout and filter boxes it
            // holds.
            private void renderAdvancedOptionalBox(@NotNull IHTMLJsBuilder builder, @NotNull JSNotificationElement data)
            {
                JSNotificationEvent event = data.getEvent();
                HTMLContainer advancedOptionalBox = advancedOptionalBoxes.get(data);
                if (advancedOptionalBox == null)
                {
                    advancedOptionalBox = new HTMLContainer();
                    // Auto height lets the container grow to fit whichever boxes it holds.
                    advancedOptionalBox.setStyles("height:auto;");
                    advancedOptionalBoxes.put(data, advancedOptionalBox);
                    registerChild(advancedOptionalBox);

                    IHTMLJsBuilder advancedBuilder = new HTMLBuilder();
                    if ((event != null) && event.hasLayoutField())
                    {
                        renderLayoutBox(advancedBuilder, data);
                    }
                    if ((event != null) && event.hasFilterField())
                    {
                        renderFilterBox(advancedBuilder, data);
                    }
                    advancedOptionalBox.setHTMLContent(advancedBuilder.toString());
                }
                // Visibility is checked again on every render against the row's current event.
                advancedOptionalBox.setVisible(showAdvancedOptionalBox(event));
                advancedOptionalBox.render(builder);
            }

            private void renderLayoutBox(@NotNull IHTMLJsBuilder builder, @NotNull JSNotificationElement data)
            {
                renderBoxLabel(builder, Localization.getString("administration.notifications.layout"),
                        Localization.getString("administration.notifications.layout.tooltip"), false);
                getLayoutBox(data).render(builder);
            }

            private void renderFilterBox(@NotNull IHTMLJsBuilder builder, @NotNull JSNotificationElement data)
            {
                renderBoxLabel(builder, Localization.getString("administration.notifications.filter"),
                        Localization.getString("administration.notifications.filter.tooltip"), false);
                getFilterBox(data).render(builder);
            }

            private void renderSubjectBox(@NotNull IHTMLJsBuilder builder, @NotNull JSNotificationElement data)
            {
                renderBoxLabel(builder, Localization.getString("administration.notifications.subject"),
                        Localization.getString("administration.notifications.subject.tooltip"), true);
                getSubjectBox(data).render(builder);
            }

            private void renderPriorityBox(@NotNull IHTMLJsBuilder builder, @NotNull JSNotificationElement data)
            {
                renderBoxLabel(builder, Localization.getString("administration.notifications.priority"),
                        Localization.getString("administration.notifications.priority.tooltip"), true);
                getPriorityBox(data).render(builder);
            }

            // Renders a label ending in the localized colon, with an optional tooltip. Mandatory
            // boxes put their top and bottom padding on the label, while the others put it on the
            // wrapping div.
            private void renderBoxLabel(@NotNull IHTMLJsBuilder builder, @NotNull String label, @Nullable String tooltip, boolean mandatoryBox)
            {
                builder.appendElementStart("div", null, mandatoryBox ? "padding-bottom:2px;" : "padding-bottom:2px;padding-top:2px;", null);
                JSIconLabelTooltipRenderer.render(builder, null, label + Localization.getString("definition.colon"), false,
                        tooltip, mandatoryBox ? "padding-bottom:2px;padding-top:2px;" : null, null, false);
                builder.appendElementEnd("div");
            }

            // Same create-once pattern as the other boxes: built from the element's subject,
            // cached per row, and writing back on keyup and change.
            @NotNull
            private JTextBox getSubjectBox(@NotNull final JSNotificationElement data)
            {
                JTextBox subjectBox = subjectTextboxes.get(data);
                if (subjectBox == null)
                {
                    subjectBox = new JTextBox("", data.getSubject(), readOnly, true, null); //$NON-NLS-1$
                    subjectBox.setFullSize();
                    subjectTextboxes.put(data, subjectBox);

                    final JTextBox b = subjectBox;
                    IJSEventHandler handler = new IJSEventHandler()
                    {
                        @Override
                        public void handleEvent(Event event, Node target)
                        {
                            data.setSubject(b.getValue());
                            data.setModified(true);
                            fireElementChanged(data);
                        }
                    };
                    subjectBox.setHandler("keyup", handler, true);
                    subjectBox.setHandler("change", handler, false);
                    registerChild(subjectBox);
                }
                return subjectBox;
            }

            @NotNull
            private JSIntegerEditor getPriorityBox(@NotNull final JSNotificationElement data)
            {
                JSIntegerEditor priorityBox = priorityTextboxes.get(data);
                if (priorityBox == null)
                {
                    priorityBox = new JSIntegerEditor();
                    Integer prio = null;
                    try
                    {
                        // Example: "3" becomes 3, while "" or "high" throws, is ignored, and
                        // leaves the editor empty (null).
                        prio = Integer.parseInt(data.getPriority());
                    }
                    catch (Exception e)
                    {
                        // do nothing
                    }
                    // The editor has no allowed-value list, so any integer is accepted.
                    priorityBox.createModel(prio, "priority", null, readOnly, true, true, false);
                    priorityBox.setEditOnDemand(false);
                    priorityBox.getTextBox().setFullSize();

                    final JSIntegerEditor b = priorityBox;
                    priorityBox.getModel().addListener(new JSEditorModel.Listener()
                    {
                        @Override
                        public void allowedValuesChanged()
                        {
                        }

                        @Override
                        public void canAddChanged()
                        {
                        }

                        @Override
                        public void canRemoveChanged()
                        {
                        }

                        @Override
                        public void dataChanged()
                        {
                            // A cleared value is stored as an empty priority.
                            Object prioValue = b.getModel().getData();
                            // Example: 5 is stored as "5", and a cleared editor (null) stores ""
                            // rather than null.
                            data.setPriority((prioValue == null) ? "" : "" + prioValue); //$NON-NLS-1$
                            data.setModified(true);
                            fireElementChanged(data);
                        }

                        @Override
                        public void oldDataChanged()
                        {
                        }

                        @Override
                        public void readOnlyChanged()
                        {
                        }

                        @Override
                        public void requiredChanged()
                        {
                        }
                    });
                    priorityTextboxes.put(data, priorityBox);
                    registerChild(priorityBox);
                }
                return priorityBox;
            }

            // Filter text box, created once per row from the element's filter value; keyup and
            // change write the text back into the element.
            @NotNull
            private JTextBox getFilterBox(@NotNull final JSNotificationElement data)
            {
                JTextBox filterBox = filterTextboxes.get(data);
                if (filterBox == null)
                {
                    filterBox = new JTextBox("", data.getFilter(), readOnly, true, null); //$NON-NLS-1$
                    filterBox.setFullSize();
                    filterTextboxes.put(data, filterBox);

                    final JTextBox b = filterBox;
                    IJSEventHandler handler = new IJSEventHandler()
                    {
                        @Override
                        public void handleEvent(Event event, Node target)
                        {
                            data.setFilter(b.getValue());
                            data.setModified(true);
                            fireElementChanged(data);
                        }
                    };
                    filterBox.setHandler("keyup", handler, true);
                    filterBox.setHandler("change", handler, false);
                    registerChild(filterBox);
                }
                return filterBox;
            }

            // Layout text box, built the same way as the filter box; it writes to the element's
            // layout on keyup and change.
            @NotNull
            private JTextBox getLayoutBox(@NotNull final JSNotificationElement data)
            {
                JTextBox layoutBox = layoutTextboxes.get(data);
                if (layoutBox == null)
                {
                    layoutBox = new JTextBox("", data.getLayout(), readOnly, true, null); //$NON-NLS-1$
                    layoutBox.setFullSize();
                    layoutTextboxes.put(data, layoutBox);

                    final JTextBox b = layoutBox;
                    IJSEventHandler handler = new IJSEventHandler()
                    {
                        @Override
                        public void handleEvent(Event event, Node target)
                        {
                            data.setLayout(b.getValue());
                            data.setModified(true);
                            fireElementChanged(data);
                        }
                    };
                    layoutBox.setHandler("keyup", handler, true);
                    layoutBox.setHandler("change", handler, false);
                    registerChild(layoutBox);
                }
                return layoutBox;
            }
        };
    }

    /**
     * Always adds exactly two cells, the title with a literal ":" and the value, with null shown
     * as empty text; this keeps the two-column grid aligned.
     */
    protected void addChildNotEmpty(@NotNull HTMLComposite composite, @NotNull String title, @Nullable String value)
    {
        composite.addChild(new HTMLTextWidget(title + ":"), null); //$NON-NLS-1$
        composite.addChild(new HTMLTextWidget((value == null) ? "" : value), null); //$NON-NLS-1$
    }

    /**
     * Creates the column with the targets editor.
     */
    private void createTargetsColumnModel()
    {
        columnsModel
                .columns()
                .add(
                        new JSTableColumnModel<JSNotificationElement>(columnsModel, true, false, true, 410, false, "left")
                        {
                            @Override
                            public String getId()
                            {
                                return "targets";
                            }

                            @Override
                            public void renderColumnHeader(final IHTMLJsBuilder builder)
                            {
                                builder.appendText(Localization.getString("administration.notifications.targets"));
                            }

                            @Override
                            public void renderColumnValue(final IHTMLJsBuilder builder, final JSNotificationElement data,
                                    IHTMLJsContainerWidget container)
                            {
                                TargetsEditor editor =
                                        getTargetEditor(data);
                                editor.render(builder);
                            }
                        });
    }

    /**
     * Joins the labels of the "targets" value with line breaks, for example labels A and B give
     * "A<br>B". The labels are appended as HTML, not as escaped text. A null element or a null
     * list produces nothing.
     */
    protected void renderTargets(JSNotificationElement data, IHTMLJsBuilder builder)
    {
        if (data != null)
        {
            // The "targets" value is cast to ArrayList, so it must be that type or null.
            ArrayList<JSNotificationTarget> targets = (ArrayList<JSNotificationTarget>) data.getValue("targets");
            if (targets != null)
            {
                boolean first = true;
                for (JSNotificationTarget notificationTarget : targets)
                {
                    if (first)
                    {
                        first = false;
                    }
                    else
                    {
                        builder.appendHTML("<br>");
                    }
                    builder.appendHTML(notificationTarget.getLabel());
                }
            }
        }
    }

    /**
     * @see com.cydevia.reina.web.js.widgets.editors.JSListEditor#createEmptyDataInstance()
     */
    @Override
    protected JSNotificationElement createEmptyDataInstance()
    {
        return new JSNotificationElement();
    }

    /**
     * Checks if the data have been modified.
     *
     * @return <code>true</code> if the data have been modified
     */
    public boolean isModified()
    {
        List<IJSListItem> data = (List) this.getModel().getData();
        for (Object element : data)
        {
            JSNotificationElement info = (JSNotificationElement) element;
            if (info.isModified() || info.isRemoved())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the selected enum.
     *
     * @return the selected enum, or <code>null</code> if none is selected
     */
    public JSNotificationElement getSelectedEnum()
    {
        Set<JTreeModelNode<JSNotificationElement>> selectedNodes = treeModel.getSelectedNodes();
        if (selectedNodes != null && selectedNodes.size() > 0)
        {
            return selectedNodes.iterator().next().getData();
        }
        return null;
    }

    /**
     * Creates the targets editor for a row on first use, using the allowed targets and read-only
     * flag in force at that moment. While read-only, edit-on-demand is turned on.
     */
    private TargetsEditor getTargetEditor(final JSNotificationElement data)
    {
        TargetsEditor editor = targetEditors.get(data);
        if (editor == null)
        {
            editor = new TargetsEditor(data, allowedTargets);
            editor.createModel(data.getTargets(), Localization.getString("administration.notifications.targets"),
                    allowedTargets, false, true, true, false);
            editor.getModel().setReadOnly(readOnly);
            editor.setEditOnDemand(readOnly);
            targetEditors.put(data, editor);

            final TargetsEditor e = editor;
            editor.getModel().addListener(new JSEditorModel.Listener()
            {
                @Override
                public void allowedValuesChanged()
                {
                }

                @Override
                public void canAddChanged()
                {
                }

                @Override
                public void canRemoveChanged()
                {
                }

                @Override
                public void dataChanged()
                {
                    // The editor's data replaces the element's target list, cast to ArrayList, and
                    // the element is marked modified.
                    data.setTargets((ArrayList) e.getModel().getData());
                    data.setModified(true);
                    fireElementChanged(data);
                }

                @Override
                public void oldDataChanged()
                {
                }

                @Override
                public void readOnlyChanged()
                {
                }

                @Override
                public void requiredChanged()
                {
                }
            });
            registerChild(editor);
        }
        return editor;
    }

    /**
     * Stores the flag that chooses the read-only or edit rendering branches, and pushes it into
     * every existing targets editor. An exception from one editor is swallowed so the loop still
     * reaches the others. Other cached widgets keep the read-only value they were created with.
     */
    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
        for (Object object : targetEditors.values())
        {
            TargetsEditor editor = (TargetsEditor) object;
            if (editor.getModel() != null)
            {
                try
                {
                    editor.getModel().setReadOnly(readOnly);
                    editor.getModel().fireReadOnlyChanged();
                }
                catch (Exception e)
                {
                }
            }
        }

        // Firing data changed on the list model lets listeners react to the new rendering mode.
        if (getModel() != null)
        {
            getModel().fireDataChanged();
        }
    }

    /**
     * Toggles the advanced column and also each row's optional-field container in the event
     * column. notifications.advancedColumnVisible is not changed here, and the next event-column
     * render sets container visibility from that field.
     */
    public void setAdvancedColumnVisible(boolean visible)
    {
        advancedColumn.setVisible(visible);
        for (Object object : customBoxes.values())
        {
            HTMLContainer con = (HTMLContainer) object;
            con.setVisible(visible);
        }
    }
}
