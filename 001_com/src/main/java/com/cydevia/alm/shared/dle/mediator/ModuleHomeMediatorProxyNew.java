/*
 * Declares a deprecated mediator contract that joins the module-home proxy and wrapper roles and
 * is serializable for GWT RPC and Java serialization; the type parameter T lets update accept
 * another instance of the same implementation.
 */
package com.cydevia.alm.shared.dle.mediator;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.portal.js.editors.richtext.modulehome.ModuleHomeMediatorProxy;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;

import java.io.Serializable;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Deprecated
public interface ModuleHomeMediatorProxyNew<T extends ModuleHomeMediatorProxyNew> extends ModuleHomeMediatorProxy, ModuleHomeMediatorWrapper, IsSerializable, Serializable {
    /**
     * Needs both a read-only transaction and the document the mediator works on.
     */
    void initialize(@NotNull InternalReadOnlyTransaction transaction, @NotNull InternalDocument document);

    /**
     * Takes state from a source instance of the same implementing type T.
     */
    void update(@NotNull T src);

    @Nullable
    IHTMLJsContainerWidget getParentWidget();

    @NotNull
    Map<WorkItemReference, Element> getSelectedWorkItemsImpl(@NotNull DleEventContext eventContext);

    void rememberSelectedWorkItem(@NotNull DleEventContext event);
}
