/*
 * Provides an editable list of notification targets where each row has three columns: include or
 * exclude, target type, and an optional user, email or role value. The row being added gets live
 * widgets, while other rows render read-only text. Widget edits write straight into the row's
 * JSNotificationTarget, mark it modified where shown, and call fireElementChanged. The selector
 * and text box for a row are created once and cached in maps keyed by that row, so redraws reuse
 * them and the selector listener can reach the row's text box. serializeToXML writes included
 * targets at the builder's current level and excluded ones under an "except" element.
 */
package com.cydevia.alm.ui.shared.wiki.notifications;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.java2js.js.client.widgets.InfoWindow;
import com.cydevia.portal.shared.ListAllowedValues;
import com.cydevia.portal.shared.xmlbuilder.CollectionElementBuilder;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.editors.JSSelector;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSIconLabelTooltipRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TargetsEditor extends JSListEditor<JSNotificationTarget> {
    private static final String INCLUDE = "include"; //$NON-NLS-1$
    private static final String EXCLUDE = "exclude"; //$NON-NLS-1$

    public static final String STATUS_GENERIC_IMAGE = "/cydevia/ria/images/enums/status_generic.gif";

    /**
     * Target selectors for adding rows, keyed by the row's target object. The id column fills this
     * lazily on first render and reuses the entry on later renders.
     */
    protected Map<JSNotificationTarget, JSSelector<JSNotificationTarget>> typeSelectors = new HashMap<JSNotificationTarget, JSSelector<JSNotificationTarget>>();
    /**
     * Optional-value text boxes keyed by row, filled by the optional column. The selector listener
     * in the id column also reads this map to show or hide the box when the target type changes.
     */
    protected Map<JSNotificationTarget, JTextBox> optionalTextBoxes = new HashMap<JSNotificationTarget, JTextBox>();

    /**
     * Index 0 is include and index 1 is exclude; the except column selects by these indices, so
     * the order must stay as built in the constructor.
     */
    private List<JComboBox.ComboBoxItem<String>> excludeComboTypes;
    private ListAllowedValues allowedTargets;

    public TargetsEditor(final JSNotificationElement element, final ListAllowedValues allowedTargets) {
        super(16);

        super.validateAll = true;
        this.allowedTargets = allowedTargets;

        excludeComboTypes = new ArrayList<JComboBox.ComboBoxItem<String>>();
        excludeComboTypes.add(new JComboBox.ComboBoxItem<String>(Localization.getString("administration.notifications.eventsAndTargets.include"),
                INCLUDE, null, null, null, null));
        excludeComboTypes.add(new JComboBox.ComboBoxItem<String>(Localization.getString("administration.notifications.eventsAndTargets.exclude"),
                EXCLUDE, null, null, null, null));

    }

    /**
     * Scans all rows once to learn whether any are excluded, then walks the list again to emit
     * only included targets. Example: rows A (include) and B (exclude) produce A at the current
     * level and B inside an "except" child.
     */
    public void serializeToXML(final XMLBuilder builder) {

        boolean hasExcept = false;
        for (Iterator iterator = ((List<JSNotificationTarget>) (List) editorModel.getData()).iterator(); iterator.hasNext();) {
            JSNotificationTarget info = (JSNotificationTarget) iterator.next();
            if (info.isExcept()) {
                hasExcept = true;
            }
        }
        builder.addCollection((List<JSNotificationTarget>) (List) editorModel.getData(), new CollectionElementBuilder() {

            @Override
            public void buildElement(Object element) {
                JSNotificationTarget info = (JSNotificationTarget) element;

                if (!info.isExcept()) {
                    info.buildXML(builder);
                }

            }
        });
        // Skipped when no row is excluded, so no empty "except" element is written.
        if (hasExcept) {
            builder.addBelow("except");
            builder.addCollection((List<JSNotificationTarget>) (List) editorModel.getData(), new CollectionElementBuilder() {

                @Override
                public void buildElement(Object element) {
                    JSNotificationTarget info = (JSNotificationTarget) element;

                    if (info.isExcept()) {
                        info.buildXML(builder);
                    }

                }
            });
            // Returns the builder to the level it was at before addBelow, so the caller continues
            // writing as siblings of the included targets.
            builder.upOneLevel();
        }

    }

    /**
     * A last row the user never touched counts as filled, so the blank adding row does not block
     * validation. Any other row needs a non-empty id. If its target type names an optional field,
     * that field's value must also be non-null. Example: id set, optional field present but unset,
     * gives false.
     */
    @Override
    protected boolean areRequiredFieldsFilled(final JSNotificationTarget data, final boolean isLastItem) {
        if (isLastItem && !data.isModified()) {
            return true;
        }

        if (JSSharedUtil.isEmptyString(data.getId())) {
            return false;
        }
        if (data.getOptionalField() != null) {
            if (data.getValue(data.getOptionalField()) == null) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void createColumnModels() {
        // Columns are appended in this order: except, then target, then optional value.
        createExceptColumnModel();
        createIdColumnModel();
        createOptionalColumnModel();

    }

    private void createIdColumnModel() {
        columnsModel.columns().add(new JSTableColumnModel<JSNotificationTarget>(columnsModel, true, false, true, 155, false, "left") {

            @Override
            public String getId() {
                return "id";
            }

            @Override
            public void renderColumnHeader(final IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("administration.notifications.label.target"));
            }

            @Override
            public void renderColumnValue(final IHTMLJsBuilder builder, final JSNotificationTarget data, final IHTMLJsContainerWidget container) {

                // The adding row gets an editable selector; every other row shows the target
                // read-only with a help icon.
                if (isAddingRow(data)) {
                    JSSelector<JSNotificationTarget> selector = typeSelectors.get(data);
                    if (selector == null) {
                        selector = new JSSelector<JSNotificationTarget>();
                        typeSelectors.put(data, selector);
                        final JSSelector<JSNotificationTarget> s = selector;
                        // A row without an id passes null, so a fresh row's selector starts empty
                        // rather than showing the blank target as a choice.
                        selector.createModel((data != null && data.getId() == null) ? null : data, "targets", allowedTargets, false, true,
                                true, false);
                        selector.setEditOnDemand(false);
                        selector.getModel().addListener(new JSEditorModel.Listener() {

                            @Override
                            public void allowedValuesChanged() {
                                // not needed
                            }

                            @Override
                            public void canAddChanged() {
                                // not needed
                            }

                            @Override
                            public void canRemoveChanged() {
                                // not needed
                            }

                            @Override
                            public void dataChanged() {
                                // Only a non-null selection is applied, and only its id is copied
                                // onto the row. A new id can change getOptionalField, so the row's
                                // cached text box, if already created, is shown or hidden to
                                // match.
                                if (s.getModel().getData() != null) {
                                    data.setValue("id", s.getModel().getData().getValue("id"));
                                    data.setModified(true);
                                    fireElementChanged(data);
                                    final JTextBox optionalBox = optionalTextBoxes.get(data);
                                    if (optionalBox != null) {
                                        optionalBox.setVisible(data.getOptionalField() != null);
                                    }
                                }
                            }

                            @Override
                            public void oldDataChanged() {
                                // not needed
                            }

                            @Override
                            public void readOnlyChanged() {
                                // not needed
                            }

                            @Override
                            public void requiredChanged() {
                                // not needed
                            }

                        });
                        registerChild(selector);

                    }
                    selector.render(builder);
                } else {
                    if (data != null) {
                        data.render(builder, false, true);
                        // Each click builds a new help popup for this target's label and registers
                        // it before showing it.
                        final JIconAction help = new JIconAction("/cydevia/ria/images/control/preview/help.gif", new IJSEventHandler() { //$NON-NLS-1$

                            @Override
                            public void handleEvent(final Event event, final Node target) {
                                final InfoWindow infoWindow = new JSNotificationPopupHelp(data.getLabel());
                                registerChild(infoWindow);
                                infoWindow.show();
                            }

                        }, JSNotificationPopupHelp.css2().icoLimitedMargin(), null, false);
                        registerChild(help);
                        help.render(builder);
                    }

                }
            }
        });
    }

    private void createOptionalColumnModel() {
        columnsModel.columns().add(new JSTableColumnModel<JSNotificationTarget>(columnsModel, true, false, true, 140, false, "left") {

            @Override
            public String getId() {
                return "optional";
            }

            @Override
            public void renderColumnHeader(final IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("administration.notifications.label.userEmailRole",
                        Localization.getString("definition.slash")));
            }

            @Override
            public void renderColumnValue(final IHTMLJsBuilder builder, final JSNotificationTarget data, final IHTMLJsContainerWidget container) {
                // The text box is created on first render with the row's current optional value
                // and is reused afterwards.
                if (isAddingRow(data)) {
                    JTextBox box = optionalTextBoxes.get(data);
                    if (box == null) {
                        box = new JTextBox("", (String) data.getValue(data.getOptionalField()), false, true, null); //$NON-NLS-1$
                        box.setFullSize();
                        optionalTextBoxes.put(data, box);
                        final JTextBox b = box;
                        // One handler serves both events: it copies the box's text into whatever
                        // optional field the row currently names, marks the row modified and
                        // notifies listeners.
                        final IJSEventHandler handler = new IJSEventHandler() {
                            @Override
                            public void handleEvent(final Event event, final Node target) {
                                data.setValue(data.getOptionalField(), b.getValue());
                                data.setModified(true);
                                fireElementChanged(data);
                            }
                        };
                        // keyup keeps the row in step with every keystroke, while change catches
                        // value changes that no key release reports.
                        box.setHandler("keyup", handler, true);
                        box.setHandler("change", handler, false);

                        registerChild(box);
                    }
                    // Visibility is recomputed on each render because the row's target type, and
                    // with it its optional field, may have changed since the box was made.
                    box.setVisible(data.getOptionalField() != null);
                    box.render(builder);
                    // A non-breaking space is appended in both branches so the cell is never
                    // empty.
                    builder.appendHTML("&nbsp;");
                } else {
                    if (data != null) {
                        if (data.getOptionalField() != null) {
                            // Shown as field and value joined by a colon; for example, optional
                            // field "role" with value "admin" gives "role:admin", used as both
                            // text and tooltip.
                            final String label = data.getOptionalField() + ":" + data.getValue(data.getOptionalField());
                            JSIconLabelTooltipRenderer.render(builder, null, label, false, label, null, null, false);
                        }
                    }
                    builder.appendHTML("&nbsp;");
                }

            }

        });
    }

    private void createExceptColumnModel() {
        columnsModel.columns().add(new JSTableColumnModel<JSNotificationTarget>(columnsModel, true, false, true, 79, false, "left") {

            @Override
            public String getId() {
                return "except";
            }

            @Override
            public void renderColumnHeader(final IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("administration.notifications.label.except"));
            }

            @Override
            public void renderColumnValue(final IHTMLJsBuilder builder, final JSNotificationTarget data, final IHTMLJsContainerWidget container) {
                if (isAddingRow(data)) {

                    // Unlike the other two columns, this combo is not cached; a new one is built
                    // and registered on every render.
                    final JComboBox<String> combo = new JComboBox<String>("", excludeComboTypes, 75, false, false);
                    // Selects index 1 (exclude) for an excepted row, else index 0 (include),
                    // matching the order of excludeComboTypes.
                    combo.select(data.isExcept() ? 1 : 0);
                    combo.addListener(new JComboBox.Listener() {

                        @Override
                        public void openChanged() {
                            // do nothing
                        }

                        @Override
                        public void selectionChanged() {
                            final String value = combo.getValue();
                            // Any selected value other than EXCLUDE clears the except flag.
                            data.setExcept(EXCLUDE.equals(value));
                            fireElementChanged(data);
                        }

                    });
                    registerChild(combo);
                    combo.render(builder);
                } else {
                    // Read-only rows show the same localized include or exclude wording the combo
                    // offers.
                    new HTMLTextWidget(data.isExcept() ? Localization.getString("administration.notifications.eventsAndTargets.exclude") : Localization
                            .getString("administration.notifications.eventsAndTargets.include")).render(builder);
                }

            }

        });
    }

    @Override
    protected JSNotificationTarget createEmptyDataInstance() {

        // Supplies the blank target used for a new row; it has no id until the selector sets one.
        return new JSNotificationTarget();
    }

    /**
     * True as soon as any row's target is flagged modified; an empty list gives false.
     */
    public boolean isModified() {
        final List<IJSListItem> data = getModel().getData();
        for (Iterator iterator = data.iterator(); iterator.hasNext();) {
            IJSListItem element = (IJSListItem) iterator.next();
            JSNotificationTarget info = (JSNotificationTarget) element;
            if (info.isModified()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setEditOnDemand(final boolean newValue) {
        // After the superclass applies the mode, the table's auto-resize and header display are
        // always switched off.
        super.setEditOnDemand(newValue);
        table.setAutoresize(false);
        table.setDisplayHeader(false);
    }

    /**
     * Returns the data of the first node the selection set yields, or null when the selection is
     * null or empty. With several rows selected, which one comes back depends on the set's
     * iteration order.
     */
    public JSNotificationTarget getSelectedEnum() {

        final Set<JTreeModelNode<JSNotificationTarget>> selectedNodes = treeModel.getSelectedNodes();
        if (selectedNodes != null && selectedNodes.size() > 0) {
            return selectedNodes.iterator().next().getData();
        }
        return null;
    }

}
