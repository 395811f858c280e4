/*
 * Builds a table with one row per source value: the value's text, an arrow image, and a selector
 * offering the allowed target values. Each selector is preselected with the target whose id equals
 * the mapped id. When values are loaded lazily, that preselection waits until they arrive.
 * getEnumMapping reads the selectors back into a source-to-id map in the original row order.
 */
package com.cydevia.alm.ui.client.importer;

import com.cydevia.alm.tracker.web.internal.shared.JSCategory;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.JComboBox.ComboBoxItem;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSSelector;
import com.cydevia.reina.web.shared.IJSUIValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ExcelImportEnumMappingWidget extends HTMLSimpleContainer{

    /**
     * One selector per source value, keyed by that value, in insertion order so getEnumMapping
     * keeps the row order.
     */
    private Map<String, JSSelector<IJSUIValue>> combos=new LinkedHashMap<String, JSSelector<IJSUIValue>>();

    public ExcelImportEnumMappingWidget(LinkedHashMap<String, String> mapping, IAllowedValues allowed) {
        ArrayList<ComboBoxItem<IJSUIValue>> l = new ArrayList<ComboBoxItem<IJSUIValue>>();
        l.add(new ComboBoxItem<IJSUIValue>(null, null, null, null, null, null));
        createTable(mapping, allowed);
    }

    private void createTable(Map<String, String> mapping, final IAllowedValues allowedValues) {
        // Shared by every row and filled by each selectValue call, mapping target id to allowed
        // value; rows add to it rather than rebuild it.
        final LinkedHashMap<String, IJSUIValue> enumsMap = new LinkedHashMap<String, IJSUIValue>();
        IHTMLJsBuilder b=new HTMLBuilder();
        b.appendTable(null, null, null, null);
        for (final Entry<String, String> entry : mapping.entrySet()) {
            b.appendHTML("<tr><td>");
            b.appendText(entry.getKey());
            b.appendHTML("</td>");
            b.appendElementStart("td", null, "padding-top: 4px;", null);
            b.appendImage("/cydevia/ria/images/greenArrowRight.png", null, null, null);
            b.appendHTML("</td><td>");
            // The anonymous subclass hooks the load callback so lazily loaded selectors still get
            // this row's preselection after their data arrives.
            JSSelector<IJSUIValue> editor = new JSSelector<IJSUIValue>(){
                @Override
                protected void allowedValuesLoaded2(IAllowedValues data) {
                    super.allowedValuesLoaded2(data);
                    selectValue(enumsMap, entry, data,this.getModel());
                }
            };
            editor.turnOffILoadedAllowedValuesChecks();
            editor.createModel(null, null, allowedValues, false, true, true, false);
            // Registered before rendering so the selector becomes a child of this container.
            registerChild(editor);
            editor.setEditOnDemand(false);
            // Lazy values are loaded asynchronously and selected in allowedValuesLoaded2; values
            // already present are matched at once.
            if (allowedValues.isLazyLoaded()) {
                editor.loadAllowedValues();
            } else {
                selectValue(enumsMap, entry, allowedValues,editor.getModel());
            }
            combos.put(entry.getKey(), editor);
            // The selector renders into the same builder, so its markup fills the third cell; the
            // whole table is installed in one step by setHTMLContent.
            editor.render(b);
            b.appendHTML("</td></tr>");
        }
        b.appendHTML("</tr></table>");
        setHTMLContent(b.toString());
    }

    /**
     * Reads the id from an enum option, category or user; any other type, or null, gives null.
     */
    protected String getUIValueId(IJSUIValue allowedValue) {
        String id=null;
        if(allowedValue instanceof JSEnumOption){
            id=((JSEnumOption)allowedValue).getId();
        }else if(allowedValue instanceof JSCategory){
            id=((JSCategory)allowedValue).getId();
        }else if(allowedValue instanceof JSUser){
            id=((JSUser)allowedValue).getId();
        }
        
        return id;
    }

    public LinkedHashMap<String, String> getEnumMapping() {
        LinkedHashMap<String, String> result=new LinkedHashMap<String, String>();
        Set<Entry<String, JSSelector<IJSUIValue>>> entrySet = combos.entrySet();
        for (Entry<String, JSSelector<IJSUIValue>> entry : entrySet) {
            // A selector with nothing chosen gives null data, so its source value maps to a null
            // id in the result.
            IJSUIValue data = entry.getValue().getModel().getData();
            result.put(entry.getKey(), getUIValueId(data));
        }
        return result;
    }

    /**
     * Indexes the allowed values by id, then selects the one whose id equals the entry's mapped
     * target. For example, with entry ("High", "h1") and an enum option with id "h1" in the list,
     * that option is selected. An id with no match leaves the selector unchanged, and values of
     * other types are all stored under the null key.
     */
    private void selectValue(LinkedHashMap<String, IJSUIValue> enumsMap, Entry<String, String> entry, IAllowedValues data,
            JSEditorModel<IJSUIValue> jsEditorModel) {
        
        // A null list adds nothing, but ids collected by earlier rows can still match.
        List<IJSUIValue> list = data.get();
        if(list!=null){
            for (IJSUIValue allowedValue : list) {
                String uiValueId = getUIValueId(allowedValue);
                enumsMap.put(uiValueId, allowedValue);
            }
        }
        String optionId=entry.getValue();
        IJSUIValue option = enumsMap.get(optionId);
        if(option!=null){
            jsEditorModel.setData(option);
        }
    }
}
