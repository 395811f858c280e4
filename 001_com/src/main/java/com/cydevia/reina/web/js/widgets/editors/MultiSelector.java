/*
 * Edits a list of IJSListItem values as a column of per-item rows plus one trailing combo-box row
 * in the GWT DOM. The model's data list always keeps one extra last entry, either null (an empty
 * slot) or the item chosen in the combo, and every entry before it is rendered as a RowState or
 * RowStateExplicit. Combo choices flow through selectionChanged2 into the list and then through
 * fireDataChanged into dataChanged2, which re-renders the rows. The combo and add icon are built
 * lazily on first activation, and DOM elements are found again by stored ids after each render.
 * createModel must run before rendering or activation, since it supplies the model and the
 * row-state list.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableRowElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.shared.IJSCloneable;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.IJSRenderer;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Composite which allow to edit list of <code>IJSListItems</code>.
 * 
 * Editor model is represented by <code>JSListEditorModel</code> which expose
 * information about <code>IAllowedValue</code> and extend <code>IJSListItem</code>. The last
 * row is rendered as <code>JComboBox</code> and it allow to add or edit item. All other elements from data are rendered as special rows.
 *
 */
public class MultiSelector extends JSSingleEditor<List<IJSListItem>> {
    /**
     * Css styles.
     * 
     */
    public interface Css extends CssResource {
        /**
         * Combo cell.
         * 
         * @return specified class
         */
        String ComboCell();

        /**
         * Icon.
         * 
         * @return specified class
         */
        String Icon();

        /**
         * Container.
         * 
         * @return specified class
         */
        String ContainerActive();

        /**
         * Item.
         * 
         * @return specified class
         */
        String Item();

        /**
         * Container.
         * 
         * @return specified class
         */
        String ContainerInactive();
    }

    /**
     * Resource bundle whose single stylesheet is created and injected through css().
     */
    protected interface CssBundle extends ClientBundle {

        /**
         * Css file.
         * 
         * @return specified class
         */
        @Source("MultiSelector.css")
        Css css();
    }

    /**
     * Lazily created shared bundle, so the stylesheet is injected at most once for all instances.
     */
    private static CssBundle CSSB;

    /**
     * Gets the css styles.
     * 
     * @return styles
     */
    public static final Css css() {
        // The first call creates the bundle and injects its CSS; later calls reuse the same
        // instance.
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * Row editors for every data entry except the last; created in createModel and rebuilt by each
     * renderDataPlace.
     */
    private List<IRowState> rowStates;
    private JIconAction addIcon;
    protected JComboBox<IJSListItem> comboBox;
    private String dataContainerId;
    private DivElement dataContainer;
    private TableRowElement comboRow;
    private String comboRowId;
    /**
     * When set, dataChanged2 returns at once without normalizing or re-rendering.
     */
    private boolean ignoreNextDataChanged;
    /**
     * When true, a non-empty data list keeps its last element as a stored value shown in the
     * combo, instead of always getting a trailing null slot.
     */
    protected boolean showLastRowInCombo;
    /**
     * Optional fixed combo entries placed before and after the allowed values by
     * convertAllowedValues.
     */
    protected JComboBox.ComboBoxItem<IJSListItem> specialItemStart;
    protected JComboBox.ComboBoxItem<IJSListItem> specialItemEnd;
    /**
     * Combo entry with null data that clears the selection; it is index 0 whenever
     * includeNotSelected is true.
     */
    private JComboBox.ComboBoxItem<IJSListItem> notSelectedItem;

    /**
     * Read-only text view of the last data item, shown when the editor is inactive; comboContainer
     * holds the combo, shown when active.
     */
    protected String textContainerId;
    protected DivElement textContainer;
    private String comboContainerId;
    private DivElement comboContainer;

    /**
     * Starts in the inactive style; the not-selected entry uses empty strings and null data, so
     * choosing it stores null in the last slot.
     */
    public MultiSelector() {
        containerClass = css().ContainerInactive();
        if (includeNotSelected()) {
            notSelectedItem = new JComboBox.ComboBoxItem<>(getSpecialItemStartLabel(), "", "", null, null, null);
        }
    }

    /**
     * Activation switches from the text view to the live combo, creating the combo on first use.
     */
    @Override
    protected void activate() {
        super.activate();
        setAllVisible();
    }

    /**
     * Deactivation shows the text view again and hides the combo, the add icon and the row
     * controls.
     */
    @Override
    protected void deactivate() {
        super.deactivate();
        setAllHidden();
    }

    /**
     * indicates, if the notSelected option should be included in the combo box choice
     * @return true if the notSelected option should be included
     */
    protected boolean includeNotSelected() {
        return true;
    }

    /**
     * helper active field for explicit mode
     */
    private boolean explicitMode = false;

    /**
     * set this multiselector into explicit mode, in which the rows are
     * rendered as explicit row states.
     */
    public void turnOnExplicitMode() {
        // Only renders made after this call use RowStateExplicit; rows already built keep their
        // type until renderDataPlace runs again.
        explicitMode = true;
    }

    /**
     * Builds the combo items in a fixed order: not-selected entry, specialItemStart, an extra
     * entry for the current value if needed, the allowed values, then specialItemEnd. With no
     * allowed values, only the fixed entries are returned.
     */
    @SuppressWarnings("unchecked")
    protected List<JComboBox.ComboBoxItem<IJSListItem>> convertAllowedValues() {
        IAllowedValues allowedValues = model.getAllowedValues();

        List<JComboBox.ComboBoxItem<IJSListItem>> result = new ArrayList<>();
        if (includeNotSelected()) {
            result.add(notSelectedItem);
        }

        if (specialItemStart != null) {
            result.add(specialItemStart);
        }

        // The loader hook below may fill the result itself; when it returns false the allowed
        // values are listed directly.
        if (allowedValues != null) {
            // If the last item shown in the combo box is not part of the allowed values
            // or the special items, it has to be explicitly added to the combo box.

            if (showLastRowInCombo) {
                @SuppressWarnings({ "gwt.typeArgs" })
                List<IJSListItem> list = model.getData();
                if (list != null && list.size() > 0) {
                    IJSListItem current = list.get(list.size() - 1);
                    if (current != null) {
                        // The comparison uses a clone with the added flag cleared, so a freshly
                        // chosen value still matches its plain allowed-value counterpart.
                        IJSListItem currentClone = (IJSListItem) current.myClone();
                        currentClone.setAdded(false);
                        // Check if item is in one of the static lists.
                        boolean found = false;
                        if (specialItemStart != null) {
                            found = currentClone.equals(specialItemStart.getData());
                        }
                        if (!found && specialItemEnd != null) {
                            found = currentClone.equals(specialItemEnd.getData());
                        }
                        // A stored value absent from both the fixed entries and the allowed values
                        // would have no combo item to select; for example, a value since dropped
                        // from the allowed list still gets its own entry here.
                        if (!found && allowedValues.get() != null) {
                            for (IJSUIValue element : allowedValues.get()) {
                                if (currentClone.equals(element)) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found) {
                            //actually add item if not in AV or statics
                            IJSRenderer renderer = JSRendererFactory.getInstance().getRenderer(currentClone);
                            String urlHash = null;
                            if (currentClone instanceof JSEnumOption) {
                                urlHash = ((JSEnumOption) currentClone).uiLink;
                            }
                            result.add(new JComboBox.ComboBoxItem<IJSListItem>(renderer.getLabel(currentClone), null, renderer
                                    .getIconUrl(currentClone), renderer.getTooltip(currentClone), currentClone, null, null, urlHash));
                        }
                    }
                }
            }

            // Hidden enum options are skipped, so they appear in the combo only through the
            // stored-value entry above.
            if (!handleAllowedValuesLoader(allowedValues, result)) {
                if (allowedValues != null && allowedValues.get() != null) {
                    for (IJSUIValue value : allowedValues.get()) {
                        if (JSEnumOption.isHiddenEnumOption(value)) {
                            continue;
                        }
                        IJSListItem element = (IJSListItem) value;
                        IJSRenderer renderer = JSRendererFactory.getInstance().getRenderer(element);
                        String urlHash = null;
                        if (element instanceof JSEnumOption) {
                            urlHash = ((JSEnumOption) element).uiLink;
                        }
                        String iconUrl = renderer.getIconUrl(element);
                        JComboBox.ComboBoxItem<IJSListItem> item = new JComboBox.ComboBoxItem<IJSListItem>(renderer.getLabel(element), null, iconUrl, renderer.getTooltip(element), element, null, null, urlHash);
                        result.add(item);
                    }
                }
            }
        }

        if (specialItemEnd != null) {
            result.add(specialItemEnd);
        }

        // Search is switched on only for eagerly loaded values; lazily loaded ones get it in
        // allowedValuesLoaded2 once loading completes.
        if (allowedValues != null && !allowedValues.isLazyLoaded() && comboBox != null) {
            comboBox.enableSearch();
        }

        return result;
    }

    /**
     * Selects the given <code>IJSListItem</code> (data, which comboBox has
     * currently selected) in combobox.
     * 
     * @param value to select
     */
    public void selectValue(IJSListItem value) {
        // Activating first ensures the combo exists, because it is created only when the editor
        // becomes active.
        tryActivate();
        if (comboBox != null) {
            comboBox.select(value);
        }
    }

    protected String getSpecialItemStartLabel() {
        return Localization.getString("definition.notSelected");
    }

    /**
     * Builds the add icon and the combo, fills the combo from the allowed values and, in
     * showLastRowInCombo mode, preselects the stored last value.
     */
    protected void createComboRow() {
        // Create add icon
        IJSEventHandler action = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                handleAddClick();
            }
        };
        addIcon = new JIconAction("/cydevia/ria/images/control/tablePlus.png", action, css().Icon(), "", true);
        registerChild(addIcon);
        // Create combo
        comboBox = new JComboBox<>("", new ArrayList(), 145, false, false);
        // Search starts disabled; convertAllowedValues turns it on when the allowed values are not
        // lazily loaded.
        comboBox.disableSearch();

        registerChild(comboBox);
        // Must run after comboBox is assigned, since allowedValuesChanged2 does nothing while the
        // combo is null.
        allowedValuesChanged2();
        // The list is never empty here, because createModel and dataChanged2 always leave at least
        // one entry.
        if (showLastRowInCombo) {
            @SuppressWarnings({ "gwt.typeArgs" })
            IJSListItem lastDataItem = model.getData().get(model.getData().size() - 1);
            if (lastDataItem != null) {
                // The clone has the added flag cleared so it equals the combo items, which are
                // built with added set to false.
                IJSListItem elementData = (IJSListItem) lastDataItem.myClone();
                elementData.setAdded(false);
                lastDataItem = elementData;
            }
            comboBox.select(lastDataItem);
        }
        // Because the listener is registered after the initial select, that select cannot reach
        // selectionChanged2 and change the data.
        comboBox.addListener(new JComboBox.Listener() {
            @Override
            public void selectionChanged() {
                selectionChanged2();
            }

            @Override
            public void openChanged() {
                openChanged2();
            }
        });

    }

    protected void renderCombo(IHTMLJsBuilder builder) {
        comboBox.render(builder);
    }

    /**
     * Re-renders the combo into its container and the add icon into the second cell of the combo
     * row, replacing the HTML written by renderDataPlace.
     */
    protected void renderComboRow() {
        HTMLBuilder builder = (HTMLBuilder) ClientUiContext.getInstance().createHtmlBuilderFor().gwt();
        renderCombo(builder);
        getComboContainer().setInnerHTML(builder.toString());
        // The icon goes into the row's last child, which is the second td written by
        // renderDataPlace.
        builder = (HTMLBuilder) ClientUiContext.getInstance().createHtmlBuilderFor().gwt();
        addIcon.render(builder);
        ((Element) getComboRow().getLastChild()).setInnerHTML(builder.toString());
    }

    /**
     * containerClass is updated too, so a later full render also uses the active style.
     */
    private void setAllVisible() {
        containerClass = css().ContainerActive();
        if (getContainer() != null) {
            getContainer().setClassName(css().ContainerActive());
        }

        // The combo row is built only once; later activations reuse it.
        if (comboBox == null) {
            createComboRow();
        }

        if (getTextContainer() != null) {
            getTextContainer().getStyle().setDisplay(Style.Display.NONE);
        }
        if (getComboContainer() != null) {
            // The combo is re-rendered on each activation, because renderDataPlace writes combo
            // HTML only when the editor is active.
            renderComboRow();
            getComboContainer().getStyle().setDisplay(Style.Display.BLOCK);
        }
        if (addIcon != null) {
            addIcon.setVisible(true);
        }

        for (IRowState row : rowStates) {
            row.setVisibleControl(true);
        }
    }

    /**
     * Unlike setAllVisible, containerClass is left unchanged; only the live container element gets
     * the inactive class.
     */
    private void setAllHidden() {
        if (getContainer() != null) {
            getContainer().setClassName(css().ContainerInactive());
        }

        if (getTextContainer() != null) {
            getTextContainer().getStyle().setDisplay(Style.Display.BLOCK);
        }
        if (getComboContainer() != null) {
            getComboContainer().getStyle().setDisplay(Style.Display.NONE);
        }
        if (addIcon != null) {
            addIcon.setVisible(false);
        }

        for (IRowState row : rowStates) {
            row.setVisibleControl(false);
        }
    }

    /**
     * Rebuilds the rows inside the existing data div; does nothing if that div is not in the
     * document.
     */
    private void updateDataPlace() {
        DivElement divContainer = getDataContainer();
        if (divContainer != null) {
            HTMLBuilder builder = (HTMLBuilder) ClientUiContext.getInstance().createHtmlBuilderFor().gwt();
            renderDataPlace(builder);
            divContainer.setInnerHTML(builder.toString());
        }
    }

    /**
     * Writes a table with one row per data entry except the last, then the combo row, whose text
     * view and combo view are both written with one of them hidden.
     */
    private void renderDataPlace(final IHTMLJsBuilder builder) {
        builder.appendTable("0", "0", null, null);

        // The old row editors are unregistered before the list is cleared, so replaced rows no
        // longer stay registered as children.
        for (IRowState rowState : rowStates) {
            unRegisterChild(rowState);
        }
        rowStates.clear();

        IRowState state = null;
        // The loop stops before the last element, which belongs to the combo row; for data [A, B,
        // null] it builds rows for A and B.
        for (int i = 0; i < model.getData().size() - 1; i++) {
            state = null;
            if (explicitMode) {
                state = new RowStateExplicit((JSListEditorModel) model, model.getData().get(i));
            } else {
                state = new RowState((JSListEditorModel) model, model.getData().get(i));
            }
            // New rows start with controls visible or hidden to match the current activation
            // state.
            state.setVisibleControl(isActive());
            registerChild(state);
            state.render(builder);
            rowStates.add(state);
        }

        // Render combo row
        comboRow = null;
        // Cached elements are cleared because the new HTML replaces them; the stored ids let the
        // getters find the new ones.
        comboRowId = builder.appendElementStart("tr", null, null, null, true, null);
        builder.appendElementStart("td", null, null, null);
        String width = null;
        // The text view is hidden while active; the variable holds a display style, not a width.
        if (isActive()) {
            width = "display:none;";
        }
        textContainer = null;
        textContainerId = builder.appendElementStart("div", JSSelector.css().ReadOnly(), width, null, true, null);
        // The read-only view shows the last data entry, the value currently held by the combo.
        JSRendererFactory.getInstance().render(builder, model.getData().get(model.getData().size() - 1), false, true);
        builder.appendElementEnd("div");
        //the IE needs some visible part of this div to send the double click event to the listener.
        String style = JSUtil.isMSIE ? "border:1px solid transparent;" : null;
        if (!isActive()) {
            style = (style == null ? "" : style) + "display:none;";
        }
        comboContainer = null;
        // The combo markup is written only when active; setAllVisible renders it later otherwise.
        comboContainerId = builder.appendElementStart("div", null, style, null, true, null);
        if (isActive()) {
            renderCombo(builder);
        }
        builder.appendElementEnd("div");

        builder.appendElementEnd("td");
        builder.appendElementStart("td", null, null, null);
        // The add icon exists only after activation, so it is rendered only while active.
        if (isActive()) {
            addIcon.render(builder);
        }
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        // Closes the table opened at the start, keeping the markup balanced.
        builder.appendElementEnd("table");
    }

    /**
     * Normalizes the incoming list so it ends with an entry for the combo row, then works on
     * cloned items so edits do not mutate the caller's elements. Example: [A] gets a null appended
     * unless showLastRowInCombo is set, in which case A itself becomes the combo value.
     */
    @SuppressWarnings("unchecked")
    @Override
    public JSEditorModel<List<IJSListItem>> createModel(List<IJSListItem> data, String fieldLabel,
            IAllowedValues allowedValues, boolean readOnly, boolean canAdd, boolean canRemove, boolean required) {
        if (data == null) {
            data = new ArrayList<>();
        }
        // A null list becomes empty and, in either mode, gets the trailing null, because the code
        // needs at least one element.
        if (!showLastRowInCombo || data.size() == 0) {
            data.add(null);
        }

        // Clone
        data = doCloneList(data);

        // rowStates is created here, so rendering or activating before createModel would fail on a
        // null list.
        model = new JSListEditorModel(data, fieldLabel, allowedValues, readOnly, canAdd, canRemove, required);
        rowStates = new ArrayList<>();
        addModelListener();
        return model;
    }

    /**
     * Moves the current combo choice into the row list by appending a fresh null slot after it,
     * then resets the combo.
     */
    protected void handleAddClick() {
        // The not-selected entry has null data, so pressing add with it selected only shows the
        // warning.
        if (comboBox.getSelectedItem() != null && comboBox.getSelectedItem().getData() != null) {
            // Validate duplicities
            if (handleDuplicates()) {
                return;
            }
            // Since selection must always be valid, this should be done in single step.
            model.getData().add(null);
            // Index 0 is the not-selected entry when includeNotSelected is true; the new last
            // element is already null, so the two match.
            comboBox.select(0);
            ((JSListEditorModel) model).fireElementAdded(null);
        } else {
            // The warning text includes the field label of the model.
            JSSharedUtil.alert(Localization.getString("form.workitem.message.multiSelectorWarningMessage", model.getFieldLabel()));
        }
    }

    /**
     * The editor stays active while the combo drop-down is open, so an open list is not hidden
     * underneath the user.
     */
    @Override
    protected boolean canBeDeactivated() {
        if (!super.canBeDeactivated()) {
            return false;
        }
        if (comboBox != null) {
            if (comboBox.isOpened()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Wraps the row table in a div whose id is kept, so updateDataPlace can replace only the rows
     * later.
     */
    @Override
    public void render(IHTMLJsBuilder builder) {
        renderContainerStart(builder);
        // Clears the cached div, because the new markup replaces it and getDataContainer must look
        // it up again.
        dataContainer = null;
        dataContainerId = builder.appendElementStart("div", null, null, null, true, null);
        renderDataPlace(builder);
        builder.appendElementEnd("div");
        renderContainerEnd(builder);
    };

    @Override
    protected boolean isOpened() {
        return comboBox.isOpened();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void allowedValuesLoaded2(IAllowedValues data) {
        // After lazy values arrive, the stored last value can be matched to a combo item, so it is
        // selected again and search is switched on.
        super.allowedValuesLoaded2(data);
        if (comboBox != null) {
            if (showLastRowInCombo) {
                @SuppressWarnings({ "gwt.typeArgs" })
                List<IJSListItem> list = model.getData();
                IJSListItem current = list.get(list.size() - 1);
                comboBox.select(current);
                comboBox.enableSearch();
            }
        }

    }

    @SuppressWarnings("unchecked")
    private void selectionChanged2() {
        // ignoreSelectionChanged is inherited and suppresses reactions to selections made by code.
        if (ignoreSelectionChanged) {
            return;
        }
        // Choosing a value already in the rows restores it and resets the combo instead of storing
        // it twice.
        if (handleDuplicates()) {
            return;
        }
        IJSListItem selectedValue = comboBox.getSelectedItem().getData();
        List<IJSListItem> list = model.getData();
        IJSListItem current = list.get(list.size() - 1);
        // Nothing changes when the chosen value already equals the last entry, for example
        // re-selecting the same item.
        if (JSSharedUtil.areEqual(selectedValue, current)) {
            return;
        }
        // In showLastRowInCombo mode a stored, not newly added value is kept as a removed row and
        // a new slot is appended. Example: [A] and choosing B gives [A removed, null], then [A
        // removed, B added].
        if (showLastRowInCombo && current != null && !current.isAdded()) {
            current.setRemoved(true);
            list.add(null);
        }

        // The chosen value is cloned before it is flagged as added, so the combo's own item data
        // keeps its flags.
        if (selectedValue != null) {
            selectedValue = cloneSelectedValue(selectedValue);
            selectedValue.setAdded(true);
            list.set(list.size() - 1, selectedValue);
        } else {
            list.set(list.size() - 1, null);
        }

        // The data change is what re-renders the rows; this method does not touch the DOM itself.
        model.fireDataChanged(); // updateDataPlace is done in dataChanged2
    }

    /**
     * This method get current value from the combobox and checks if this value is already in the data.
     * If it is the case, the value is probably removed but
     * not yet commited via save button. So, the method marks the value as not removed. 
     * @return true, when the selected value is present in model data, and was marked as not removed.
     */
    @SuppressWarnings("unchecked")
    private boolean handleDuplicates() {
        // Returns false when nothing is selected, so callers go on with their normal handling.
        JComboBox.ComboBoxItem<IJSListItem> selectedItem = comboBox.getSelectedItem();
        if (selectedItem == null) {
            return false;
        }
        List<IJSListItem> list = model.getData();
        IJSListItem selectedValue = comboBox.getSelectedItem().getData();
        // The last element is skipped by its position, because it is the combo's own slot rather
        // than a stored row.
        for (IJSListItem dataItem : list) {
            if (selectedValue != null && dataItem != null && list.indexOf(dataItem) != list.size() - 1) {
                // set status to unchanged. No matter of its initial status work correctly.
                IJSListItem dataItemClone = (IJSListItem) dataItem.myClone();
                // Both sides are compared on clones with added, removed and addingRow cleared, so
                // only the values themselves decide equality and the originals stay unchanged.
                dataItemClone.setAdded(false);
                dataItemClone.setRemoved(false);
                dataItemClone.setAddingRow(false);
                // set status to unchanged and compare
                IJSListItem selectedItemClone = (IJSListItem) selectedValue.myClone();
                selectedItemClone.setAdded(false);
                selectedItemClone.setRemoved(false);
                selectedItemClone.setAddingRow(false);
                if (JSSharedUtil.areEqual(dataItemClone, selectedItemClone)) {
                    // Only a row marked removed is changed: it is restored and the rows are
                    // re-rendered.
                    if (dataItem.isRemoved()) {
                        dataItem.setRemoved(false);
                        model.fireDataChanged(); // updateDataPlace is done in dataChanged2
                    }
                    // Resetting to index 0 clears the combo; without a not-selected entry the
                    // duplicate stays selected.
                    if (includeNotSelected() == true) {
                        comboBox.selectUnfiltered(0);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clones the selected value before it is inserted to the data. To be overriden by subclasses
     * returns a clone of the selected value
     * 
     * @param selectedValue to be cloned
     * @return clone of selectedValue
     */
    protected IJSListItem cloneSelectedValue(IJSCloneable selectedValue) {
        // The default clone is myClone; the caller then sets the added flag on the returned copy.
        @SuppressWarnings("cast")
        IJSListItem clone = (IJSListItem) selectedValue.myClone();
        return clone;
    }

    /**
     * Keeps the list ending in an added value or a null slot, syncs the combo with that last entry
     * and re-renders the rows.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void dataChanged2() {
        // When this returns early, neither the combo nor the rows are updated for this change.
        if (ignoreNextDataChanged) {
            return;
        }
        // Ensure last empty
        /*
         * _possible_ elements:
         * a) none
         * b) [removedElement]
         * c) [removedElement, newElement]
         * d) newElement
         * e) oldElement or current == oE
         */
        super.dataChanged2();
        // Conditions c), e)
        @SuppressWarnings({ "gwt.typeArgs" })
        List<IJSListItem> list = model.getData();
        IJSListItem item = null;
        if (list.size() > 0) {
            item = list.get(list.size() - 1);
        }
        // An empty list or a last entry that is stored rather than added gets a null slot
        // appended; the repeated fire re-enters this method with a null last entry and finishes
        // the update there.
        if (list.size() <= 0 || (item != null && !item.isAdded())) {
            list.add(null);
            model.fireDataChanged();
            return;
        }
        if (comboBox != null) {
            // Conditions a), b) - can be combined to one selection
            // Condition d)
            if (item != null) {
                // The added flag is cleared only for the select so the item matches the combo
                // entries, which are built with added set to false.
                item.setAdded(false);
            }
            // The finally block puts the added flag back even if the select throws, so the data
            // keeps its marker.
            try {
                comboBox.select(item);
            } finally {
                if (item != null) {
                    item.setAdded(true);
                }
            }
        }
        // Update rows
        updateDataPlace();
    }

    /**
     * Rebuilds the combo items whenever the allowed values change; before the combo exists there
     * is nothing to update.
     */
    @Override
    protected void allowedValuesChanged2() {
        if (comboBox != null) {
            comboBox.setItems(convertAllowedValues());
        }
    }

    /**
     * The element is looked up by id once and cached until render clears it; it is null if that id
     * is not in the document.
     */
    private DivElement getDataContainer() {
        if (dataContainer == null) {
            dataContainer = (DivElement) Document.get().getElementById(dataContainerId);
        }
        return dataContainer;
    }

    private TableRowElement getComboRow() {
        if (comboRow == null) {
            comboRow = (TableRowElement) Document.get().getElementById(comboRowId);
        }
        return comboRow;
    }

    /**
     * Reports no validation message for this editor.
     */
    @Override
    public String validate() {
        return null;
    }

    private DivElement getTextContainer() {
        if (textContainer == null) {
            textContainer = (DivElement) Document.get().getElementById(textContainerId);
        }
        return textContainer;
    }

    private DivElement getComboContainer() {
        if (comboContainer == null) {
            comboContainer = (DivElement) Document.get().getElementById(comboContainerId);
        }
        return comboContainer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void focus() {
        if (comboBox != null) {
            comboBox.focus();
        }
    }

    /**
     * Returns a new ArrayList holding a clone of each element; null elements stay null.
     */
    @SuppressWarnings("unchecked")
    public static List<IJSListItem> doCloneList(List<IJSListItem> list) {
        List<IJSListItem> result = new ArrayList<>();
        for (Object element : list) {
            IJSListItem clone = (IJSListItem) doClone(element);
            result.add(clone);
        }
        return result;
    }

    /**
     * Values that are null or not IJSCloneable are returned as they are.
     */
    public static Object doClone(Object object) {
        if (object == null) {
            return null;
        }
        try {
            if (!(object instanceof IJSCloneable)) {
                return object;
            }
            IJSCloneable cloneable = (IJSCloneable) object;
            return cloneable.myClone();
        } catch (JavaScriptException exception) {
            return object;
        }
    }
}
