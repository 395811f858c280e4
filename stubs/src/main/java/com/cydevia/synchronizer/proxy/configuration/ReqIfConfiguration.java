// Stand-in for the host synchronizer's ReqIF side of a specification configuration: the file and the specification in it.
package com.cydevia.synchronizer.proxy.configuration;

public class ReqIfConfiguration {

    private final String packageFile;
    private final String fileName;
    private final String specificationId;
    private String project;
    private boolean doorsCompatibilityMode;
    private boolean disableVirtualHeadings;

    /** The package (archive) file, the ReqIF file in it and the specification in that file. */
    public ReqIfConfiguration(String packageFile, String fileName, String specificationId) {
        this.packageFile = packageFile;
        this.fileName = fileName;
        this.specificationId = specificationId;
    }

    public String getPackageFile() {
        return packageFile;
    }

    public String getFileName() {
        return fileName;
    }

    /** The name of the ReqIF file (document) within the package. */
    public String getDocumentName() {
        return fileName;
    }

    public String getSpecificationId() {
        return specificationId;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public boolean isDoorsCompatibilityMode() {
        return doorsCompatibilityMode;
    }

    public void setDoorsCompatibilityMode(boolean doorsCompatibilityMode) {
        this.doorsCompatibilityMode = doorsCompatibilityMode;
    }

    public boolean isDisableVirtualHeadings() {
        return disableVirtualHeadings;
    }

    public void setDisableVirtualHeadings(boolean disableVirtualHeadings) {
        this.disableVirtualHeadings = disableVirtualHeadings;
    }
}
