/*
 * Holds one saved ReqIF mapping template: its name, its copied mapping groups, its import or
 * export direction and its RIF flag. It also serves as a list item whose label is the template
 * name and which has no icon or tooltip.
 */
package com.cydevia.alm.shared.reqif;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.item.SharedItem;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TemplateConfigurationData implements Serializable, IsSerializable, SharedItem   {
    
    private static final long serialVersionUID = 1L;
    private String templateName;
    
    /**
     * Initialised where it is declared, so the list is never null, even after the no-argument
     * constructor.
     */
    @NotNull
    private StrictList<AbstractMappingGroupModel> mappingGroups = new StrictListImpl<AbstractMappingGroupModel>();
    
    private boolean isForImport;
    
    private boolean isForRIF;
    
    /**
     * Leaves the name null, the list empty and both flags false until the setters are called.
     */
    public TemplateConfigurationData() {}
    
    /**
     * Takes the direction from specData and keeps only the groups whose own direction matches it.
     * In each kept group, initReqIfName runs on every attribute mapping before the group is
     * duplicated, so the copy is taken after that call. The name and the RIF flag are not set
     * here; the caller sets them afterwards.
     */
    public TemplateConfigurationData(@NotNull SpecificationConfigurationData specData) {
        isForImport = specData.isForImport();
        for (AbstractMappingGroupModel model:specData.getMappingGroups()) {
            if (model.isForImport() == isForImport) {
                for (AttributeMappingModel attModel:model.getAttributeMappings()) {
                    attModel.initReqIfName();
                }
                mappingGroups.add(model.duplicate());
            }
        }
    }
    
    @NotNull
    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(@NotNull String templateName) {
        this.templateName = templateName;
    }
    
    @NotNull
    public StrictList<AbstractMappingGroupModel> getMappingGroups() {
        return mappingGroups;
    }

    public boolean isForImport() {
        return isForImport;
    }

    public void setForImport(boolean isForImport) {
        this.isForImport = isForImport;
    }
    
    public boolean isForRIF() {
        return isForRIF;
    }
    
    public void setIsRIF(boolean isForRIF) {
        this.isForRIF = isForRIF;
    }
    
    @Override
    @Nullable
    public String getIcon() {
        return null;
    }
    
    @Override
    @NotNull
    public String getLabel() {
        return getTemplateName();
    }
    
    @Override
    @Nullable
    public String getTooltip() {
        return null;
    }
    
}
