/*
 * A toolbar popup button offering Word document import and ReqIF import into a space; each item
 * hands the space id to a static Workbench import call. The items are built once in the
 * constructor. The document item is disabled when canCreateDocument is false, and the ReqIF item
 * is disabled with the reason as its tooltip when disabledReason is non-null.
 */
package com.cydevia.alm.tracker.web.js.internal.wiki;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarPopupButton;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImportButton extends ToolbarPopupButton {
    @NotNull
    private final String spaceId;

    private final boolean canCreateDocument;
    /**
     * Not final, but only assigned in the constructor, so the menu state fixed there never
     * changes.
     */
    @Nullable
    private String disabledReason;

    public ImportButton(@NotNull final String spaceId, @Nullable final String disabledReason, final boolean canCreateDocument) {
        super(Localization.getString("dialog.import.importDocument"), null, //$NON-NLS-1$
                Localization.getString("form.documentsAndWiki.tooltip.importToolTip"), null, null); //$NON-NLS-1$
        this.spaceId = spaceId;
        this.disabledReason = disabledReason;
        this.canCreateDocument = canCreateDocument;
        setItems(createImportItems());
    }

    private List<IContextMenuItem> createImportItems() {
        List<IContextMenuItem> importItems = new ArrayList<IContextMenuItem>();
        ContextMenuItem importDocumentItem = createImportDocumentMenuItem();
        importDocumentItem.setDisabled(!canCreateDocument);
        importItems.add(importDocumentItem);
        // The factory is declared to return IContextMenuItem but always constructs a
        // ContextMenuItem, so this cast holds.
        ContextMenuItem importReqIFItem = (ContextMenuItem) createImportReqIFMenuItem();
        importReqIFItem.setDisabled(disabledReason != null);
        // The tooltip is only replaced when there is a reason; otherwise the item keeps the null
        // tooltip it was created with.
        if (disabledReason != null) {
            importReqIFItem.toolTip = disabledReason;
        }
        importItems.add(importReqIFItem);
        return importItems;
    }

    private IContextMenuItem createImportReqIFMenuItem() {
        return new ContextMenuItem(Localization.getString("dialog.import.importReqIFDocument"), //$NON-NLS-1$
                "/cydevia/ria/images/control/import_requif.png", //$NON-NLS-1$
                null,
                new IJSEventHandler() {

                    @Override
                    public void handleEvent(final Event event, final Node target) {
                        Workbench.importReqIfDocument(spaceId);
                    }
                });
    }

    @NotNull
    private ContextMenuItem createImportDocumentMenuItem() {
        return new ContextMenuItem(Localization.getString("dialog.import.importWordDocument"), //$NON-NLS-1$
                "/cydevia/ria/images/actions/import_module.png", //$NON-NLS-1$
                null,
                new IJSEventHandler() {

                    @Override
                    public void handleEvent(final Event event, final Node target) {
                        Workbench.importModules(spaceId);
                    }
                });
    }
}
