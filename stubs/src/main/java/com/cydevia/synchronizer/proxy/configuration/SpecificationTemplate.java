// Stand-in for the host synchronizer's named mapping that new specification configurations can start from.
package com.cydevia.synchronizer.proxy.configuration;

public class SpecificationTemplate {

    private String templateName;
    private MappingConfiguration mappingConfiguration;

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public MappingConfiguration getMappingConfiguration() {
        return mappingConfiguration;
    }

    public void setMappingConfiguration(MappingConfiguration mappingConfiguration) {
        this.mappingConfiguration = mappingConfiguration;
    }

    private boolean forImport;
    private boolean forRIF;

    /** Whether the template maps an import (else an export). */
    public boolean isForImport() {
        return forImport;
    }

    public void setForImport(boolean forImport) {
        this.forImport = forImport;
    }

    /** Whether the template is for the RIF format (else ReqIF). */
    public boolean isForRIF() {
        return forRIF;
    }

    public void setForRIF(boolean forRIF) {
        this.forRIF = forRIF;
    }
}
