/*
 * Prepares the revision history of one object on the server for a lazily loaded history table,
 * then builds and renders that table on the client. initialize reads the object's history outside
 * the current baseline and stores the URI of each historical version, newest first. It picks the
 * revision to highlight from the baseline and initializes a first lazy request for the interval
 * from 0 to 1. receivedBack runs afterwards on the client: it creates the table with a
 * HistoryLoader given this model, wires it into the panel and container, and returns the rendered
 * HTML.
 */
package com.cydevia.portal.js.viewers.forms;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.RunnableWithResult;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.ui.client.widgets.tables.LazyLoadedTable;
import com.cydevia.alm.ui.client.widgets.tables.LazyLoadedTableData;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.subterra.base.SubterraURI;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HistoryModel implements CanBeInitializedOnServer {
    
    /**
     * Server-only service lookups, resolved once when the class loads; the GwtIncompatible mark
     * keeps them out of client code.
     */
    @GwtIncompatible
    private static final IDataService dataService = (IDataService)PlatformContext.getPlatform().lookupService(IDataService.class);
    
    @GwtIncompatible
    private static final IRepositoryService repositoryService = (IRepositoryService)PlatformContext.getPlatform().lookupService(IRepositoryService.class);

    
    /**
     * URI of the object whose history is shown; set by the public constructor and parsed in
     * initializeOutsideBaseline.
     */
    String uri;
    
    /**
     * Filled in history iteration order and then reversed, so index 0 holds the last version the
     * iteration returned.
     */
    @NotNull
    StrictList<String> historyUris = new StrictListImpl();
    
    /**
     * Stays null when no baseline revision is active or no history revision compares at or below
     * it.
     */
    @Nullable
    String revisionToHighlight;
    
    HistoryLazyRequest firstLazyRequest;
    
    /**
     * Created only in receivedBack and not serialized with the model, so render draws nothing
     * before that call.
     */
    private transient LazyLoadedTable table;
    
    public HistoryModel(@NotNull String uri) {
        this.uri = uri;
    }
    
    private HistoryModel(){
    }
    
    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        // Read before leaving the baseline, so it holds the baseline the transaction was opened
        // in; null means no baseline is active.
        final String baselineRevision = dataService.getCurrentBaselineRevision();
        transaction.utils().executeOutsideBaseline(new RunnableWithResult<Void>() {
            @Override
            public @Nullable Void run() {
                initializeOutsideBaseline(transaction, baselineRevision);
                return null;
            }
            
        });
    }
    
    @GwtIncompatible
    private void initializeOutsideBaseline(@NotNull InternalReadOnlyTransaction transaction, @Nullable String baselineRevision) {
        IPObjectList history = dataService.getObjectHistory(dataService.getInstance(SubterraURI.fromString(uri)));
        IRepositoryInfo repositoryInfo= repositoryService.getRepository("default");
        // Each revision at or below the baseline overwrites the previous one, so the last match in
        // iteration order wins: revisions 1, 3 and 5 iterated in that order with baseline 4 leave
        // 3 highlighted.
        for (Object h : history) {
            IPObject objectWithHistory = (IPObject)h;
            historyUris.add(objectWithHistory.getUri().toString());
            String rev = objectWithHistory.getRevision();
            if (baselineRevision != null && repositoryInfo.compareRevisions(rev, baselineRevision)<=0)
                revisionToHighlight = rev;
        }
        Collections.reverse(historyUris.asList());
        // Built only after historyUris is complete and reversed, since the request is given this
        // model, and initialized in the same transaction.
        firstLazyRequest = new HistoryLazyRequest(this, new LazyLoadedTableData.Interval(0, 1));
        firstLazyRequest.initialize(transaction);
    }
    
    public @NotNull String receivedBack(@NotNull IHTMLJsContainerWidget parentContainer, @NotNull HistoryInfoPanel panel) {
        //create lazy table
        table = new LazyLoadedTable(60, new HistoryLoader(this), false);
        panel.initialize(table);
        parentContainer.registerChild(table);
        
        IHTMLJsBuilder builder = (IHTMLJsBuilder)ClientUiContext.getInstance().createHtmlBuilderFor().gwt();
        render(builder);
        return builder.toString();
    }
    
    public void render(@NotNull IHTMLJsBuilder builder) {
        if (table != null)
            table.render(builder);
    }
}
