/*
 * Serializable import rule that holds the list of document scopes it applies to. The list starts
 * empty and is annotated not null.
 */
package com.cydevia.portal.shared.importer;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.JSEnumOption;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ImportRule implements IsSerializable {

    @NotNull
    private List<JSEnumOption> documentScopes = new ArrayList<JSEnumOption>();

    public void setDocumentScopes(@NotNull List<JSEnumOption> documentScopes) {
        // Stores the caller's list itself, so later changes to that list show through the getter.
        this.documentScopes = documentScopes;
    }

    @NotNull
    public List<JSEnumOption> getDocumentScopes() {
        return documentScopes;
    }

}
