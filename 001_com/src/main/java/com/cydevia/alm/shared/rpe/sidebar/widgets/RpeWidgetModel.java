/*
 * Describes one widget offered in the editor sidebar: icon, label, details and description HTML,
 * tags, inline flag and parameter definitions. The public constructor reads all of these from a
 * widget and its context, then trims tags, checks parameter ids and, outside GWT client code,
 * gives each parameter definition a rendering context. The class is serializable, and its
 * transient UI context, panel and scope are not carried across, so getUiProxy supplies a context
 * again and builds the sidebar tile lazily. The model also creates parameter editors over its
 * definitions and answers tag filters.
 */
package com.cydevia.alm.shared.rpe.sidebar.widgets;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.server.api.model.rp.widget.impl.RichPageRenderingContextImpl;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterFactoryImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.util.GwtIncompatibleHelper;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedFocusPanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.simple.SharedImage;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeWidgetModel implements IsSerializable, Serializable {
    private boolean inline;
    private String icon;
    private String label;
    private String detailsHtml;
    private String descriptionHtml;
    /**
     * Package-private; holds trimmed, non-empty tags only.
     */
    StrictHashSet<String> tags;
    /**
     * Immutable view of the widget's parameter definitions, shared with every editor this model
     * creates.
     */
    private ReadOnlyStrictMap<String, RichPageParameterInternal> parametersDefinition;
    /**
     * Transient; set in the constructor and replaced on each getUiProxy call.
     */
    private transient UiContext context;
    /**
     * Transient tile panel, built on the first getUiProxy call and then reused.
     */
    private transient SharedFocusPanel panel;
    private transient Scope displayedScope;

    public RpeWidgetModel(@NotNull RichPageWidget widget, @NotNull RichPageWidgetContext widgetContext, @NotNull ModelObjectReference containerReference, @Nullable Scope displayedScope) {
        // The widget context's shared context is cast to UiContext; it is later used for the
        // label, tags and parameter factory.
        this.context = (UiContext) widgetContext.sharedContext();
        this.icon = widget.getIcon(widgetContext);
        this.label = widget.getLabel(context);
        this.inline = widget.isInline();
        // The double cast through the raw ReadOnlyStrictMap converts the element type; toImmutable
        // is applied to the parameter definitions returned by the widget.
        this.parametersDefinition = (ReadOnlyStrictMap<String, RichPageParameterInternal>) (ReadOnlyStrictMap) widget.getParametersDefinition(new ParameterFactoryImpl(context, containerReference.scope())).toImmutable();
        this.detailsHtml = widget.getDetailsHtml(widgetContext);
        this.descriptionHtml = widget.getDescriptionHtml(widgetContext);
        
        // The set must exist before processTags adds to it.
        this.tags = new StrictHashSet<String>();
        this.displayedScope = displayedScope;
        
        processTags(widget);
        checkParameters();
        // The rendering context step runs last because it iterates parametersDefinition after
        // checkParameters has accepted its ids.
        setRenderingContextToParameters(widgetContext, containerReference);
    }

    private void processTags(RichPageWidget widget) {
        for (String tag: widget.getTags(context)) {
            // Tags are trimmed and blanks dropped; for example, " a ", "" and "b" give {a, b}.
            tag = tag.trim();
            if (!tag.isEmpty()) {
                this.tags.add(tag);
            }
        }
    }

    private void checkParameters() {
        for (String id: parametersDefinition.keySet()) {
            // An id with leading or trailing spaces fails, for example " x"; an id with a dot
            // fails too, for example "a.b". Either stops construction with IllegalStateException.
            if (!id.trim().equals(id)) {
                throw new IllegalStateException("Parameter id should not start or end with spaces: [" + id + "]");
            }
            if (id.contains(".")) {
                throw new IllegalStateException("Parameter id should not contain the dot: [" + id + "]");
            }
        }
    }
    
    private void setRenderingContextToParameters(@NotNull final RichPageWidgetContext widgetContext, @NotNull final ModelObjectReference containerReference) {
        // The body is marked @GwtIncompatible, so GWT leaves it out of client compilation; it
        // needs the server transaction taken from the widget context.
        new GwtIncompatibleHelper() {
            @Override
            @GwtIncompatible
            public void run() {
                InternalReadOnlyTransaction transaction = (InternalReadOnlyTransaction)widgetContext.transaction();
                
                RichPageRenderingContextImpl renderingContext = new RichPageRenderingContextImpl(transaction, displayedScope);
                // The rendering context's object is the container resolved through the read-only
                // transaction.
                renderingContext.setObject(containerReference.get(transaction));
                
                for (RichPageParameterInternal parameter: parametersDefinition.values()) {
                    // Every parameter definition gets the same rendering context instance.
                    parameter.setRenderingContext(renderingContext);
                }
            }
        }.run();
    }

    @SuppressWarnings("unused") // used for GWT serialization only
    private RpeWidgetModel() {
    }

    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context, @NotNull SharedWidget<?> container, @NotNull SharedEventHandler clickHandler) {
        // The context is replaced on every call, even when the panel already exists.
        this.context = context;
        // The panel is built once; later calls return the cached panel with its original click
        // handler and tooltip container.
        if (panel == null) {
            panel = context.create().composite().focusPanel()
                       .setStylePrimaryName("cydevia-rpe-sidebar-widget-focusPanel")
                       .addClickHandler(clickHandler);
            createWidgetIcon(inline);
            panel.htmlTooltip().setTooltip(detailsHtml).setContainer(container);
        }
        return panel;
    }

    private void createWidgetIcon(boolean inlineWidget) {
        SharedPanel verticalPanel = context.create().composite().verticalPanel()
                .setStylePrimaryName("cydevia-rpe-sidebar-widget")
                .disableDragAndDrop();
        SharedPanel iconPanel = context.create().composite().verticalPanel()
                .setStylePrimaryName("cydevia-rpe-sidebar-widget-iconPanel")
                .addStyleName(inlineWidget ? "blue" : "gray");
        SharedImage image = context.create().simple().image(icon)
                .setStylePrimaryName("cydevia-rpe-sidebar-widget-iconPanel-icon");
        SharedSimplePanel hintPanel = context.create().composite().simplePanel()
                .setStylePrimaryName("cydevia-rpe-sidebar-widget-iconPanel-hint");
        SharedLabel hint = context.create().simple().label(context.localization().getString("richpages.widget.hint.add"))
                .setStylePrimaryName("cydevia-rpe-sidebar-widget-iconPanel-hint-text");
        
        hintPanel.setContent(hint);
        iconPanel.add(image);
        iconPanel.add(hintPanel);
        verticalPanel.add(iconPanel);
        verticalPanel.add(context.create().simple().label(label)
                .setStylePrimaryName("cydevia-rpe-sidebar-widget-label"));
        // The built layout replaces whatever content the panel held.
        this.panel.setContent(verticalPanel);
    }

    @NotNull
    public RpeWidgetParametersEditor createParametersEditorFor(@NotNull RpeWidgetElementDelegate delegate, @NotNull RpeModel model) {
        // The editor receives this model's shared parameter definitions, not a copy made here.
        return new RpeWidgetParametersEditor(delegate,  parametersDefinition, model);
    }

    @NotNull
    public ReadOnlyStrictMap<String, RichPageParameterInternal> getParametersDefinition() {
        return parametersDefinition;
    }

    public boolean isInline() {
        return inline;
    }

    public boolean hasTag(@NotNull String tag) {
        // An empty tag matches only untagged widgets: tags {} with "" gives true, tags {a} with ""
        // gives false, and tags {a} with "a" gives true.
        return tag.isEmpty() ? tags.isEmpty() : tags.contains(tag);
    }

    @NotNull
    public String getLabel() {
        return label;
    }

    @NotNull
    public String getExtendedDetails() {
        // The extended details are the description HTML, while getDetails returns the details HTML
        // shown as the tile tooltip.
        return descriptionHtml;
    }

    @NotNull
    public String getDetails() {
        return detailsHtml;
    }

    @NotNull
    public String getIcon() {
        return icon;
    }

}
