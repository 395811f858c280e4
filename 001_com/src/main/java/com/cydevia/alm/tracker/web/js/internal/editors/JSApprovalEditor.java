/*
 * Edits a list of approvals as table rows with a user column and a state column. Existing rows
 * show their user read-only and get their own state combo. The last row, when it is the adding
 * row, shows one shared user combo instead. Each combo writes its selection back into the
 * JSApproval and calls fireElementChanged. Row combos and their listeners live in two maps keyed
 * by the approval, and clearCachedReferences and elementRemoved2 keep those maps in step with the
 * rows. Combo items come from ApprovalsAllowedValues: get() supplies the states and getUsers()
 * supplies the users.
 */
package com.cydevia.alm.tracker.web.js.internal.editors;

import com.cydevia.alm.tracker.web.internal.shared.ApprovalsAllowedValues;
import com.cydevia.alm.tracker.web.internal.shared.JSApproval;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSApprovalEditor extends JSListEditor<JSApproval> {

    /**
     * One state combo per approval row, created on first render and reused after that, so a
     * re-render keeps the same widget.
     */
    private Map<JSApproval, JComboBox<JSEnumOption>> statusCombos = new HashMap<JSApproval, JComboBox<JSEnumOption>>();

    /**
     * State listener currently attached to each approval row's combo.
     */
    private Map<JSApproval, JComboBox.Listener> statusListeners = new HashMap<JSApproval, JComboBox.Listener>();

    /**
     * User picker used only by the adding row; renderUserCell creates it lazily, so it stays null
     * until then.
     */
    private JComboBox<JSUser> combo;

    @Override
    protected boolean areRequiredFieldsFilled(JSApproval data, boolean isLastItem) {
        // The trailing row may stay blank, so it never blocks; every other row needs a user, while
        // a null state is accepted.
        if (isLastItem) {
            return true;
        }
        if (data.user == null) {
            return false;
        }
        return true;
    }

    @Override
    protected void createColumnModels() {
        // User column: the adding row gets the editable user combo, and every other row renders
        // its fixed user.
        columnsModel.columns().add(new JSTableColumnModel<JSApproval>(columnsModel, true, false, true, 200,
                false, "left") {

            @Override
            public String getId() {
                return "user";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText((Localization.getString("field.WorkItem.approvingUser.label") + Localization.getString("definition.colon")));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSApproval data, IHTMLJsContainerWidget container) {
                if (isAddingRow(data)) {
                    renderUserCell(builder);
                } else {
                    JSRendererFactory.getInstance().render(builder, data.user, false, true);
                }
            }
        });
        // State column: every row, the adding row included, gets its own state combo.
        columnsModel.columns().add(new JSTableColumnModel<JSApproval>(columnsModel, true, false, true, 200,
                false, "left") {

            @Override
            public String getId() {
                return "state";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("field.WorkItem.state.label"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSApproval data, IHTMLJsContainerWidget container) {
                renderStatusCell(builder, data);
            }
        });
    }


    /**
     * Reuses or creates the row's state combo, then swaps its listener. The old listener is
     * removed before select, and the new one is added after it, so re-applying the stored state
     * reaches no listener of this editor.
     */
    protected void renderStatusCell(IHTMLJsBuilder builder, final JSApproval data) {
        JComboBox<JSEnumOption> combo = this.statusCombos.get(data);

        if (combo == null) {
            combo = new JComboBox<JSEnumOption>("", convertStatusOptions(), 120, false, false);
            registerChild(combo);
            this.statusCombos.put(data, combo);
        } else {
            combo.removeListener(statusListeners.get(data));
        }

        combo.select(data.state);
        addStatusListener(combo, data);
        combo.render(builder);

    }

    /**
     * The listener is kept in statusListeners so that the next render or a removal can detach
     * exactly this instance; a cleared selection stores a null state.
     */
    private void addStatusListener(final JComboBox<JSEnumOption> combo, final JSApproval data) {
        JComboBox.Listener statusListener = new JComboBox.Listener() {

            @Override
            public void selectionChanged() {
                JComboBox.ComboBoxItem<JSEnumOption> selectedItem = combo.getSelectedItem();
                data.state = (selectedItem != null ? selectedItem.getData() : null);
                fireElementChanged(data);
            }

            @Override
            public void openChanged() {
            }
        };
        combo.addListener(statusListener);
        statusListeners.put(data, statusListener);
    }

    /**
     * The combo is built once, with the user options current at that moment; later changes reach
     * it through allowedValuesChanged2.
     */
    protected void renderUserCell(IHTMLJsBuilder builder) {

        if (combo == null) {
            combo = new JComboBox<JSUser>("", convertUserOptions(), -1, false, false);
            registerChild(combo);
            addComboListener(combo);
        }
        combo.render(builder);
    }

    @Override
    protected void allowedValuesLoaded2(IAllowedValues data) {
        // Expects the model to already hold ApprovalsAllowedValues, since the cast fails
        // otherwise. The current get() list is kept, and the loaded data becomes the second
        // argument of the new instance.
        ApprovalsAllowedValues allowedValues = (ApprovalsAllowedValues) editorModel.getAllowedValues();
        editorModel.setAllowedValues(new ApprovalsAllowedValues(allowedValues.get(), data));
    }

    private List<JComboBox.ComboBoxItem<JSUser>> convertUserOptions() {

        List<JComboBox.ComboBoxItem<JSUser>> result = new ArrayList<JComboBox.ComboBoxItem<JSUser>>();

        IAllowedValues values = editorModel.getAllowedValues();
        
        // Any other allowed-values type yields an empty list, without even the not-selected entry.
        if (values instanceof ApprovalsAllowedValues) {
            ApprovalsAllowedValues allowedValues = (ApprovalsAllowedValues) values;
            IAllowedValues users = allowedValues.getUsers();
            // Unwraps one level when the user values are themselves an ApprovalsAllowedValues.
            if (users instanceof ApprovalsAllowedValues) {
                users = ((ApprovalsAllowedValues) users).getUsers();
            }
            // The first entry carries null data, so choosing it clears the approval's user.
            result.add(new JComboBox.ComboBoxItem<JSUser>(Localization.getString("definition.notSelected"), null, null, null, null, null));

            // Users are listed here only when handleAllowedValuesLoader returns false, and values
            // that are not JSUser are skipped. For example, three values with one non-user give
            // three items, counting the not-selected entry.
            if (!handleAllowedValuesLoader(users, result)) {
                for (IJSUIValue value : users.get()) {
                    if (value instanceof JSUser) {
                        JSUser user = (JSUser) value;
                        result.add(new JComboBox.ComboBoxItem<JSUser>(user.getLabel(), user.getDescription(), user.getIconUrl(), user.getTooltip(), user,
                                null));
                    }
                }
            }
        }
        return result;
    }

    private List<JComboBox.ComboBoxItem<JSEnumOption>> convertStatusOptions() {
        List<JComboBox.ComboBoxItem<JSEnumOption>> result = new ArrayList<JComboBox.ComboBoxItem<JSEnumOption>>();
        
        IAllowedValues values = editorModel.getAllowedValues();
        
        if (values instanceof ApprovalsAllowedValues) {
            ApprovalsAllowedValues allowedValues = (ApprovalsAllowedValues) values;
            // Every value in get() must be a JSEnumOption because of the cast below; a null list
            // gives an empty combo.
            if (allowedValues != null && allowedValues.get() != null) {
                for (IJSUIValue status : allowedValues.get()) {
                    result.add(new JComboBox.ComboBoxItem<JSEnumOption>(status.getLabel(), null, status.getIconUrl(), null, (JSEnumOption) status, null));
                }
            }
        }
        return result;
    }

    private void addComboListener(final JComboBox<JSUser> combo) {
        JComboBox.Listener comboListener = new JComboBox.Listener() {

            @Override
            public void selectionChanged() {
                // While the inherited ignoreSelectionChanged flag is set, selection events from
                // the user combo are dropped.
                if (ignoreSelectionChanged) {
                    return;
                }
                // The user combo only edits the trailing adding row; when there is no such row,
                // the event is ignored.
                final JSApproval data = getAddingApproval();
                if (data == null) {
                    return;
                }
                JComboBox.ComboBoxItem<JSUser> selectedItem = combo.getSelectedItem();
                // Re-reads that row's state combo so that user and state are both written before
                // the single change event fires.
                JComboBox.ComboBoxItem<JSEnumOption> selectedItem2 = statusCombos.get(data).getSelectedItem();
                data.user = (selectedItem != null ? selectedItem.getData() : null);
                data.state = (selectedItem2 != null ? selectedItem2.getData() : null);
                fireElementChanged(data);

            }

            @Override
            public void openChanged() {
                openChanged2();
            }
        };
        combo.addListener(comboListener);
    }

    /**
     * Returns the last model item when isAddingRow accepts it; an empty list or an ordinary last
     * row gives null.
     */
    protected JSApproval getAddingApproval() {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        List<IJSListItem> list = (List) editorModel.getData();
        if (list.size() > 0) {
            JSApproval approval = (JSApproval) list.get(list.size() - 1);
            if (isAddingRow(approval)) {
                return approval;
            }
        }
        return null;
    }

    @Override
    protected void allowedValuesChanged2() {
        // Before renderUserCell first runs there is no user combo; it reads the current values
        // when it is created.
        if (combo != null) {
            combo.setItems(convertUserOptions());
        }
    }

    @Override
    protected boolean isOpened() {
        // Only the shared user combo counts, so an open state combo does not make the editor
        // report itself as open.
        if (combo != null && combo.isOpened()) {
            return true;
        }
        return false;
    }

    @Override
    protected JSApproval createEmptyDataInstance() {
        // New rows are flagged through setAdded(true) before the list editor receives them.
        JSApproval approval = new JSApproval();
        approval.setAdded(true);
        return approval;
    }

    @Override
    protected void clearCachedReferences() {
        // Unregisters the combos while the map still holds them, then clears both maps before the
        // superclass clears its own references.
        unRegisterChildren(statusCombos.values());
        statusCombos.clear();
        statusListeners.clear();
        super.clearCachedReferences();
    }

    @Override
    protected void elementRemoved2(JSApproval element) {
        // remove returns this row's combo, or null if the row was never rendered, and that is what
        // gets unregistered; the listener entry goes too, so both maps stay aligned.
        unRegisterChild(statusCombos.remove(element));
        statusListeners.remove(element);
        super.elementRemoved2(element);
    }

}
