/*
 * Holds one table row of a language configuration: the chosen type, title field and description
 * field, the field lists offered for that type, and a modified flag. Most of the rendering and
 * cloning hooks from the base class return null or do nothing. Equality extends the base check
 * with the three chosen values, and the editor uses rows as keys for its combo maps.
 */
package com.cydevia.alm.ui.shared.wiki.languages;

import com.cydevia.alm.tracker.web.internal.shared.JSTypeOption;
import com.cydevia.portal.shared.CustomFieldInfo;
import com.cydevia.portal.shared.JSUIListObject;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.ArrayList;
import java.util.List;

public class LanguageTypeInfo extends JSUIListObject {
    public JSTypeOption type;
    public CustomFieldInfo titleField;
    public CustomFieldInfo descriptionField;
    /**
     * Filled from the configuration entry for the row's type;
     * LanguageInfo.getEmptyInstanceTypeInfo copies them into new rows.
     */
    public ArrayList<CustomFieldInfo> availableTitleFields = new ArrayList<CustomFieldInfo>();
    public ArrayList<CustomFieldInfo> availableDescriptionFields = new ArrayList<CustomFieldInfo>();
    /**
     * Set on each combo change by the editor; areRequiredFieldsFilled reads it to decide how to
     * treat the last row.
     */
    private boolean modified;
    
    /**
     * Copies only the two offered-field lists, each into a new list; the type, the chosen fields
     * and the modified flag of the target stay as they were. A null target is ignored.
     */
    public void copyValuesTo(LanguageTypeInfo langInfo) {
        if (langInfo != null) {
            langInfo.availableTitleFields = new ArrayList<CustomFieldInfo>(this.availableTitleFields);
            langInfo.availableDescriptionFields = new ArrayList<CustomFieldInfo>(this.availableDescriptionFields);
        }
    }

    @Override
    public Object cloneForRendering() {
        return null;
    }

    @Override
    public List getFieldIdsForRendering() {
        return null;
    }

    @Override
    public String getPrototypeName() {
        return null;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public String getTooltip() {
        return null;
    }

    @Override
    public void render(IHTMLBuilder builder, boolean isForEditor, boolean isForExport) {
    }

    @Override
    public Object myClone() {
        return null;
    }

    @Override
    public void renderTableStart(IHTMLBuilder builder) {
    }

    @Override
    public void renderTableEnd(IHTMLBuilder builder) {
    }

    /**
     * Equal only when the base check passes and type, title field and description field all match
     * through JSSharedUtil.areEqual. The ternary skips the field comparison when the base check
     * fails, and an argument of another class fails the cast and yields false.
     */
    @Override
    public boolean equals(Object o) {
        boolean superEq = super.equals(o);
        try {
            LanguageTypeInfo langInfo = (LanguageTypeInfo) o;
            return superEq ? 
                    JSSharedUtil.areEqual(type, langInfo.type) && 
                    JSSharedUtil.areEqual(titleField, langInfo.titleField) && 
                    JSSharedUtil.areEqual(descriptionField, langInfo.descriptionField)
                    : false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    @Override
    public String toString() {
        // The type is left out; for example, a title field with id "t1" and no description field
        // gives LanguageTypeInfo[title:t1,description:null].
        return "LanguageTypeInfo[" +
               "title:" + (titleField != null ? titleField.id : null) + "," +
               "description:" + (descriptionField != null ? descriptionField.id : null) +
               "]";
    }

}
