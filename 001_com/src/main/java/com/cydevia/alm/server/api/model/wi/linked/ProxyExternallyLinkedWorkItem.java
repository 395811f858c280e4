/*
 * Wraps an externally linked work item structure as a read-only API object. render returns a new
 * renderer that writes the role, a colon, and a decorated label for the external work item, which
 * can carry a link to its URI and a server icon, with the item id in italics. getCompareKey builds
 * a two-element list of role id and URI. List equality therefore makes two proxies with the same
 * role and target produce equal keys. The structure, container object and transaction are fixed at
 * construction, and this class only reads them.
 */
package com.cydevia.alm.server.api.model.wi.linked;

import com.cydevia.alm.server.api.model.eo.EmptyEnumOptionRenderer;
import com.cydevia.alm.server.api.model.eo.ProxyEnumOptionField;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.model.wi.linked.internal.InternalExternallyLinkedWorkItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.tracker.model.IExternalWorkItemURI;
import com.cydevia.alm.tracker.model.IExternallyLinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.platform.persistence.model.IPObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyExternallyLinkedWorkItem implements InternalExternallyLinkedWorkItem {
    
    @NotNull
    private final IExternallyLinkedWorkItemStruct structure;
    
    /**
     * Needed only to build the role field, which takes the container object along with the
     * structure.
     */
    @NotNull
    private final IPObject containerObject;
    
    @NotNull
    private final InternalReadOnlyTransaction transaction;

    public ProxyExternallyLinkedWorkItem(@NotNull IExternallyLinkedWorkItemStruct structure, @NotNull IPObject containerObject, @NotNull InternalReadOnlyTransaction transaction) {
        this.structure = structure;
        this.containerObject = containerObject;
        this.transaction = transaction;
    }

    @Override
    @NotNull
    public Renderer render() {
        // Each call builds a fresh renderer. withLinks, withIcon and inNewWindow are not declared
        // in this class, so they resolve to the renderer's own configuration as set by the caller
        // before htmlTo.
        return new EmptyRenderer(transaction.context()) {
            
            @Override
            public void htmlTo(@NotNull HtmlContentBuilder builder) {
                // The role field is rebuilt on every render and reads the "role" value from the
                // structure.
                ProxyEnumOptionField role = new ProxyEnumOptionField("role", structure, containerObject, transaction);
                EmptyEnumOptionRenderer roleRender = (EmptyEnumOptionRenderer)role.render();
                // Here "this" is the anonymous renderer, so its link and icon settings pass to the
                // role renderer.
                roleRender.copyConfigurationFrom(this);
                roleRender.htmlTo(builder);
                builder.text(": ");
    
                IExternalWorkItemURI linkedWorkItemURI = structure.getLinkedWorkItemURI();
                
                HtmlDecoratedLabelBuilder labelBuilder = builder.decoratedLabel();
                if (withLinks) {
                    // The URI's ASCII form is passed as an already encoded absolute URL.
                    // inNewWindow decides whether the link opens a new window.
                    labelBuilder.link(HtmlLinkFactory.fromEncodedAbsoluteUrl(linkedWorkItemURI.getURI().toASCIIString()), inNewWindow);
                }
                if (withIcon) {
                    // The icon's tooltip is the external server name taken from the same URI
                    // object.
                    labelBuilder.icon(HtmlLinkFactory.fromEncodedRelativeUrl("/cydevia/ria/images/logo_small_static2.gif"), linkedWorkItemURI.getServer());
                }
                
                String workItemId = linkedWorkItemURI.getWorkItemId();
                // The work item id is written both as the span text and as its title attribute, so
                // hovering shows the same id.
                HtmlTagBuilder span = labelBuilder.append().tag().span();
                span
                    .attributes()
                        .style("font-style: italic")
                        .title(workItemId);
                span.append().text(workItemId);
            }
            
        };
    }

    @Nullable
    private URI getUri() {
        // Tolerates a missing URI object and yields null instead.
        IExternalWorkItemURI uriObject = structure.getLinkedWorkItemURI();
        return uriObject != null ? uriObject.getURI() : null;
    }

    @Nullable
    private String getRoleId() {
        // Yields null when the structure has no link role.
        ILinkRoleOpt role = structure.getLinkRole();
        return role != null ? role.getId() : null;
    }

    @Override
    @NotNull
    public Object getCompareKey() {
        // ArrayList accepts null elements, so a missing role or URI still gives a two-element key.
        // For example, role id "relates" with URI u gives [relates, u], which equals any other key
        // built from the same pair.
        List<Object> result = new ArrayList<>(2);
        result.add(getRoleId());
        result.add(getUri());
        return result;
    }

}
