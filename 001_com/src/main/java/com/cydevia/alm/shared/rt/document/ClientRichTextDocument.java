/*
 * Holds a part id generator switched to client mode and builds editor event contexts from it. Each
 * call to createDocumentEventContext configures a fresh DlePartFactory from the model's layout
 * resolver, outline-number setting and permissions. It wraps that factory in a DleParts over the
 * event's body element and hands both, with the model and the two selection flags, to a new
 * DleEventContextImpl.
 */
package com.cydevia.alm.shared.rt.document;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleEventContextImpl;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.document.DlePartIdGenerator;
import com.cydevia.alm.shared.dle.parts.impl.DlePartFactory;
import com.cydevia.alm.shared.dle.parts.impl.DleParts;
import com.cydevia.alm.shared.widget.input.HtmlEventContext;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public final class ClientRichTextDocument implements IsSerializable, Serializable {

    private DlePartIdGenerator idGenerator;

    /**
     * Leaves idGenerator null and exists only for GWT serialization, which needs a no-argument
     * constructor.
     */
    @SuppressWarnings("unused")
    private ClientRichTextDocument() {
        super();

    }

    public ClientRichTextDocument(@NotNull DlePartIdGenerator idGenerator) {
        super();
        // Keeps the generator returned by switchToClientMode, not the argument itself.
        this.idGenerator = idGenerator.switchToClientMode();
    }

    @NotNull
    public DleEventContext createDocumentEventContext(@NotNull HtmlEventContext eventContext, @NotNull DleModel model, boolean withoutSelection, boolean withoutSelectionFix) {
        DlePartFactory factory = new DlePartFactory(
            idGenerator,
            model.getLayoutsModel().getLayoutResolver(),
            model.getSidebarModel().getDocumentPropertiesSidebar().isOutlineNumberEnabled(),
            model.getPermissions()
        );

        // Read separately so that DleParts knows whether parts may be edited.
        boolean isPageEditable = model.getPermissions().isPageEditable();

        return new DleEventContextImpl(eventContext, new DleParts(factory, eventContext.getBody(), isPageEditable), model, withoutSelection, withoutSelectionFix);
    }

}
