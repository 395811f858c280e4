/*
 * A single grid row describing a ReqIF document by name and version, with different wording
 * depending on whether that version is supported.
 */
package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.composite.SharedGrid;

import org.jetbrains.annotations.NotNull;

public class ReqIfDocumentRow implements CanAppendToGrid {
    
    private String name;
    private String version;
    private boolean supported;
    
    @SuppressWarnings("unused")
    private ReqIfDocumentRow() {
    }
    
    public ReqIfDocumentRow(@NotNull String name, @NotNull String version, boolean supported) {
        this.name = name;
        this.version = version;
        this.supported = supported;
    }
    
    @Override
    public void appendTo(@NotNull SharedGrid grid, int toRow, @NotNull UiContext context) {
        String text = this.supported
            ? context.localization().getString("dialog.reqif.importTarget.document", this.name, this.version)
            : context.localization().getString("dialog.reqif.importTarget.unsupportedVersion", this.name, this.version);
        
        grid.getCell(toRow, 0).setColspan(3).setWidget(context.create().simple().label(text)).addStyleName("cydevia-reqif-cell");
    }
    
}
