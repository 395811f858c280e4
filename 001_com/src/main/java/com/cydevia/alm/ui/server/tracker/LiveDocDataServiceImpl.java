/*
 * Serves LiveDoc requests arriving over RPC by handing each one to the matching static method of
 * LiveDocDataProvider and returning its result unchanged. Every method except doSuspect wraps its
 * call in an anonymous TransactionalExecuter subclass and calls execute(), so the provider's work
 * runs inside executeImpl under that executer's transaction handling. doSuspect has no result, so
 * it passes a Runnable to TransactionalExecuter.executeInTransaction instead. The request
 * parameters are captured as final locals by the anonymous classes. No state is kept between
 * calls.
 */
package com.cydevia.alm.ui.server.tracker;

import com.cydevia.alm.tracker.web.internal.server.LiveDocDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.JSLiveDoc;
import com.cydevia.alm.tracker.web.internal.shared.JSLiveDocFolderData;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.client.tracker.LiveDocDataService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.portal.shared.navigation.PortalSiteContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Data service for LiveDocs
 */
public class LiveDocDataServiceImpl extends RPCServlet implements LiveDocDataService {

    /**
     * The serial warning is suppressed because the anonymous TransactionalExecuter subclass below
     * is serializable and declares no serialVersionUID.
     */
    @SuppressWarnings("serial")
    @Override
    public ArrayList<JSLiveDoc> loadLiveDocsByContext(final PortalSiteContext context) {

        return (new TransactionalExecuter<ArrayList<JSLiveDoc>>() {

            @Override
            public ArrayList<JSLiveDoc> executeImpl() {

                // The cast requires the provider to return an actual ArrayList at runtime. Any
                // other List implementation fails here with a ClassCastException.
                return (ArrayList<JSLiveDoc>) LiveDocDataProvider.findLiveDocsByContext(context);
            }
        }).execute();
    }

    @SuppressWarnings("serial")
    @Override
    public JSLiveDoc loadLiveDocByContext(final PortalSiteContext context) {

        return (new TransactionalExecuter<JSLiveDoc>() {

            @Override
            public JSLiveDoc executeImpl() {

                // Unlike loadLiveDocsByContext, this returns a single document for the context
                // rather than a list.
                return LiveDocDataProvider.findLiveDocByContext(context);
            }
        }).execute();
    }

    @SuppressWarnings("serial")
    @Override
    public LinkedHashMap<String, JSWorkItem> getHistoryCompare(final PortalSiteContext context, final String revision1,
            final String revision2) {

        // Both revision strings are passed through untouched, and the provider's result map is
        // returned as is.
        return (new TransactionalExecuter<LinkedHashMap<String, JSWorkItem>>() {

            @Override
            public LinkedHashMap<String, JSWorkItem> executeImpl() {

                return LiveDocDataProvider.getHistoryCompareHTML(context, revision1, revision2);
            }
        }).execute();
    }

    @SuppressWarnings("serial")
    @Override
    public ArrayList<JSRevision> getHistoryData(final PortalSiteContext context) {

        return (new TransactionalExecuter<ArrayList<JSRevision>>() {

            @Override
            public ArrayList<JSRevision> executeImpl() {

                // This cast has the same runtime ArrayList requirement as in
                // loadLiveDocsByContext.
                return (ArrayList<JSRevision>) LiveDocDataProvider.getHistoryData(context);
            }
        }).execute();

    }

    @SuppressWarnings("serial")
    @Override
    public ArrayList<String> assignIdsInLiveDocByContext(final PortalSiteContext context) {

        return (new TransactionalExecuter<ArrayList<String>>() {

            @Override
            public ArrayList<String> executeImpl() {

                // The returned strings come straight from the provider; this layer neither checks
                // nor reorders them.
                return (ArrayList<String>) LiveDocDataProvider.assignIdsInLiveDocByContext(context);
            }
        }).execute();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doSuspect(final ArrayList<String> uris) {

        // A Runnable is used because doSuspect produces no value to return to the caller.
        TransactionalExecuter.executeInTransaction(new Runnable() {

            @Override
            public void run() {

                LiveDocDataProvider.doSuspect(uris);
            }
        });

    }

    @SuppressWarnings("serial")
    @Override
    public JSLiveDocFolderData getLiveDocFolderInfo(final PortalSiteContext context) {
        // The folder data for the context is produced entirely by the provider inside the
        // transaction.
        return (new TransactionalExecuter<JSLiveDocFolderData>() {

            @Override
            public JSLiveDocFolderData executeImpl() {

                return LiveDocDataProvider.getLiveDocFolderInfo(context);
            }
        }).execute();
    }

    @SuppressWarnings("serial")
    @Override
    public Boolean exitsDocument(final PortalSiteContext context, final String name, final String templateLocation) {
        return (new TransactionalExecuter<Boolean>() {

            @Override
            public Boolean executeImpl() {
                // The provider takes the context last, so the arguments are reordered relative to
                // this method's own signature.
                return LiveDocDataProvider.existDocument(name, templateLocation, context);
            }
        }).execute();
    }

    @SuppressWarnings("serial")
    @Override
    public String createNewDocumentByFile(final PortalSiteContext context, final String name, final String serverPath) {
        return (new TransactionalExecuter<String>() {

            @Override
            public String executeImpl() {
                // The context again moves to the last argument. The returned string comes straight
                // from the provider.
                return LiveDocDataProvider.createNewDocumentByFile(name, serverPath, context);
            }
        }).execute();
    }

    @SuppressWarnings("serial")
    @Override
    public String createNewDocumentByTemplate(final PortalSiteContext context, final String name, final String templateLocation) {
        return (new TransactionalExecuter<String>() {

            @Override
            public String executeImpl() {
                // This uses the same argument reordering as createNewDocumentByFile, with a
                // template location in place of a server path.
                return LiveDocDataProvider.createNewDocumentByTemplate(name, templateLocation, context);
            }
        }).execute();
    }

    @SuppressWarnings("serial")
    @Override
    public ArrayList<String> loadNewDocumentData(final PortalSiteContext context) {
        return (new TransactionalExecuter<ArrayList<String>>() {

            @Override
            public ArrayList<String> executeImpl() {
                // The cast requires an ArrayList at runtime, just like the other list-returning
                // methods.
                return (ArrayList<String>) LiveDocDataProvider.loadNewDocumentData(context);
            }
        }).execute();
    }

}
