/*
 * Serves as the entry point for rich pages in a transaction: it finds, tests and creates pages
 * through the tracker service's rich page manager and wraps the results as ProxyRichPage objects.
 * Lookups are given as selectors whose reference method takes project, revision, space path and
 * name from a RichPageReference. It also hands out the widget registry and widget renderers, and
 * reads or saves export configuration on the tracker object behind any model reference. Methods
 * other than the selectors and can() first check that the transaction is still open.
 */
package com.cydevia.alm.server.api.model.rp;

import com.cydevia.alm.server.api.model.ExportConfigurationProvider;
import com.cydevia.alm.server.api.model.ProxyModelObjectsBase;
import com.cydevia.alm.server.api.model.rp.widget.impl.RichPageWidgetRendererImpl;
import com.cydevia.alm.server.rp.RichPageWidgetContribution;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.internal.ExportConfiguration;
import com.cydevia.alm.shared.api.model.rp.RichPage;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.api.model.rp.RichPageSelector;
import com.cydevia.alm.shared.api.model.rp.RichPagesPermissions;
import com.cydevia.alm.shared.api.model.rp.UpdatableRichPage;
import com.cydevia.alm.shared.api.model.rp.internal.InternalRichPage;
import com.cydevia.alm.shared.api.model.rp.internal.InternalRichPages;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRegistry;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderer;
import com.cydevia.alm.shared.api.model.rp.widget.internal.RichPageWidgetRegistryImpl;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.rpe.layouts.InitialContentBuilder;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

public class ProxyRichPages
    extends ProxyModelObjectsBase<RichPage, RichPageReference>
    implements InternalRichPages
{

    /**
     * Both platform services are looked up each time an instance is built and kept for its whole
     * life.
     */
    @NotNull
    private final ITrackerService trackerService =
            (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);

    @NotNull
    private final RichPageWidgetContribution widgetContribution =
            (RichPageWidgetContribution) PlatformContext.getPlatform().lookupService(RichPageWidgetContribution.class);

    @NotNull
    private final InternalReadOnlyTransaction transaction;

    public ProxyRichPages(@NotNull InternalReadOnlyTransaction transaction)
    {
        this.transaction = transaction;
    }

    @Override
    @NotNull
    public PrototypeEnum prototype()
    {
        return PrototypeEnum.RichPage;
    }

    @Override
    @NotNull
    public String getOldApiPrototype()
    {
        // The type name used for this prototype by the older tracker API.
        return "RichPage";
    }

    @Override
    @NotNull
    public RichPageSelector<InternalRichPage> getBy()
    {
        return new RichPageSelectorImpl<InternalRichPage>()
        {
            @Override
            @NotNull
            public InternalRichPage reference(@NotNull RichPageReference selectedPage)
            {
                // The revision is taken from the requested revision in the reference, so a
                // reference to an old revision loads that revision.
                SpaceReference space = selectedPage.spaceReference();
                // not getIfCan!
                IRichPage richPage =
                        trackerService.getRichPageManager().getRichPage()
                                .project(space.projectId())
                                .revision(selectedPage.requestedRevision())
                                .spaceAndName(space.spacePath(), selectedPage.name());
                return new ProxyRichPage(richPage, transaction);
            }
        };
    }

    @Override
    @NotNull
    public RichPageSelector<Boolean> exists()
    {
        return new RichPageSelectorImpl<Boolean>()
        {
            @Override
            @NotNull
            public Boolean reference(@NotNull RichPageReference selectedPage)
            {
                SpaceReference space = selectedPage.spaceReference();
                // Runs the same manager query chain as getBy but returns only whether the page
                // exists.
                return trackerService.getRichPageManager().exists()
                        .project(space.projectId())
                        .revision(selectedPage.requestedRevision())
                        .spaceAndName(space.spacePath(), selectedPage.name());
            }
        };
    }

    @Override
    @NotNull
    public RichPageSelector<UpdatableRichPage> create(@NotNull WriteTransaction writeTransaction)
    {
        return new RichPageSelectorImpl<UpdatableRichPage>()
        {
            @Override
            @NotNull
            public UpdatableRichPage reference(@NotNull RichPageReference selectedPage)
            {
                SpaceReference space = selectedPage.spaceReference();
                // The page is created through the manager but not saved here; the caller must save
                // it within the write transaction.
                IRichPage richPage =
                        trackerService.getRichPageManager().createRichPage()
                                .project(space.projectId())
                                .revision(selectedPage.requestedRevision())
                                .spaceAndName(space.spacePath(), selectedPage.name());
                ProxyRichPage page = new ProxyRichPage(richPage, transaction);
                // New pages start with the initial empty layout from InitialContentBuilder rather
                // than with no content.
                page.fields().homePageContent().setPersistedHtml(InitialContentBuilder.getEmptyContent());
                return page;
            }

        };
    }

    @Override
    @NotNull
    public RichPageWidgetRegistry widgetRegistry()
    {
        transaction.checkNotFinished();
        // A new registry is built on each call from the widgets the contribution service currently
        // reports.
        return new RichPageWidgetRegistryImpl(transaction, widgetContribution.getRegisteredWidgets());
    }

    @Override
    @NotNull
    public RichPageWidgetRenderer renderWidget(@NotNull String widgetId, @NotNull RichPageWidget widget)
    {
        transaction.checkNotFinished();
        return new RichPageWidgetRendererImpl(widgetId, widget, transaction);
    }

    @Override
    @NotNull
    public ExportConfiguration getExportConfiguration(@NotNull ModelObjectReference reference)
    {
        transaction.checkNotFinished();
        // Any model object reference is accepted; it is resolved in this transaction and its
        // tracker object is used for the export settings.
        IPObject pObject = reference.get(transaction).getOldApi();
        return new ExportConfigurationProvider(pObject).getExportConfiguration();
    }

    @Override
    public boolean saveExportConfiguration(@NotNull ExportConfiguration configuration, @NotNull ModelObjectReference reference)
    {
        transaction.checkNotFinished();
        IPObject pObject = reference.get(transaction).getOldApi();
        return new ExportConfigurationProvider(pObject).saveExportConfiguration(configuration);
    }

    @Override
    @NotNull
    public RichPagesPermissions can()
    {
        // A new permissions object is returned on each call, without a check that the transaction
        // is open.
        return new RichPagesPermissionsImpl();
    }
}
