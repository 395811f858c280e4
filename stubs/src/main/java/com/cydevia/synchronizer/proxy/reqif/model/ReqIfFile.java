// Stand-in for the host synchronizer's ReqIF file (a package) and its documents.
package com.cydevia.synchronizer.proxy.reqif.model;

import java.util.List;

public class ReqIfFile {

    private final List<ReqIfDocument> documents;

    public ReqIfFile(List<ReqIfDocument> documents) {
        this.documents = documents;
    }

    public List<ReqIfDocument> getDocuments() {
        return documents;
    }
}
