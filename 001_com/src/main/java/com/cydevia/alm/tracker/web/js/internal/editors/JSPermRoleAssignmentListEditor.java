/*
 * Edits a list of permission role assignments in a table with a role column and a "granted"
 * checkbox column. One checkbox per assignment is cached in a map, registered as a child when
 * created, and unregistered when its row is removed or the cache is cleared. Each checkbox's
 * change callback writes the granted flag into its row and fires a change. The callback is
 * detached whenever the checkbox is set from code. Rows can never be removed. Rows created here
 * are flagged as added and must have a role unless they are the last row.
 */
package com.cydevia.alm.tracker.web.js.internal.editors;

import com.cydevia.portal.shared.JSPermRoleAssignment;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.HashMap;
import java.util.Map;

public class JSPermRoleAssignmentListEditor extends JSListEditor<JSPermRoleAssignment> {

    /**
     * Uses the assignment object as the `HashMap` key, so lookups depend on `JSPermRoleAssignment`
     * equality.
     */
    private Map<JSPermRoleAssignment, JSCheckBox> gCheckboxes = new HashMap<JSPermRoleAssignment, JSCheckBox>();

    @Override
    protected JSPermRoleAssignment createEmptyDataInstance() {
        JSPermRoleAssignment userass = new JSPermRoleAssignment();
        // The added flag is what makes `areRequiredFieldsFilled` demand a role for this row.
        userass.setAdded(true);
        return userass;
    }

    @Override
    protected void createColumnModels() {
        createColumnModelForRole();
        createColumnModelForG();
    }

    @Override
    protected void elementRemoved2(JSPermRoleAssignment element) {
        // Drops the row's checkbox from the cache and from the child widgets in one step.
        unRegisterChild(gCheckboxes.remove(element));
    }

    @Override
    protected void clearCachedReferences() {
        unRegisterChildren(gCheckboxes.values());
        gCheckboxes.clear();
    }

    private void createColumnModelForG() {
        // Granted column with id "__g", width 60 and centred content.
        columnsModel.columns().add(new JSTableColumnModel<JSPermRoleAssignment>(columnsModel, true, false, false, 60, false, "center") {

            @Override
            public String getId() {
                return "__g";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("permissions.label.granted"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSPermRoleAssignment data, IHTMLJsContainerWidget container) {
                renderGCell(builder, data);
            }
        });
    }

    /**
     * The callback copies the checked state into the row, re-syncs the cached checkbox, then
     * notifies listeners.
     */
    private void addCheckboxCallbackG(final JSCheckBox checkbox, final JSPermRoleAssignment data) {
        checkbox.setValueChangedCallback(new IJSCallback() {

            @Override
            public void callBack() {
                data.setGranted(checkbox.isChecked());
                adjustCheckboxes(data);
                fireElementChanged(data);
            }
        });
    }

    private void adjustCheckboxes(JSPermRoleAssignment data) {
        JSCheckBox g = gCheckboxes.get(data);
        if (g != null) {
            // The callback is detached before `setChecked` so setting the value from code cannot
            // run it again, and it is reattached afterwards.
            g.setValueChangedCallback(null);
            g.setChecked(data.isGranted());
            addCheckboxCallbackG(g, data);
        }
    }

    private void createColumnModelForRole() {
        columnsModel.columns().add(new JSTableColumnModel<JSPermRoleAssignment>(columnsModel, true, false, false, 180, false, "left") {

            @Override
            public String getId() {
                return "__role";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.role"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSPermRoleAssignment data, IHTMLJsContainerWidget container) {
                renderRoleCell(builder, data);
            }
        });
    }

    @Override
    protected boolean areRequiredFieldsFilled(JSPermRoleAssignment data, boolean isLastItem) {
        // The last row and rows that were not added here always pass. An added row that is not
        // last passes only when it has a role.
        if (isLastItem || !data.isAdded()) {
            return true;
        }
        if (data.role != null) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean canRemove(JSPermRoleAssignment data) {
        // No assignment row can be removed.
        return false;
    }

    /**
     * Leaves the cell empty when the row has no role.
     */
    protected void renderRoleCell(IHTMLJsBuilder builder, JSPermRoleAssignment data) {
        if (data.role != null) {
            data.role.render(builder, false, false);
        }
    }

    private void renderGCell(IHTMLJsBuilder builder, JSPermRoleAssignment data) {
        JSCheckBox checkbox = gCheckboxes.get(data);
        if (checkbox == null) {
            // A new checkbox starts from the row's granted flag and is read-only when the row
            // cannot be modified.
            checkbox = new JSCheckBox("", data.isGranted(), !data.canModify()) {

                // Flips on each click of an editable checkbox, so two clicks return it to false.
                private boolean hasChange;

                @Override
                protected void iconClicked() {
                    super.iconClicked();
                    // Read-only checkboxes never record a change.
                    if (!readonly) {
                        hasChange = !hasChange;
                    }
                    updateIcon();
                }

                @Override
                protected void updateIcon() {
                    super.updateIcon();
                    if (icon != null) {
                        if (checked) {
                            // Inherited values the user has not toggled show grey icons. For
                            // example, an inherited granted row shows the grey "yes" icon; one
                            // click shows the black "no" icon, and a second click shows the grey
                            // "yes" icon again because `hasChange` is false once more.
                            if (data.isInherited() && !hasChange) {
                                icon.setSrc("/cydevia/ria/images/checkbox/yesGrey.png");
                            } else {
                                icon.setSrc("/cydevia/ria/images/checkbox/yes.png");
                            }
                        } else if (data.isInherited() && !hasChange) {
                            icon.setSrc("/cydevia/ria/images/checkbox/noGrey.png");
                        } else {
                            icon.setSrc("/cydevia/ria/images/checkbox/no.png");
                        }
                        // The CSS class marks read-only checkboxes as disabled.
                        if (readonly) {
                            icon.setCssClass(css().IconDisabled());
                        } else {
                            icon.setCssClass(css().Icon());
                        }
                    }
                }
            };
            gCheckboxes.put(data, checkbox);
            registerChild(checkbox);
        } else {
            // A reused checkbox is re-synced with its callback detached, so the sync cannot fire a
            // change.
            checkbox.setValueChangedCallback(null);
            checkbox.setChecked(data.isGranted());
        }
        // The callback is attached on every render, for both new and reused checkboxes.
        addCheckboxCallbackG(checkbox, data);
        checkbox.render(builder);
    }

}
