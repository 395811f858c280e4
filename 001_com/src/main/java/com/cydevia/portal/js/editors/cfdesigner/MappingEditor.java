/*
 * Builds a client-side editor for picking the field mapping of a dependent custom field and
 * renders it as HTML table markup inside an HTMLSimpleContainer. The constructor sorts the
 * supplied combo items, and createEditor then renders one of two layouts: an "add mapping" button
 * alone when there are no items, or a combo box with edit, view and add buttons. Each button opens
 * a DependentEnumFieldsDialog, and the dialog's result is turned into a map keyed by mapping id
 * and passed to the callback given to the constructor. The combo box and container exist only
 * after createEditor runs, so selectByValue and getSelectedValue do nothing or return null before
 * that.
 */
package com.cydevia.portal.js.editors.cfdesigner;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.api.config.internal.FieldMapping;
import com.cydevia.alm.shared.api.config.internal.FieldMappingImpl;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.portal.editors.cfdesigner.DependentEnumFieldsDialog;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.shared.CustomFieldInfo;
import com.cydevia.portal.shared.JSFieldMapping;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MappingEditor {

    /**
     * Sorted in place by the constructor, so the caller's list is reordered too; an empty list
     * selects the button-only layout.
     */
    @NotNull
    private List<JComboBox.ComboBoxItem<JSFieldMapping>> items;
    /**
     * Optional; run after each selection change in the combo box.
     */
    private Runnable listener;
    /**
     * Stays null until the layout with items is built; every public accessor checks for this.
     */
    private JComboBox<JSFieldMapping> comboMappings;
    /**
     * Cached on first build, so later createEditor calls return the same container even if the
     * items have changed since.
     */
    private HTMLSimpleContainer container;
    @NotNull
    private CustomFieldInfo dependentFieldInfo;
    @NotNull
    private IScope scope;
    @NotNull
    private CustomFieldInfo sourceCustomFieldInfo;
    @NotNull
    private ICallback<Map<String, JSFieldMapping>> mappingsUpdatedCallback;
    /**
     * When true, the edit and add buttons are hidden, the view button is shown and dialogs open
     * read-only.
     */
    private boolean disabled;
    /**
     * Read when a dialog is opened rather than when the editor is built, so it can be set at any
     * time before a click.
     */
    @Nullable
    private String typeId;

    /**
     * Fields are stored as given and the item list is sorted right away, before any rendering
     * reads it.
     */
    public MappingEditor(@NotNull List<JComboBox.ComboBoxItem<JSFieldMapping>> items,
            @Nullable Runnable listener,
            @NotNull CustomFieldInfo dependentFieldInfo,
            @NotNull IScope scope,
            boolean disabled,
            @NotNull CustomFieldInfo sourceCustomFieldInfo,
            @NotNull ICallback<Map<String, JSFieldMapping>> mappingsUpdatedCallback) {
        this.items = items;
        this.listener = listener;
        this.dependentFieldInfo = dependentFieldInfo;
        this.scope = scope;
        this.disabled = disabled;
        this.sourceCustomFieldInfo = sourceCustomFieldInfo;
        this.mappingsUpdatedCallback = mappingsUpdatedCallback;
        sortItems();
    }

    private void fireListener() {
        if (listener != null) {
            listener.run();
        }
    }

    /**
     * Orders by mapping name ignoring case, then by id when names tie; for example "beta",
     * "Alpha", "alpha" (id 2), "alpha" (id 1) gives "Alpha"/"alpha" entries first ordered by id,
     * then "beta".
     */
    private void sortItems() {
        Collections.sort(items, new Comparator<JComboBox.ComboBoxItem<JSFieldMapping>>() {
            @Override
            public int compare(JComboBox.ComboBoxItem<JSFieldMapping> o1, JComboBox.ComboBoxItem<JSFieldMapping> o2) {
                int result = compareIgnoreCases(o1.getData().getName(), o2.getData().getName());
                if (result == 0) {
                    result = compareIgnoreCases(o1.getData().getId(), o2.getData().getId());
                }
                return result;
            }
        });
    }

    /**
     * Both values go through StringUtils.getNotNull before the case-insensitive comparison, so a
     * null name can be compared.
     */
    private int compareIgnoreCases(@Nullable String s1, @Nullable String s2) {
        return StringUtils.getNotNull(s1).compareToIgnoreCase(StringUtils.getNotNull(s2));
    }

    /**
     * If the combo reports that the value is not among its items, the first item is selected
     * instead so the combo always shows something; with value "m7" missing, index 0 becomes
     * selected.
     */
    public void selectByValue(String value) {
        if (comboMappings != null) {
            if (!comboMappings.selectByValue(value)) {
                if (!items.isEmpty()) {
                    comboMappings.select(0);
                }
            }
        }
    }

    /**
     * Returns null until createEditor has built the combo box, which happens only when items were
     * supplied.
     */
    @Nullable
    public String getSelectedValue() {
        if (comboMappings != null) {
            return comboMappings.getValue();
        }
        return null;
    }

    /**
     * The layout is chosen once, on the first call, from whether the item list is empty.
     */
    @NotNull
    public HTMLSimpleContainer createEditor() {
        if (container != null) {
            return container;
        }
        if (items == null || items.isEmpty()) {
            return createEditorWithoutMappingItems();
        } else {
            return createEditorWithMappingItems();
        }
    }

    /**
     * When disabled, no table is appended, so the container holds only what the fresh builder
     * produces and offers no way to add a mapping.
     */
    private HTMLSimpleContainer createEditorWithoutMappingItems() {
        container = new HTMLSimpleContainer();
        IHTMLJsBuilder builder = (IHTMLJsBuilder) ClientUiContext.getInstance().createHtmlBuilderFor().gwt();
        if (!disabled) {
            builder.appendTable("0", "0", null, null);
            builder.appendHTML("<tr>");
            builder.appendHTML("<td>");
            builder.appendHTML("&nbsp;");
            builder.appendHTML("</td>");
            builder.appendHTML("</tr>");
            builder.appendHTML("<tr>");
            builder.appendHTML("<td>");
            // Opens the dialog in create mode; the scope is wrapped in a new ScopeImpl for each
            // click.
            IJSEventHandler createMappingHandler = new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    new DependentEnumFieldsDialog(
                            ClientUiContext.getInstance(),
                            dependentFieldInfo,
                            sourceCustomFieldInfo,
                            new ScopeImpl(scope),
                            DependentEnumFieldsDialog.Mode.CREATE,
                            createMappingsUpdatedCallback()).setTypeId(typeId).show(null);
                }
            };
            HTMLSimpleContainer createMappingButton = createActionButton(createMappingHandler,
                    "/cydevia/ria/images/control/tablePlus.png",
                    Localization.getString("administration.testing.customFields.mappingEditor.button.label.addMapping"));
            // Registered as a child of the container before rendering so its click handler is
            // attached to the final markup.
            container.registerChild(createMappingButton);
            createMappingButton.render(builder);

            builder.appendHTML("</td>");
            builder.appendHTML("</tr>");
            builder.appendElementEnd("table");
        }
        container.setHTMLContent(builder.toString());
        return container;
    }

    /**
     * Renders three rows: a label row, a row with the combo box and the edit and view buttons, and
     * a row with the add button.
     */
    @NotNull
    private HTMLSimpleContainer createEditorWithMappingItems() {
        IHTMLJsBuilder builder = (IHTMLJsBuilder) ClientUiContext.getInstance().createHtmlBuilderFor().gwt();
        container = new HTMLSimpleContainer();
        builder.appendTable("0", "0", null, null);

        builder.appendHTML("<tr>");
        builder.appendCellStart(null, null, null, null, "cydevia-MappingEditor-SectionLabel-Mapping", null);
        builder.appendText(Localization.getString("administration.testing.customFields.mappingEditor.label.mapping")
                + Localization.getString("definition.colon"));
        builder.appendHTML("</td>");
        builder.appendHTML("<td>");

        builder.appendHTML("</td>");
        builder.appendHTML("</tr>");

        builder.appendHTML("<tr>");
        // The buttons are created before the combo box so the selection listener below can capture
        // them.
        final HTMLSimpleContainer editMappingButton = createEditMappingButton(container);
        final HTMLSimpleContainer viewMappingButton = createViewMappingButton(container);
        comboMappings = new JComboBox<>("", items, 100, false, false);
        comboMappings.setDisabled(disabled);
        // On each selection change the button visibility is recalculated first, then the external
        // listener is notified.
        comboMappings.addListener(new JComboBox.Listener() {
            @Override
            public void selectionChanged() {
                updateButtons(editMappingButton, viewMappingButton);
                fireListener();
            }

            @Override
            public void openChanged() {
            }
        });
        // Preselects the mapping already stored on the dependent field, falling back to the first
        // item when that id is not present.
        selectByValue(dependentFieldInfo.mappingId);
        container.registerChild(comboMappings);
        // Called directly so visibility matches the initial selection and does not depend on the
        // listener having fired.
        updateButtons(editMappingButton, viewMappingButton);
        HTMLSimpleContainer addMappingButton = createAddMappingButton(container);

        builder.appendCellStart(null, null, null, null, null, null);
        builder.appendElementStart("div", "cydevia-MappingEditor-ComboPanel", null, null);
        comboMappings.render(builder);
        builder.appendElementEnd("div");
        builder.appendHTML("</td>");
        builder.appendCellStart(null, null, null, null, null, null);
        editMappingButton.render(builder);
        viewMappingButton.render(builder);

        builder.appendHTML("</td>");
        builder.appendHTML("</tr>");

        builder.appendHTML("<tr>");
        builder.appendCellStart(null, null, null, null, "cydevia-MappingEditor-AddMappingButtonCell", null);
        addMappingButton.render(builder);
        builder.appendHTML("</td>");
        builder.appendHTML("<td>");
        builder.appendHTML("</td>");
        builder.appendHTML("</tr>");

        builder.appendHTML("</table>");
        container.setHTMLContent(builder.toString());
        return container;
    }

    @NotNull
    private HTMLSimpleContainer createAddMappingButton(@NotNull HTMLSimpleContainer container) {
        // Same create-mode dialog as the button in the empty layout.
        IJSEventHandler addMappingHandler = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                new DependentEnumFieldsDialog(
                        ClientUiContext.getInstance(),
                        dependentFieldInfo,
                        sourceCustomFieldInfo,
                        new ScopeImpl(scope),
                        DependentEnumFieldsDialog.Mode.CREATE,
                        createMappingsUpdatedCallback()).setTypeId(typeId).show(null);
            }
        };
        HTMLSimpleContainer addMappingButton = createActionButton(addMappingHandler,
                "/cydevia/ria/images/control/tablePlus.png",
                Localization.getString("administration.testing.customFields.mappingEditor.button.label.addMapping"));
        container.registerChild(addMappingButton);
        // Hidden rather than left out, so it is still registered and rendered when disabled.
        addMappingButton.setVisible(!disabled);
        return addMappingButton;
    }

    @NotNull
    private HTMLSimpleContainer createViewMappingButton(@NotNull HTMLSimpleContainer container) {
        // Opens the dialog in the mode from getMode, which is read-only whenever this button is
        // visible.
        IJSEventHandler viewMappingHandler = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                new DependentEnumFieldsDialog(
                        ClientUiContext.getInstance(),
                        dependentFieldInfo,
                        sourceCustomFieldInfo,
                        new ScopeImpl(scope),
                        getMode(),
                        createMappingsUpdatedCallback()).setTypeId(typeId).show(null);
            }
        };
        // Uses the four-argument overload to give the view icon its own CSS class.
        HTMLSimpleContainer viewMappingButton = createActionButton(viewMappingHandler,
                "/cydevia/ria/images/actions/watch.png",
                Localization.getString("definition.view"),
                "cydevia-MappingEditor-ActionButton-View-Image");
        container.registerChild(viewMappingButton);
        return viewMappingButton;
    }

    /**
     * READ_ONLY when the editor is disabled or the selected mapping belongs to a different scope
     * than the editor's; EDIT only for an enabled editor and a mapping of the same scope. It reads
     * the current combo selection, so it is only reached from buttons built in the layout with
     * items.
     */
    @NotNull
    private DependentEnumFieldsDialog.Mode getMode() {
        return disabled || !ObjectUtils.areEqual(scope, comboMappings.getSelectedItemData().getScope())
                ? DependentEnumFieldsDialog.Mode.READ_ONLY : DependentEnumFieldsDialog.Mode.EDIT;
    }

    @NotNull
    private HTMLSimpleContainer createEditMappingButton(@NotNull HTMLSimpleContainer container) {
        IJSEventHandler editMappingHandler = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                new DependentEnumFieldsDialog(
                        ClientUiContext.getInstance(),
                        dependentFieldInfo,
                        sourceCustomFieldInfo,
                        new ScopeImpl(scope),
                        getMode(),
                        createMappingsUpdatedCallback()).setTypeId(typeId).show(null);
            }
        };
        HTMLSimpleContainer editMappingButton = createActionButton(editMappingHandler,
                "/cydevia/ria/images/control/edit.gif",
                Localization.getString("definition.edit"),
                "cydevia-MappingEditor-ActionButton-Edit-Image");
        container.registerChild(editMappingButton);
        // This first visibility is overridden when updateButtons runs right after the combo box is
        // set up.
        editMappingButton.setVisible(!disabled);
        return editMappingButton;
    }

    /**
     * Keeps exactly one of the two buttons visible. Enabled with a same-scope mapping shows edit
     * only; a mapping from another scope, or a disabled editor, shows view only.
     */
    private void updateButtons(@NotNull HTMLSimpleContainer editMappingButton,
            @NotNull HTMLSimpleContainer viewMappingButton) {
        boolean sameScope = ObjectUtils.areEqual(scope, comboMappings.getSelectedItemData().getScope());
        editMappingButton.setVisible(sameScope && !disabled);
        viewMappingButton.setVisible(!sameScope || disabled);
    }

    /**
     * Each dialog gets its own callback, which converts the dialog's result and forwards it to the
     * constructor's callback.
     */
    @NotNull
    private ICallback<ImmutableStrictList<FieldMapping>> createMappingsUpdatedCallback() {
        return new ICallback<ImmutableStrictList<FieldMapping>>() {
            @Override
            public void callback(ImmutableStrictList<FieldMapping> mappings) {
                Map<String, JSFieldMapping> convertedMapping = convertToJSFieldMapping(mappings);
                fireMappingsUpdatedCallback(convertedMapping);
            }
        };
    }

    /**
     * Every element is cast to FieldMappingImpl and keyed by the id of the mapping it wraps; an
     * empty list gives an empty map, and a repeated id keeps the last entry because put
     * overwrites.
     */
    @NotNull
    private Map<String, JSFieldMapping> convertToJSFieldMapping(ImmutableStrictList<FieldMapping> mappings) {
        Map<String, JSFieldMapping> result = new HashMap<String, JSFieldMapping>();
        for (FieldMapping fieldMapping : mappings) {
            FieldMappingImpl impl = (FieldMappingImpl) fieldMapping;
            JSFieldMapping oldFieldMapping = impl.getOldFieldMapping();
            result.put(oldFieldMapping.getId(), oldFieldMapping);
        }
        return result;
    }

    private void fireMappingsUpdatedCallback(Map<String, JSFieldMapping> mappings) {
        mappingsUpdatedCallback.callback(mappings);
    }

    /**
     * Default overload that applies the shared action-button icon style.
     */
    @NotNull
    private HTMLSimpleContainer createActionButton(@Nullable IJSEventHandler handler, @NotNull String iconUrl, @NotNull String label) {
        return createActionButton(handler, iconUrl, label, "cydevia-MappingEditor-ActionButton-Image");
    }

    /**
     * Builds a clickable panel holding an icon and a label, rendered with its own HTML builder so
     * the markup can be inserted into the outer table later.
     */
    @NotNull
    private HTMLSimpleContainer createActionButton(
            @Nullable IJSEventHandler handler,
            @NotNull String iconUrl,
            @NotNull String label,
            @Nullable String iconStyle) {
        IHTMLJsBuilder localBuilder = (IHTMLJsBuilder) ClientUiContext.getInstance().createHtmlBuilderFor().gwt();
        HTMLSimpleContainer htmlSimpleContainer = new HTMLSimpleContainer();
        htmlSimpleContainer.setCssClass("cydevia-MappingEditor-ActionButton-Panel");
        // A null handler gives a panel with no click action.
        if (handler != null) {
            htmlSimpleContainer.setClickHandler(handler);
        }
        JIcon icon = new JIcon(iconUrl, true);
        if (iconStyle != null) {
            icon.setCssClass(iconStyle);
        }
        HTMLTextWidget text = new HTMLTextWidget(label, "cydevia-MappingEditor-ActionButton-Label");
        // Children are registered before their markup is set as the panel's content.
        htmlSimpleContainer.registerChild(icon);
        htmlSimpleContainer.registerChild(text);
        icon.render(localBuilder);
        text.render(localBuilder);
        htmlSimpleContainer.setHTMLContent(localBuilder.toString());
        return htmlSimpleContainer;
    }

    /**
     * Affects only dialogs opened after this call, because each click reads the field again.
     */
    public void setTypeId(@Nullable String typeId) {
        this.typeId = typeId;
    }

}
