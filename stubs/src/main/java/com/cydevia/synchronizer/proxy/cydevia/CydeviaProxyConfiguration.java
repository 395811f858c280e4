// Stand-in for the host synchronizer's configuration of the server side of a synchronization: the document and how it is used.
package com.cydevia.synchronizer.proxy.cydevia;

public class CydeviaProxyConfiguration {

    private String project;
    private String space;
    private String document;
    private boolean useCurrentUser;
    private boolean useTitleAsRoot;
    private boolean ignoreStructureLinks;
    private boolean canDefineLayouts;

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getSpace() {
        return space;
    }

    public void setSpace(String space) {
        this.space = space;
    }

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public boolean isUseCurrentUser() {
        return useCurrentUser;
    }

    public void setUseCurrentUser(boolean useCurrentUser) {
        this.useCurrentUser = useCurrentUser;
    }

    public boolean isUseTitleAsRoot() {
        return useTitleAsRoot;
    }

    public void setUseTitleAsRoot(boolean useTitleAsRoot) {
        this.useTitleAsRoot = useTitleAsRoot;
    }

    public boolean isIgnoreStructureLinks() {
        return ignoreStructureLinks;
    }

    public void setIgnoreStructureLinks(boolean ignoreStructureLinks) {
        this.ignoreStructureLinks = ignoreStructureLinks;
    }

    public boolean isCanDefineLayouts() {
        return canDefineLayouts;
    }

    public void setCanDefineLayouts(boolean canDefineLayouts) {
        this.canDefineLayouts = canDefineLayouts;
    }
}
