/*
 * Edits a list of user assignments as a table with a user combo column followed by three checkbox
 * columns, headed by the localized read, read-and-write and deny-all strings. Widgets are created
 * when a cell is first rendered and cached per assignment in the maps below, so later renders
 * reuse them; elementRemoved2 and clearCachedReferences unregister them again. Each checkbox
 * callback writes its flag into the assignment, then adjustCheckboxes resyncs that row's cached
 * boxes from the data before fireElementChanged reports the edit. A combo selection writes the
 * chosen user into the assignment's user field.
 */
package com.cydevia.alm.tracker.web.js.internal.editors;

import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.JSUserAssignment;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSUserAssignmentListEditor extends JSListEditor<JSUserAssignment>{
    
    /**
     * Checkbox caches for the three flag columns, keyed by assignment in a HashMap, so lookups go
     * by the assignment's equals and hashCode.
     */
    private Map<JSUserAssignment, JSCheckBox> rCheckboxes = new HashMap<JSUserAssignment, JSCheckBox>();
    private Map<JSUserAssignment, JSCheckBox> rwCheckboxes = new HashMap<JSUserAssignment, JSCheckBox>();
    private Map<JSUserAssignment, JSCheckBox> dCheckboxes = new HashMap<JSUserAssignment, JSCheckBox>();
    /**
     * One combo per assignment for the user column, created by renderUserCell on first render.
     */
    private Map<JSUserAssignment, JComboBox<JSUser>> userCombos = new HashMap<JSUserAssignment, JComboBox<JSUser>>();
    /**
     * The listener currently attached to each row's combo, kept so renderUserCell can detach it
     * before attaching a fresh one and not stack listeners on every render.
     */
    private Map<JSUserAssignment, JComboBox.Listener> userComboListeners = new HashMap<JSUserAssignment, JComboBox.Listener>();
    
    
    @Override
    protected JSUserAssignment createEmptyDataInstance() {
        JSUserAssignment userass = new JSUserAssignment();
        // New rows are flagged as added, which areRequiredFieldsFilled uses to demand a user on
        // such rows.
        userass.setAdded(true);
        return userass;
    }
    
    @Override
    protected void createColumnModels() {
        // Call order sets the column order: user first, then the three checkbox columns.
        createColumnModelForUser();
        createColumnModelForR();
        createColumnModelForRW();
        createColumnModelForD();
    }

    @Override
    protected void elementRemoved2(JSUserAssignment element) {
        // Map.remove returns the cached widget, or null when that cell was never rendered for this
        // row, and that result is passed on to unRegisterChild.
        unRegisterChild(rCheckboxes.remove(element));
        unRegisterChild(rwCheckboxes.remove(element));
        unRegisterChild(dCheckboxes.remove(element));
        unRegisterChild(userCombos.remove(element));
    }

    @Override
    protected void clearCachedReferences() {
        // Unregister before clearing, because clearing first would drop the only references to the
        // registered widgets.
        unRegisterChildren(rCheckboxes.values());
        unRegisterChildren(rwCheckboxes.values());
        unRegisterChildren(dCheckboxes.values());
        unRegisterChildren(userCombos.values());
        rCheckboxes.clear();
        rwCheckboxes.clear();
        dCheckboxes.clear();
        userCombos.clear();
    }
    
    private void createColumnModelForR() {
        // Column id "__r" with the localized read header; each cell delegates to renderRCell,
        // which reuses the cached checkbox for the row.
        columnsModel.columns().add(new JSTableColumnModel<JSUserAssignment>(columnsModel, true, false, false, 60, false, "center") {
            @Override
            public String getId() {
                return "__r";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("administration.userManagement.read"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSUserAssignment data, IHTMLJsContainerWidget container) {
                renderRCell(builder, data);
            }
        });

    }
    
    private void createColumnModelForRW() {
        // Same shape as the read column, with id "__rw", the read-and-write header and
        // renderRWCell for the cells.
        columnsModel.columns().add(new JSTableColumnModel<JSUserAssignment>(columnsModel, true, false, false, 120, false, "center") {
            @Override
            public String getId() {
                return "__rw";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("administration.userManagement.readAndWrite"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSUserAssignment data, IHTMLJsContainerWidget container) {
                renderRWCell(builder, data);
            }
        });

    }
    
    private void createColumnModelForD() {
        // Same shape again, with id "__d", the deny-all header and renderDCell for the cells.
        columnsModel.columns().add(new JSTableColumnModel<JSUserAssignment>(columnsModel, true, false, false, 60, false, "center") {
            @Override
            public String getId() {
                return "__d";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("administration.userManagement.denyAll"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSUserAssignment data, IHTMLJsContainerWidget container) {
                renderDCell(builder, data);
            }
        });
    }
    
    /**
     * On toggle, stores the checked state with setR, then lets adjustCheckboxes bring every cached
     * box of the row in line with the data, so any flag the setter changed besides R also shows on
     * screen, and finally reports the change.
     */
    private void addCheckboxCallbackR(final JSCheckBox checkbox, final JSUserAssignment data) {
        checkbox.setValueChangedCallback(new IJSCallback(){
            @Override
            public void callBack() {
                data.setR(checkbox.isChecked());
                adjustCheckboxes(data);
                fireElementChanged(data);
            }
        });
    }
    
    /**
     * Same as the R callback, but the RW box writes through setW.
     */
    private void addCheckboxCallbackRW(final JSCheckBox checkbox, final JSUserAssignment data) {
        checkbox.setValueChangedCallback(new IJSCallback(){
            @Override
            public void callBack() {
                data.setW(checkbox.isChecked());
                adjustCheckboxes(data);
                fireElementChanged(data);
            }
        });
    }
    
    /**
     * Same as the R callback, but the D box writes through setD.
     */
    private void addCheckboxCallbackD(final JSCheckBox checkbox, final JSUserAssignment data) {
        checkbox.setValueChangedCallback(new IJSCallback(){
            @Override
            public void callBack() {
                data.setD(checkbox.isChecked());
                adjustCheckboxes(data);
                fireElementChanged(data);
            }
        });
    }
    
    /**
     * Pushes isW, isR and isD back into the row's cached boxes. Each callback is cleared before
     * setChecked and rebound afterwards, so if setChecked fires the value-changed callback it
     * cannot re-enter this method and loop.
     */
    private void adjustCheckboxes(JSUserAssignment data) {
        JSCheckBox rw = rwCheckboxes.get(data);
        // Null when that column has not been rendered for this row yet; the box is then skipped.
        if (rw != null) {
            rw.setValueChangedCallback(null);
            rw.setChecked(data.isW());
            addCheckboxCallbackRW(rw, data);
        }
        JSCheckBox r = rCheckboxes.get(data);
        if (r != null) {
            r.setValueChangedCallback(null);
            r.setChecked(data.isR());
            addCheckboxCallbackR(r, data);
        }
        JSCheckBox d = dCheckboxes.get(data);
        if (d != null) {
            d.setValueChangedCallback(null);
            d.setChecked(data.isD());
            addCheckboxCallbackD(d, data);
        }
    }
    
    private void createColumnModelForUser() {
        // Column id "__user" with the localized user header; cells go through renderUserCell.
        columnsModel.columns().add(new JSTableColumnModel<JSUserAssignment>(columnsModel, true, false, false, 180, false, "left") {
            @Override
            public String getId() {
                return "__user";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.user"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSUserAssignment data, IHTMLJsContainerWidget container) {
                renderUserCell(builder, data);
            }
        });
    }
    
    /**
     * Builds a listener that stores the selected user and fires a change. When the row has no user
     * yet, the combo's current selection is first copied in without firing, which leaves the user
     * null when nothing is selected.
     */
    private void addComboListener(final JComboBox<JSUser> combo, final JSUserAssignment data) {
        JComboBox.Listener roleListener = new JComboBox.Listener() {
            @Override
            public void selectionChanged() {
                handleUserChange(data, combo, true);
            }

            @Override
            public void openChanged() {
                // no changes
            }
        };
        if (data.user == null) {
            handleUserChange(data, combo, false);
        }
        combo.addListener(roleListener);
        // Remembered so the next renderUserCell call can remove it.
        userComboListeners.put(data, roleListener);
    }
    
    /**
     * With no selected item the user becomes null. fireEvent is false for the initial sync in
     * addComboListener and true for selection changes made in the combo.
     */
    private void handleUserChange(final JSUserAssignment data, final JComboBox<JSUser> combo, boolean fireEvent) {
        JComboBox.ComboBoxItem<JSUser> selectedItem = combo.getSelectedItem();
        data.user = selectedItem != null ? selectedItem.getData() : null;
        if (fireEvent) {
            fireElementChanged(data);
        }
    }
    
    /**
     * Builds combo items from the editor model's allowed values, casting each to JSUserAssignment
     * and listing its user by label and tooltip with the user as item data. Returns an empty list
     * when the allowed values or their list are null.
     */
    private List<JComboBox.ComboBoxItem<JSUser>> convertUserOptions(final String toType, final String existingRole) {
        final List<JComboBox.ComboBoxItem<JSUser>> result = new ArrayList<JComboBox.ComboBoxItem<JSUser>>();
        IAllowedValues allowedValues = editorModel.getAllowedValues();
        if (allowedValues != null && allowedValues.get() != null) {
            for (IJSUIValue value : allowedValues.get()) {
                final JSUser user = ((JSUserAssignment)value).user;
                result.add(new JComboBox.ComboBoxItem<JSUser>(user.getLabel(), null, null,
                        user.getTooltip(), user, null));
            }
        }
        return result;
    }

    @Override
    protected boolean areRequiredFieldsFilled(JSUserAssignment data, boolean isLastItem) {
        // Only added rows that are not last must have a user. For example, a freshly added
        // trailing row with user null passes, but the same row fails once another row follows it.
        if (!isLastItem && data.isAdded()) {
            if (data.user == null) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    protected boolean canRemove(JSUserAssignment data) {
        // Every row may be removed, existing assignments included.
        return true;
    }
    
    /**
     * Creates, registers and caches the combo on first render; on later renders it detaches the
     * row's stored listener first. The row's user is selected before the fresh listener is
     * attached, so select runs with no listener on the combo and fires no change.
     */
    protected void renderUserCell(IHTMLJsBuilder builder, JSUserAssignment data) {
        JComboBox<JSUser> combo = userCombos.get(data);
        if (combo == null) {
            String existingUser = data.getUserId();
            // Options are read from the allowed values only here, when the combo is created; later
            // renders keep the cached item list.
            combo = new JComboBox<JSUser>("", convertUserOptions(null, existingUser), -1, false, false);
            registerChild(combo);
            userCombos.put(data, combo);
        } else {
            JComboBox.Listener userListener = userComboListeners.get(data);
            if (userListener != null) {
                combo.removeListener(userListener);
            }
        }
        combo.select(data.user);
        addComboListener(combo, data);
        combo.render(builder);
    }
    
    /**
     * Create-or-reuse pattern shared by the three checkbox cells: a new box starts from the flag,
     * while a cached one has its callback cleared before setChecked so syncing it cannot run the
     * old callback. A fresh callback is bound before the box renders.
     */
    private void renderRCell(IHTMLJsBuilder builder, JSUserAssignment data) {
        JSCheckBox checkbox = rCheckboxes.get(data);
        if (checkbox == null) {
            checkbox = new JSCheckBox("", data.isR(), false);
            rCheckboxes.put(data, checkbox);
            registerChild(checkbox);
        } else {
            checkbox.setValueChangedCallback(null);
            checkbox.setChecked(data.isR());
        }
        addCheckboxCallbackR(checkbox, data);
        checkbox.render(builder);
    }
    
    /**
     * Same as renderRCell, driven by isW and the RW callback.
     */
    private void renderRWCell(IHTMLJsBuilder builder, JSUserAssignment data) {
        JSCheckBox checkbox = rwCheckboxes.get(data);
        if (checkbox == null) {
            checkbox = new JSCheckBox("", data.isW(), false);
            rwCheckboxes.put(data, checkbox);
            registerChild(checkbox);
        } else {
            checkbox.setValueChangedCallback(null);
            checkbox.setChecked(data.isW());
        }
        addCheckboxCallbackRW(checkbox, data);
        checkbox.render(builder);
    }
    
    /**
     * Same as renderRCell, driven by isD and the D callback.
     */
    private void renderDCell(IHTMLJsBuilder builder, JSUserAssignment data) {
        JSCheckBox checkbox = dCheckboxes.get(data);
        if (checkbox == null) {
            checkbox = new JSCheckBox("", data.isD(), false);
            dCheckboxes.put(data, checkbox);
            registerChild(checkbox);
        } else {
            checkbox.setValueChangedCallback(null);
            checkbox.setChecked(data.isD());
        }
        addCheckboxCallbackD(checkbox, data);
        checkbox.render(builder);
    }
    
    
}
