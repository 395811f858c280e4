/*
 * Holds what a bubble panel shows for one field (id, label, optional tooltip and custom flag) and
 * leaves it to subclasses to build the bubble for a query.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FieldDescriptor {
    private String fieldId;
    private String fieldLabel;
    private String fieldTooltip;
    private boolean isCustom;
    
    public FieldDescriptor() {
    }
    
    public FieldDescriptor(String fieldId, String fieldLabel, boolean isCustom) {
        super();
        this.fieldId = fieldId;
        this.fieldLabel = fieldLabel;
        this.isCustom = isCustom;
    }

    public String getFieldId() {
        return fieldId;
    }
    
    /**
     * All setters except setFieldTooltip return this, so calls can be chained.
     */
    @NotNull
    public FieldDescriptor setFieldId(@NotNull String fieldId) {
        this.fieldId = fieldId;
        return this;
    }
    
    public String getFieldLabel() {
        return fieldLabel;
    }

    public FieldDescriptor setFieldLabel(String fieldLabel) {
        this.fieldLabel = fieldLabel;
        return this;
    }
    
    public boolean isCustom() {
        return isCustom;
    }
    
    @NotNull
    public FieldDescriptor setCustom(boolean isCustom) {
        this.isCustom = isCustom;
        return this;
    }
    
    public String getFieldTooltip() {
        return fieldTooltip;
    }
    
    public void setFieldTooltip(String fieldTooltip) {
        this.fieldTooltip = fieldTooltip;
    }
    
    
    /**
     * Subclasses build the bubble here and may return null; queryPart may be null.
     */
    @Nullable
    public abstract Bubble createBubble(@NotNull BubbleQueryContext context, boolean subQuery, @Nullable LuceneQueryPart queryPart, @NotNull ReadOnlyTransaction transaction);
    
    /**
     * Matches a query part by field id alone; label, tooltip and custom flag play no part.
     */
    public boolean isForQueryPart(@NotNull LuceneQueryPart queryPart) {
        return StringUtils.areEqual(fieldId, queryPart.getFieldId());
    }
    
    
}
