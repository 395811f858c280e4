// Stand-in for the host synchronizer's configuration of one specification exchanged with ReqIF: both sides, the mapping and the options.
package com.cydevia.synchronizer.proxy.configuration;

import com.cydevia.synchronizer.IAction;
import com.cydevia.synchronizer.proxy.cydevia.CydeviaProxyConfiguration;

import java.util.Collection;

public class SpecificationConfiguration {

    private ReqIfConfiguration reqIfConfiguration;
    private CydeviaProxyConfiguration cydeviaConfiguration;
    private MappingConfiguration mappingConfiguration;
    private boolean exportNew;
    private boolean updateMetadata;
    private IAction cydeviaDeleteAction;
    private String flagModifiedWorkItemsField;
    private Collection<String> flagModifiedWorkItemsIgnoreFields;

    public ReqIfConfiguration getReqIfConfiguration() {
        return reqIfConfiguration;
    }

    public void setReqIfConfiguration(ReqIfConfiguration reqIfConfiguration) {
        this.reqIfConfiguration = reqIfConfiguration;
    }

    public CydeviaProxyConfiguration getCydeviaConfiguration() {
        return cydeviaConfiguration;
    }

    public void setCydeviaConfiguration(CydeviaProxyConfiguration cydeviaConfiguration) {
        this.cydeviaConfiguration = cydeviaConfiguration;
    }

    public MappingConfiguration getMappingConfiguration() {
        return mappingConfiguration;
    }

    public void setMappingConfiguration(MappingConfiguration mappingConfiguration) {
        this.mappingConfiguration = mappingConfiguration;
    }

    public boolean isExportNew() {
        return exportNew;
    }

    public void setExportNew(boolean exportNew) {
        this.exportNew = exportNew;
    }

    public boolean isUpdateMetadata() {
        return updateMetadata;
    }

    public void setUpdateMetadata(boolean updateMetadata) {
        this.updateMetadata = updateMetadata;
    }

    /** What is done with items whose counterpart was deleted; null: nothing. */
    public IAction getCydeviaDeleteAction() {
        return cydeviaDeleteAction;
    }

    public void setCydeviaDeleteAction(IAction cydeviaDeleteAction) {
        this.cydeviaDeleteAction = cydeviaDeleteAction;
    }

    public String getFlagModifiedWorkItemsField() {
        return flagModifiedWorkItemsField;
    }

    public void setFlagModifiedWorkItemsField(String flagModifiedWorkItemsField) {
        this.flagModifiedWorkItemsField = flagModifiedWorkItemsField;
    }

    public Collection<String> getFlagModifiedWorkItemsIgnoreFields() {
        return flagModifiedWorkItemsIgnoreFields;
    }

    public void setFlagModifiedWorkItemsIgnoreFields(Collection<String> flagModifiedWorkItemsIgnoreFields) {
        this.flagModifiedWorkItemsIgnoreFields = flagModifiedWorkItemsIgnoreFields;
    }
}
