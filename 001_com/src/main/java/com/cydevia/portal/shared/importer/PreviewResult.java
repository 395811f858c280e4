/*
 * Carries an import preview's HTML together with the ids of tables marked partially imported and
 * of tables marked unsupported; the no-argument constructor leaves every field null for GWT RPC.
 */
package com.cydevia.portal.shared.importer;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PreviewResult implements IsSerializable {

    public String html;
    public List<String> partiallyImportedTableIds;
    public List<String> unsupportedTableIds;

    public PreviewResult() {
        // serialization constructor
    }

    public PreviewResult(@NotNull String html, @NotNull List<String> partiallyImportedTableIds,
            @NotNull List<String> unsupportedTableIds) {
        this.html = html;
        this.partiallyImportedTableIds = partiallyImportedTableIds;
        this.unsupportedTableIds = unsupportedTableIds;
    }
}
