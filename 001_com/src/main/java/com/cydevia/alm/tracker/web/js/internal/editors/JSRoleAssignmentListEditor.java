/*
 * Edits a list of role assignments as a table with a role combo box followed by read,
 * read-and-write and deny checkbox columns. Each row's widgets are created on first render,
 * registered as children and cached in maps keyed by the assignment object, then reused and
 * resynced on later renders. Checkbox and combo callbacks write the widget state back into the
 * assignment and call fireElementChanged so the list sees the edit. Cache entries must be dropped,
 * and their widgets unregistered, when a row is removed or the whole list is reset. Because rows
 * are HashMap keys, lookups depend on JSRoleAssignment's equals and hashCode.
 */
package com.cydevia.alm.tracker.web.js.internal.editors;

import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSRole;
import com.cydevia.portal.shared.JSRoleAssignment;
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

public class JSRoleAssignmentListEditor extends JSListEditor<JSRoleAssignment> {
	/**
	 * Per-row checkbox caches for the read, read-and-write and deny columns. They are filled by
	 * the render*Cell methods and emptied by elementRemoved2 and clearCachedReferences.
	 */
	private Map<JSRoleAssignment, JSCheckBox> rCheckboxes  = new HashMap<JSRoleAssignment, JSCheckBox>();
	private Map<JSRoleAssignment, JSCheckBox> rwCheckboxes = new HashMap<JSRoleAssignment, JSCheckBox>();
	private Map<JSRoleAssignment, JSCheckBox> dCheckboxes  = new HashMap<JSRoleAssignment, JSCheckBox>();
	/**
	 * Per-row role combo, plus the listener currently attached to it. The listener is kept so that
	 * a re-render can detach it before adding a new one, which stops listeners from piling up on a
	 * reused combo.
	 */
	private Map<JSRoleAssignment, JComboBox<JSRole>> userCombos = new HashMap<JSRoleAssignment, JComboBox<JSRole>>();
	private Map<JSRoleAssignment, JComboBox.Listener>	userComboListeners = new HashMap<JSRoleAssignment, JComboBox.Listener>();
	
	@Override
	protected JSRoleAssignment createEmptyDataInstance() {
		// New rows are flagged as added, and areRequiredFieldsFilled then requires a role for
		// them.
		JSRoleAssignment userass = new JSRoleAssignment();
		userass.setAdded(true);
		return userass;
	}
	
	@Override
	protected void createColumnModels() {
		// The order of these calls is the column order in the table.
		createColumnModelForRole();
		createColumnModelForR();
		createColumnModelForRW();
		createColumnModelForD();
	}
	
	@Override
	protected void elementRemoved2(JSRoleAssignment element) {
		// Map.remove both drops the cache entry and returns the widget to unregister; for a row
		// that was never rendered it returns null, and that null is passed on as is.
		unRegisterChild(rCheckboxes.remove(element));
		unRegisterChild(rwCheckboxes.remove(element));
		unRegisterChild(dCheckboxes.remove(element));
		unRegisterChild(userCombos.remove(element));
	}
	
	@Override
	protected void clearCachedReferences() {
		// Widgets are unregistered before the maps are cleared, because clearing first would lose
		// the references to them.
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
	    columnsModel.columns().add(new JSTableColumnModel<JSRoleAssignment>(columnsModel, true, false, false, 60, false, "center") {
	        
	        @Override
	        public String getId() {
	            return "__r";
	        }
	
	        @Override
	        public void renderColumnHeader(IHTMLJsBuilder builder) {
	            builder.appendText(Localization.getString("administration.userManagement.read"));
	        }
	
	        @Override
	        public void renderColumnValue(IHTMLJsBuilder builder, JSRoleAssignment data, IHTMLJsContainerWidget container) {
	            // The cell delegates to renderRCell, so the row's checkbox is created once and
	            // reused on later renders.
	            renderRCell(builder, data);
	        }
	    });
	}
	
	private void createColumnModelForRW() {
    	columnsModel.columns().add(new JSTableColumnModel<JSRoleAssignment>(columnsModel, true, false, false, 120, false, "center") {
	        
	        @Override
	        public String getId() {
	            return "__rw";
	        }
	
	        @Override
	        public void renderColumnHeader(IHTMLJsBuilder builder) {
	            builder.appendText(Localization.getString("administration.userManagement.readAndWrite"));
	        }
	
	        @Override
	        public void renderColumnValue(IHTMLJsBuilder builder, JSRoleAssignment data, IHTMLJsContainerWidget container) {
	            renderRWCell(builder, data);
	        }
	    });
	}
	
	private void createColumnModelForD() {
        columnsModel.columns().add(new JSTableColumnModel<JSRoleAssignment>(columnsModel, true, false, false, 60, false, "center") {
            
            @Override
            public String getId() {
                return "__d";
            }
    
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("administration.userManagement.denyAll"));
            }
    
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSRoleAssignment data, IHTMLJsContainerWidget container) {
                renderDCell(builder, data);
            }
        });
    }
	
	private void addCheckboxCallbackR(final JSCheckBox checkbox, final JSRoleAssignment data) {
		// The order is: write the flag into the assignment, then resync all three boxes of the row
		// with adjustCheckboxes, then notify listeners.
		checkbox.setValueChangedCallback(new IJSCallback() {
	        @Override
            public void callBack() {
	            data.setR(checkbox.isChecked());
	            adjustCheckboxes(data);
				fireElementChanged(data);
	        }
	    });
	}
	
	private void addCheckboxCallbackRW(final JSCheckBox checkbox, final JSRoleAssignment data) {
		checkbox.setValueChangedCallback(new IJSCallback() {
	        @Override
            public void callBack() {
	            data.setW(checkbox.isChecked());
	            adjustCheckboxes(data);
				fireElementChanged(data);
	        }
	    });
	}
	
	private void addCheckboxCallbackD(final JSCheckBox checkbox, final JSRoleAssignment data) {
		checkbox.setValueChangedCallback(new IJSCallback() {
	        @Override
            public void callBack() {
	            data.setD(checkbox.isChecked());
	            adjustCheckboxes(data);
				fireElementChanged(data);
	        }
	    });
	}
	
	/**
	 * Reads all three flags back from the assignment after one of them changed, so each box shows
	 * whatever the setters left in the data. Each callback is detached before setChecked and
	 * attached again afterwards, so a programmatic check cannot re-enter these callbacks and
	 * recurse. Boxes for rows that have no cached checkbox are skipped.
	 */
	private void adjustCheckboxes(JSRoleAssignment data) {
        JSCheckBox rw = rwCheckboxes.get(data);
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
	
	private void createColumnModelForRole() {
        columnsModel.columns().add(new JSTableColumnModel<JSRoleAssignment>(columnsModel, true, false, false, 180, false, "left") {
            
            @Override
            public String getId() {
                return "__user";
            }
    
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.user"));
            }
    
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSRoleAssignment data, IHTMLJsContainerWidget container) {
                renderRoleCell(builder, data);
            }
        });
    }
	
	/**
	 * Reacts only to selectionChanged, which copies the choice into the assignment and fires a
	 * change; openChanged is left empty.
	 */
	private void addComboListener(final JComboBox<JSRole> combo, final JSRoleAssignment data) {
	    JComboBox.Listener roleListener = new JComboBox.Listener() {
            @Override
            public void selectionChanged() {
                handleRoleChange(data, combo, true);
            }
    
            @Override
            public void openChanged() {
            }
        };
        // A row with no role takes the combo's current selection silently (fireEvent false), so
        // the data matches what is shown without reporting a user edit.
        if (data.role == null) {
            handleRoleChange(data, combo, false);
        }
        combo.addListener(roleListener);
        // The listener is stored so that renderRoleCell can remove it on the next render.
        userComboListeners.put(data, roleListener);
	}
	
	private void handleRoleChange(JSRoleAssignment data, JComboBox<JSRole> combo, boolean fireEvent) {
	    JComboBox.ComboBoxItem<JSRole> selectedItem = combo.getSelectedItem();
        // An empty selection clears the role to null.
        data.role = selectedItem != null ? selectedItem.getData() : null;
        if (fireEvent) {
            fireElementChanged(data);
        }
	}
	
	/**
	 * Builds one combo item per allowed value. Each value is cast to JSRoleAssignment, and its
	 * role supplies both the label and the item data. It returns an empty list when there are no
	 * allowed values or when their list is null.
	 */
	private List<JComboBox.ComboBoxItem<JSRole>> convertRoleOptions(String toType, String existingRole) {
	    List<JComboBox.ComboBoxItem<JSRole>> result = new ArrayList<JComboBox.ComboBoxItem<JSRole>>();
	    IAllowedValues allowedValues = editorModel.getAllowedValues();
	    if ((allowedValues == null) || (allowedValues.get() == null)) {
	        return result;
	    }
	    for (IJSUIValue value : allowedValues.get()) {
	        JSRole user = ((JSRoleAssignment)value).role;
	        result.add(new JComboBox.ComboBoxItem<JSRole>(user.getLabel(), null, null, null, user, null));
	    }
	    return result;
	}
	
	@Override
	protected boolean areRequiredFieldsFilled(JSRoleAssignment data, boolean isLastItem) {
		// The last item and rows not flagged as added always pass. Any other added row passes only
		// once a role is chosen. For example, an added row with a null role that is not last
		// returns false.
		if (isLastItem || !data.isAdded()) {
			return true;
		} else {
	    	if (data.role != null) {
	    		return true;
	    	} else {
	    		return false;
	    	}
		}
	}

	@Override
	protected boolean canRemove(JSRoleAssignment data) {
		return true;
	}
	
	/**
	 * On first render this creates the combo from the allowed roles, registers it and caches it.
	 * On later renders it reuses the combo and first removes the old listener, so only one
	 * listener stays attached.
	 */
	protected void renderRoleCell(IHTMLJsBuilder builder, JSRoleAssignment data) {
        JComboBox<JSRole> combo = userCombos.get(data);
        if (combo == null) {
            String existingRole = data.getUserId();
            combo = new JComboBox<JSRole>("", convertRoleOptions(null, existingRole), -1, false, false);
            registerChild(combo);
            userCombos.put(data, combo);
        } else {
            JComboBox.Listener userListener = userComboListeners.get(data);
            if (userListener != null) {
                combo.removeListener(userListener);
            }
        }
        // The row's role is selected before the listener is attached, so any selection event
        // raised by select is not reported as a user edit.
        combo.select(data.role);
        addComboListener(combo, data);
        combo.render(builder);
	}
	
	/**
	 * Same pattern in all three cell renderers. A new checkbox starts from the current flag. A
	 * reused one has its callback cleared before it is resynced. The callback is then attached
	 * again in both branches, since the reuse branch removed it.
	 */
	private void renderRCell(IHTMLJsBuilder builder, JSRoleAssignment data) {
        JSCheckBox checkbox = rCheckboxes.get(data);
        if(checkbox == null) {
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
	
	private void renderRWCell(IHTMLJsBuilder builder, JSRoleAssignment data) {
        JSCheckBox checkbox = rwCheckboxes.get(data);
        if(checkbox == null) {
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
	
	private void renderDCell(IHTMLJsBuilder builder, JSRoleAssignment data) {
        JSCheckBox checkbox = dCheckboxes.get(data);
        if(checkbox == null) {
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
