/*
 * Declares the contract for a UI object, extending IJSUIValue with a URI and revision,
 * object-level read, modify and delete checks, and a string-keyed value store. Per-field metadata
 * is addressed by field name: labels, tooltips, editor kind, allowed values, and read-only,
 * calculated, required, custom, read, add and remove flags. It also carries form constraints,
 * field relations and messages, and flags for concurrent changes and forced saves. Only methods
 * are declared; storage is left to implementations.
 */
package com.cydevia.portal.shared;

import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.portal.shared.forms.condition.Condition;
import com.cydevia.reina.web.shared.IJSUIValue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IJSUIObject extends IJSUIValue {
    /**
     * A setter is declared for the URI, but not for the revision.
     */
    void setUri(String uri);

    String getUri();
    
    String getRevision();

    void setCannotRead();

    boolean cannotRead();

    void setCannotModify();

    void setCannotModify(String reason);

    boolean cannotModify();

    String getCannotModifyReason();

    boolean cannotDelete();

    /**
     * Values are held under string keys as plain Objects, so callers cast on read; removeValue
     * also returns an Object.
     */
    void setValue(String key, Object value);

    Object getValue(String key);

    Object removeValue(String key);
    
    void setLabel(String key, String value);

    void setTooltip(String key, String value);

    String getLabel(String key);

    String getTooltip(String key);
    
    Set<String> getFieldIds();
    
    Set<String> getCustomFieldIds();
    
    void setEditorEnum(String fieldName,JSEditorEnum editor);
    
    JSEditorEnum getEditorEnum(String fieldName);
    
    /**
     * Allowed values come wrapped in IAllowedValues, which can report lazy loading.
     */
    void setAllowedValues(String fieldName, IAllowedValues values);

    IAllowedValues getAllowedValues(String fieldName);
    
    void setReadOnly(String fieldName);
    

    /**
     * The only per-field method here whose field name is declared non-null.
     */
    public void removeReadOnly(@NotNull String fieldName);

    boolean isReadOnly(String fieldName);
    
    void setCalculated(String fieldName);
    
    boolean isCalculated(String fieldName);
    
    void setCannotRead(String fieldName);
    
    boolean canRead(String fieldName);
    
    void setCannotAdd(String fieldName);

    boolean canAdd(String fieldName);

    void setCannotRemove(String fieldName);

    boolean canRemove(String fieldName);
    
    void setRequired(String fieldName);

    boolean isRequired(String fieldName);
    
    void setCustom(String fieldName);
    
    boolean isCustom(String fieldName);
    
    boolean equals(Object obj);
    
    /**
     * Both clone methods return Object, so callers cast the result.
     */
    Object myClone() ;
    
    Object cloneForRendering();
    
    List getFieldIdsForRendering();

    String getPrototypeName();
    
    String getUnresolvableLabel();
    
    void setUnresolvableLabel(String unresolvableLabel);
    
    boolean isUnresolvable();
    
    void setUnresolvable(boolean unresolvable);
        
    String getLabel();

    void addConstraint(Condition condition);

    List getConstraints();
    
    void setCannotRemoveMsg(String msg);
    
    String getCannotRemoveMsg();
    
    void removeCustomField(String fieldName);
    
    void setFieldMessage(String fieldName, String message);
    
    String getFieldMessage(String fieldName);
    
    void setIncompatibleCustomField(String fieldName, String reason);

    Map<String, String> getIncompatibleCustomFields();
    
    void copyFieldPropertiesTo(IJSUIObject targetObj, String fieldId);

    /**
     * Declared non-null, so callers need no null check.
     */
    @NotNull
    JSFieldRelations getFieldRelations();

    void addFieldRelation(@NotNull JSFieldRelation relation);

    boolean isBulkEditFromDifferentProjects();
    
    boolean hasConcurrentChange();
    
    void setConcurrentChange(boolean concurrentChange);
 
    boolean isForcedSave();
    
    void setForcedSave(boolean forcedSave);
    
    /**
     * Declared nullable, unlike getFieldRelations, so callers must handle null.
     */
    @Nullable
    String getDataRevision();
    
    void setDataRevision(@Nullable String dataRevision);

}
