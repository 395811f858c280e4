/*
 * Edits a list of link-role rules as a table whose columns are the allowed "from" types, a "same
 * type" checkbox and the allowed "to" types. createModel first indexes the allowed type options by
 * id. Each row's cells then lazily build one multiselector or checkbox per Rule and cache it in
 * maps keyed by that Rule. Their listeners write the converted selection back into the Rule and
 * fire an element change. Type ids become copied options for display, and selected options become
 * an ordered id set for storage, where null stands for "no restriction".
 */
package com.cydevia.portal.js.editors.enumdesigner;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.ListAllowedValues;
import com.cydevia.portal.shared.statusdesigner.WILinkRoleInfo.Rule;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WILinkRoleRuleEditor extends JSListEditor<Rule> {

    private static CssBundle CSSB;
    /**
     * Builds the CSS bundle on the first call and injects its stylesheet once; later calls return
     * the same resource without injecting again.
     */
    public static final Css css2() {
		if(CSSB == null) {
			CSSB = (CssBundle)GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}
    
    public static interface Css extends CssResource {
		public String EditorDiv();
    }
    
    protected static interface CssBundle extends ClientBundle {
    	@Source("WILinkRoleRuleEditor.css")
    	public Css css();
    }

    /**
     * Widgets are cached per Rule so each row keeps its editor, listeners and checked state when
     * the table re-renders, instead of building new ones on every renderColumnValue call.
     */
    protected Map<Rule, JSCheckBox> sameTypeCheckboxesMap = new HashMap<Rule, JSCheckBox>();
    protected Map<Rule, WILinkRoleRuleMultiselector> fromEditors = 
        new HashMap<Rule, WILinkRoleRuleMultiselector>();
    protected Map<Rule, WILinkRoleRuleMultiselector> toEditors = 
        new HashMap<Rule, WILinkRoleRuleMultiselector>();
    /**
     * Filled by createModel from the allowed values and read by convertForEditor, so createModel
     * must run before any cell is rendered or every id counts as unknown.
     */
    protected Map<String, JSEnumOption> typesMap = new HashMap<String, JSEnumOption>();
        
    @Override
    protected boolean hasWrapStyle() {
        return true;
    }
    
    @Override
    public JSEditorModel<List<IJSListItem>> createModel(List<IJSListItem> data, String fieldLabel,
            IAllowedValues allowedValues, boolean readOnly, boolean canAdd, boolean canRemove,
            boolean required) {
        if (allowedValues != null && allowedValues.get() != null) {
            for (Object element : allowedValues.get()) {
                // Every allowed value must be a JSEnumOption, or the cast throws; when two options
                // share an id, the later one replaces the earlier in the map.
                JSEnumOption type = (JSEnumOption)element;
                typesMap.put(type.id, type);
            }
        }
        return super.createModel(data, fieldLabel, allowedValues, readOnly, canAdd, canRemove, required);
    }
    
    @Override
    protected boolean areRequiredFieldsFilled(Rule data, boolean isLastItem) {
        // An empty selection is stored as null by convertFromEditor, so a row with no types picked
        // and the checkbox off counts as unfilled, like the empty instance from
        // createEmptyDataInstance.
        if ((data.fromTypes != null) || (data.toTypes != null) || data.isSameType) {
            return true;
        }
        return false;
    }

    @Override
    protected void createColumnModels() {
        // The call order fixes the column order: from, same type, to.
        createFromColumnModel();
        createSameTypeColumnModel();
        createToColumnModel();
    }
    
    private void createFromColumnModel() {
        columnsModel.columns().add(new JSTableColumnModel<Rule>(columnsModel, true, false, true, 300, 
                false, "left") {
            @Override
            public String getId() {
                return "from";
            }
            
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("dialog.enumerate.label.fromTypes"));
            }
            
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final Rule data,
                    IHTMLJsContainerWidget container) {
                WILinkRoleRuleMultiselector editor = fromEditors.get(data);
                if (editor == null) {
                    editor = new WILinkRoleRuleMultiselector();
                    // Passing true drops any stored from-id that has no matching allowed option,
                    // because this editor has no manual entry to show such an id.
                    List list = convertForEditor(data.fromTypes, true,
                            data.isAddingRow());
                    // The editor is editable, allows adding and removing, and is not required; it
                    // gets its own copied allowed-values list so changes in one editor do not
                    // alter another's list.
                    editor.createModel(list, Localization.getString("definition.type"),
                            cloneAllowedValues(), false, true, true, false);
                    editor.setEditOnDemand(false);
                    fromEditors.put(data, editor);
                    final JSEditorModel<List<IJSListItem>> itemModel = editor.getModel();
                    itemModel.addListener(new JSEditorModel.DefaultListener() {
                        @Override
                        public void dataChanged() {
                            // The whole editor list is converted again on every change, so the
                            // Rule always mirrors the editor's current contents rather than
                            // applying deltas.
                            data.fromTypes = convertFromEditor((List)itemModel.getData());
                            fireElementChanged(data);
                        }
                    });
                    registerChild(editor);
                }
                builder.appendElementStart("div", css2().EditorDiv(), null, null);
                editor.render(builder);
                builder.appendHTML("</div>");
            }
        });
    }
    
    /**
     * Keeps only live entries that have an id, in first-seen order with duplicates dropped; for
     * example [A, removed B, placeholder with null id, A] gives {A}. If nothing remains, null is
     * returned, which the rest of the class reads as "unspecific".
     */
    private LinkedHashSet<String> convertFromEditor(List<JSEnumOption> data) {
        LinkedHashSet<String> result = new LinkedHashSet<String>();
        for (JSEnumOption type : data) {
            if ((type != null) && !type.isRemoved() && (type.id != null)) {
                result.add(type.id);
            }
        }
        if (result.size() == 0) {
            result = null;
        }
        return result;
    }

    private List<JSEnumOption> convertForEditor(Set<String> from, boolean ignoreNotFound, 
            boolean addingRow) {
        List<JSEnumOption> converted = new ArrayList<JSEnumOption>();
        // A null set is shown as one "unspecific" placeholder marked as added, except on the
        // adding row, which starts empty.
        if (from == null) {
            if (!addingRow) {
                JSEnumOption opt = new JSEnumOption(null, Localization.getString("definition.unspecific"), null);
                opt.setAdded(true);
                converted.add(opt);
            }
            return converted;
        } else {
            for (String id : from) {
                JSEnumOption type = typesMap.get(id);
                if (type != null) {
                    // The option comes from myClone, so edits in the editor work on that result
                    // rather than on the shared entry in typesMap.
                    converted.add((JSEnumOption)type.myClone());
                } else {
                    if (!ignoreNotFound) {
                        // Unknown ids are kept as bare options only when ignoreNotFound is false,
                        // as for to-types, so manually entered ids survive a reload.
                        converted.add(new JSEnumOption(id, null, null));
                    }
                }
            }
        }
        return converted;
    }

    private IAllowedValues cloneAllowedValues() {
        ArrayList list = new ArrayList();
        // Needs editorModel, so this only works after createModel; the copy gives each
        // multiselector a separate list.
        list.addAll(editorModel.getAllowedValues().get());
        return new ListAllowedValues(list);
    }

    private void createToColumnModel() {
        columnsModel.columns().add(new JSTableColumnModel<Rule>(columnsModel, true, false, true, 300, 
                false, "left") {
            @Override
            public String getId() {
                return "to";
            }
            
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("dialog.enumerate.label.toTypes"));
            }
            
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final Rule data,
                    IHTMLJsContainerWidget container) {
                // A same-type rule has no target types of its own, so the cell is left blank; a
                // cached editor stays in toEditors but is not rendered.
                if (data.isSameType) {
                    builder.appendHTML("&nbsp;");
                    return;
                }
                WILinkRoleRuleMultiselector editor = toEditors.get(data);
                if (editor == null) {
                    editor = new WILinkRoleRuleMultiselector();
                    List list = convertForEditor(data.toTypes, false,
                            data.isAddingRow());
                    // isSameType is always false at this point because of the early return above,
                    // so this editor is never read-only.
                    editor.createModel(list, Localization.getString("definition.type"),
                            cloneAllowedValues(), data.isSameType, true, true, false);
                    // Adds the "other" entry so a to-type id outside the allowed values can be
                    // typed in by hand.
                    editor.allowManualEnter();
                    editor.setEditOnDemand(false);
                    toEditors.put(data, editor);
                    final JSEditorModel<List<IJSListItem>> itemModel = editor.getModel();
                    itemModel.addListener(new JSEditorModel.DefaultListener() {
                        @Override
                        public void dataChanged() {
                            data.toTypes = convertFromEditor((List)itemModel.getData());
                            fireElementChanged(data);
                        }
                    });
                    registerChild(editor);
                }
                builder.appendElementStart("div", css2().EditorDiv(), null, null);
                editor.render(builder);
                builder.appendHTML("</div>");
            }
        });
    }

    private void createSameTypeColumnModel() {
        columnsModel.columns().add(new JSTableColumnModel<Rule>(columnsModel, 
                true, false, true, 80, false, "left") {
            @Override
            public String getId() {
                return "sameType";
            }
            
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("dialog.enumerate.label.sameType"));
            }
            
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final Rule data,
                    IHTMLJsContainerWidget container) {
                JSCheckBox box = sameTypeCheckboxesMap.get(data);
                if (box == null) {
                    // The checkbox starts from the Rule's stored flag and then owns that flag
                    // through its callback.
                    box = new JSCheckBox("", data.isSameType, false);
                    sameTypeCheckboxesMap.put(data, box);
                    final JSCheckBox sameTypeBox = box;
                    box.setValueChangedCallback(new IJSCallback() {
                        public void callBack() {
                            // Besides firing the change, handleElementChanged is called because
                            // the to column renders differently depending on this flag.
                            data.isSameType = sameTypeBox.isChecked();
                            fireElementChanged(data);
                            handleElementChanged(data);
                        }
                    });
                    registerChild(box);
                }                    
                builder.appendElementStart("div", css2().EditorDiv(), null, null);
                box.render(builder);
                builder.appendHTML("</div>");
            }
        });
    }

    @Override
    protected Rule createEmptyDataInstance() {
        // An empty rule has no from or to types and same type off, so it fails
        // areRequiredFieldsFilled until the user sets something.
        return new Rule(null, null, false);
    }

}
