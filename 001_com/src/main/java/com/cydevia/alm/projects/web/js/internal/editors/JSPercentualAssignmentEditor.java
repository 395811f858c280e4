/*
 * Edits a list of project/percent rows in three columns: project, an editable percent and item
 * counts. The adding row shows a combo of allowed projects that are not yet in the table. Choosing
 * one copies its values into the last list item and keeps the percent already typed. Percent boxes
 * are cached per row and accept only digits. Each edit writes data.percent, with -1 when empty,
 * fires a change and warns when the positive percents add up to more than 100. validate turns a
 * sum above 100 into an error message and shows alerts for other sums.
 */
package com.cydevia.alm.projects.web.js.internal.editors;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.projects.web.shared.JSPercentualAssignment;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSPercentualAssignmentEditor extends JSListEditor<JSPercentualAssignment> {
    
    public interface CSS extends CssResource {
        String PercentCss();
    }
    
    protected interface CssBundle extends ClientBundle {
        @Source("JSPercentualAssignmentEditor.css")
        CSS css();
    }
    
    /**
     * Created lazily on the first css2 call and injected only then.
     */
    private static CssBundle CSSB;
    
    public static final JSPercentualAssignmentEditor.CSS css2() {
        if (CSSB == null) {
          CSSB = GWT.create(CssBundle.class);
          CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    
    
	private JComboBox<JSPercentualAssignment> combo;
	private JComboBox.Listener comboListener ;	
	/**
	 * Keyed by row object, so re-rendering reuses the same box and its typed text.
	 * clearCachedReferences empties it.
	 */
	private Map<JSPercentualAssignment, JTextBox> percentTextBoxes = new HashMap<JSPercentualAssignment, JTextBox>();
	/**
	 * Suppresses change events while the combo's items are being replaced during a re-render.
	 */
	private boolean doNotFireOnComboChange; 
	
	/**
	 * Blocks printable keys other than digits, so "-" and "." cannot be typed.
	 */
	private IJSEventHandler filterHandler = new IJSEventHandler() {
        @Override
        public void handleEvent(Event event, Node target) {
            int charCode = JSUtil.getCharCode(event);
            if (isInvalidKey(charCode)) {
                JSUtil.stopEventPropagation(event);
            }
        }
	};
	
	/**
	 * Codes of 31 and below, such as backspace (8), pass; '5' (53) passes; 'a' (97) is rejected.
	 */
	private boolean isInvalidKey(int charCode) {
	    if (charCode > 31 && (charCode < '0' || charCode > '9')) {
	        return true;
	    } else {
	        return false;
	    }
	}
	
	
    @Override
    protected boolean areRequiredFieldsFilled(JSPercentualAssignment data, boolean isLastProperty) {
        if (data.project == null && (!isLastProperty || data.percent != -1)) {
            return false;
        } else {
            return true;
        }
    }

	@Override
	protected void createColumnModels() {
		createColumnModelForProject();
		createColumnModelForPercent();
		createColumnModelForCounts();
	}

	private void createColumnModelForCounts() {
		columnsModel.columns().add(new JSTableColumnModel<JSPercentualAssignment>(
		        columnsModel, true, false, false, 92, false, "left") {
			@Override
			public String getId() {
				return "item_counts"; //$NON-NLS-1$
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder html) {
				html.appendText(Localization.getString("administration.userManagement.assignedItemsCount"));
			}

			@Override
			public void renderColumnValue(IHTMLJsBuilder html, JSPercentualAssignment assignment, IHTMLJsContainerWidget container) {
			    // A null row leaves the counts cell empty.
			    if (assignment != null) {
			    	assignment.renderCounts(html);
			    }
			}

		});
	}

	private void createColumnModelForPercent() {
	    columnsModel.columns().add(new JSTableColumnModel<JSPercentualAssignment>(columnsModel, true, false, false, 60, false, "left") {
            @Override
            public String getId() {
                return "percent"; //$NON-NLS-1$
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder html) {
                html.appendText(Localization.getString("administration.userManagement.Percent"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder html, final JSPercentualAssignment data, IHTMLJsContainerWidget container) {
                JTextBox textBox = percentTextBoxes.get(data);
                if (textBox == null) {
                	String value = ""; 
                	// A percent of 0 or -1 shows as an empty box.
                	if (data.percent > 0) {
                	    value = data.percent + ""; //$NON-NLS-1$
                	}
                    textBox = new JTextBox("percentual_assignment", value, false, false, css2().PercentCss()) ; //$NON-NLS-1$
                    registerChild(textBox);
                    textBox.setHandler("keypress", filterHandler, false);
                    IJSEventHandler handler = new IJSEventHandler() {
                        @Override
                        public void handleEvent(Event event, Node target) {
                            handleChange(data);
                        }
                    };
                    // Both keyup and change run handleChange, so the value updates while typing
                    // and again when the edit is committed.
                    textBox.setHandler("keyup", handler, true);
                    textBox.setHandler("change", handler, true);
                    percentTextBoxes.put(data, textBox);
                }
                textBox.render(html);
            }
        });
    }

    /**
     * Blank text stores -1, anything else is parsed. The event fires only when the number actually
     * changes, so repeated keyups with the same text do nothing. Rows of 60 and 50 give 110 and
     * raise the alert.
     */
    private void handleChange(JSPercentualAssignment data) {
        JTextBox textBox = percentTextBoxes.get(data);
        String value = textBox.getValue();
        int old = data.percent;
        if (value == null || value.trim().length() == 0) {
            data.percent = -1;
        } else {
            data.percent = Integer.parseInt(value);
        }
        if (old != data.percent) {
            fireElementChanged(data);
            if (sum() > 100) {
                JSSharedUtil.alert(Localization.getString("administration.userManagement.alert.percentSumMoreThan100")); //$NON-NLS-1$
            }
        }
    }

    private void createColumnModelForProject() {
        columnsModel.columns().add(new JSTableColumnModel<JSPercentualAssignment>(columnsModel, true, false, false, 170, false, "left") {
			@Override
			public String getId() {
				return "project"; //$NON-NLS-1$
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder html) {
				html.appendText(Localization.getString("definition.project")); //$NON-NLS-1$
			}

			@Override
			public void renderColumnValue(IHTMLJsBuilder html, final JSPercentualAssignment data, IHTMLJsContainerWidget container) {
				// Only the adding row gets the combo; other rows render their project read-only.
				if (isAddingRow(data)) {
					renderCombo(html,data);
				} else {
					JSRendererFactory.getInstance().render(html, data.project, false, true); 
				}
			}
			
		});
		
	}
	
	private void renderCombo(IHTMLJsBuilder html,final JSPercentualAssignment data) {
		// The combo is created once. Later renders rebuild its items, because the projects already
		// in the table change as rows are added.
		if (combo == null) {
			combo = new JComboBox<JSPercentualAssignment>("", convertOptions(), 150, false, false);
			registerChild(combo);
			comboListener = new JComboBox.Listener() {
				@Override
				public void selectionChanged() {
					JComboBox.ComboBoxItem<JSPercentualAssignment> comboBoxItem = combo.getSelectedItem();
					// The selection always goes to the last list item, which is treated as the row
					// being added.
					List<IJSListItem> listModel = (List) editorModel.getData();
					if (listModel != null && listModel.size() > 0) {
						JSPercentualAssignment listModelItem = (JSPercentualAssignment) listModel.get(listModel.size() - 1);
						JSProject oldProject = listModelItem.project;
						int oldPercent = listModelItem.percent;
						// The "not selected" entry carries null data and clears the project.
						if (comboBoxItem.getData() != null) {
							comboBoxItem.getData().copyValuesTo(listModelItem);
							// Restores the percent already typed, whatever copyValuesTo wrote into
							// it.
							listModelItem.percent = oldPercent; 
						} else {
							listModelItem.project = null;
						}
						// Fires only on a real project change and never while setItems runs.
						if(!doNotFireOnComboChange && !JSSharedUtil.areEqual(oldProject, listModelItem.project)) {
							fireElementChanged(listModelItem);
						}
					}
				}
				
				@Override
				public void openChanged() { }
			};
			combo.addListener(comboListener);
		} else {
			// Any selection change raised while items are replaced is not reported; finally resets
			// the flag even if setItems throws.
			doNotFireOnComboChange = true;
			try {
				combo.setItems(convertOptions());
			} finally {
				doNotFireOnComboChange = false;
			} 
		}
		combo.select(data);
		combo.render(html);
	}

	/**
	 * The first entry is always "not selected" with null data. Allowed values that are not
	 * JSPercentualAssignment, or whose project is already in a row, are left out.
	 */
	private List<JComboBox.ComboBoxItem<JSPercentualAssignment>> convertOptions() {
		List<JComboBox.ComboBoxItem<JSPercentualAssignment>> comboBoxItems = new ArrayList<JComboBox.ComboBoxItem<JSPercentualAssignment>>();
		IAllowedValues allowedValues = editorModel.getAllowedValues();
        JComboBox.ComboBoxItem<JSPercentualAssignment> emptyItem = new JComboBox.ComboBoxItem<JSPercentualAssignment>(
                Localization.getString("definition.notSelected"), null, null, null, null, null); //$NON-NLS-1$
		comboBoxItems.add(emptyItem);
		if (allowedValues != null && allowedValues.get() != null) {
			for (IJSUIValue uiValue : allowedValues.get()) {
				Object object = uiValue;
				if (object instanceof JSPercentualAssignment) {
					JSPercentualAssignment assignment = (JSPercentualAssignment) object;
					if (!isAlreadyInTable(assignment)) {
						comboBoxItems.add(new JComboBox.ComboBoxItem<JSPercentualAssignment>(
								assignment.project.getLabel(), null, null, null, assignment, null));
					}
				}
			}
		}
		return comboBoxItems;
	}

	/**
	 * Compares by project only, against every non-null row; a null assignment is never in the
	 * table.
	 */
	private boolean isAlreadyInTable(JSPercentualAssignment assignment) {
		if (assignment != null) {
			List<IJSListItem> listModelObjects = (List) editorModel.getData();
			for (Object listModelObject : listModelObjects) {
				JSPercentualAssignment listModelItem = (JSPercentualAssignment) listModelObject;
				if (listModelItem != null) {
					if (JSSharedUtil.areEqual(assignment.project, listModelItem.project)) {
						return true;
					}
				}
			}
			return false;
		} else {
			return false;
		}
	}

	@Override
	protected JSPercentualAssignment createEmptyDataInstance() {
		return new JSPercentualAssignment();
	}

	@Override
	protected boolean canRemove(JSPercentualAssignment data) {
		if (data != null && data.itemsCount == 0 && data.oldPercent <= 0 ) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void clearCachedReferences() {
		unRegisterChildren(percentTextBoxes.values());
		percentTextBoxes.clear();
	}
	
	@Override
	public String validate() {
	    String message = super.validate();
	    int sum = sum();
	    if (sum > 100) {
		    if (message != null) {
                message += "\n\n";
		    } else {
		        message = "";
		    }
			message += Localization.getString("administration.userManagement.alert.percentSumMoreThan100"); //$NON-NLS-1$
		} else {
		    if (sum > 0 && sum < 100) {
                JSSharedUtil.alert(Localization.getString("administration.userManagement.alert.percentSumLowerThan100", sum + "")); //$NON-NLS-1$
		    }
		    if (sum == 100) {
		        List<IJSListItem> listModelObjects = (List) editorModel.getData();
                for (Object listModelObject : listModelObjects) {
                    JSPercentualAssignment listModelItem = (JSPercentualAssignment) listModelObject;
                    if (listModelItem.percent <= 0 && listModelItem.unresolvedCount > 0) {
                        JSSharedUtil.alert(Localization.getString("administration.userManagement.alert.100AssignedButUnresolvedInOthers")); //$NON-NLS-1$
                        break;
                    }
                }
		    }
		}
	    return message;
	}
	
	/**
	 * Only positive percents count, so empty (-1) and zero rows are ignored: 40, -1 and 30 give
	 * 70.
	 */
	private int sum() {
		int sum = 0;
		List<IJSListItem> listModelObjects = (List) editorModel.getData();
		for (Object listModelObject : listModelObjects) {
			JSPercentualAssignment listModelItem = (JSPercentualAssignment) listModelObject;
			if (listModelItem.percent > 0) {
				sum = sum + listModelItem.percent;
			}
		}
		return sum;
	}
	
}
