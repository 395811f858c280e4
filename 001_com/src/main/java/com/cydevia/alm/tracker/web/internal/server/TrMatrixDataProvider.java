/*
 * Serves the data behind a traceability matrix. Two queries pick the row objects and the column
 * objects, each either work items or revisions. loadMatrixData loads both sides, checks the cell
 * count, resolves them and turns them into client-side objects carrying the link fields the matrix
 * needs, working through loadOneSideData, transformInstances and transform. loadModifiedObjects
 * reuses transform to refresh edited objects, and save writes them back. The static dataService is
 * looked up once and shared by every method, and getPrintData reuses the same load with no size
 * limit and renders the result as HTML.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.tracker.internal.FeatureSelectionUtils;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.server.transformer.IJSMatrixObjectTransformer;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.matrix.IJSTrMatrixModelObject;
import com.cydevia.alm.tracker.web.internal.shared.matrix.TrMatrixData;
import com.cydevia.alm.tracker.web.internal.shared.matrix.TrMatrixQuery;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider;
import com.cydevia.portal.server.HTMLBuilder;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.PObjectTableDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.server.renderers.TrMatrixRenderer;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.rpc.IJSRPCCallback;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrMatrixDataProvider {

    /**
     * Looked up when the class is first loaded, so the platform must already be running by then.
     */
    private static IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
    /**
     * Field id added for variant work items; it is read once at class load from a system property
     * and defaults to variationType.
     */
    private static final String VARIATION_TYPE = System.getProperty("com.cydevia.variants.variationTypeField", "variationType");

    public static TrMatrixData loadMatrixData(@NotNull TrMatrixQuery rowQuery, @NotNull TrMatrixQuery columnQuery, boolean forceReturn, @Nullable String uiRole, boolean isForVariants,
            @Nullable IScope scope) {
        TrMatrixData result = new TrMatrixData();
        ArrayList<String> rowUris = new ArrayList<String>();
        ArrayList<String> columnUris = new ArrayList<String>();
        ArrayList<IJSTrMatrixModelObject> data = new ArrayList<IJSTrMatrixModelObject>();
        // Scope filtering is merged into the query text only for work item sides; a revision side
        // keeps its query as given.
        if (!rowQuery.revisions) {
            rowQuery.query = PObjectTableDataProvider.handleScopeToQuery(rowQuery.scope, rowQuery.query);
        }
        if (!columnQuery.revisions) {
            columnQuery.query = PObjectTableDataProvider.handleScopeToQuery(columnQuery.scope, columnQuery.query);
        }

        // Only the row side can get variant ordering; the column side always loads with
        // isForVariants false.
        IPObjectList rowJsInstances = loadOneSideData(rowQuery, isForVariants);
        IPObjectList colJsInstances = loadOneSideData(columnQuery, false);

        // The cell count decides whether to stop early. For example, 100 rows by 40 columns gives
        // 4000, which is over 3000, so without forceReturn the call returns with tooManyElements
        // set; 200 by 200 gives 40000 and sets impossibleToDisplayElements instead.
        int size = colJsInstances.size() * rowJsInstances.size();
        TrMatrixData res = new TrMatrixData();
        res.colsCount = colJsInstances.size();
        res.rowsCount = rowJsInstances.size();
        // Repository names are keyed by the registry's unique id in registry order, and are filled
        // in before the size checks, so the early replies also carry them.
        res.repositories = new LinkedHashMap<>();
        List<IExternalRepositoryProvider.IExternalRepository> repositories = dataService.getExternalRepositoryProviderRegistry().getRepositories(PObjectDataProvider.scopeToContextId(scope));
        for (IExternalRepositoryProvider.IExternalRepository iExternalRepository : repositories) {
            String uniqueId = dataService.getExternalRepositoryProviderRegistry().getRepositoryUniqueId(iExternalRepository);
            res.repositories.put(uniqueId, iExternalRepository.getConfiguration().getName());
        }
        // The larger limit is tested first, so a matrix over both limits reports only
        // impossibleToDisplayElements.
        if (size > 25000 && !forceReturn) {
            res.impossibleToDisplayElements = true;
            return res;
        }
        if (size > 3000 && !forceReturn) {
            res.tooManyElements = true;
            return res;
        }

        // Objects are resolved only once the matrix is within the limits or the load is forced.
        rowJsInstances.resolveAll();
        colJsInstances.resolveAll();

        // Rows are processed first while columnUris is still empty, so every row is transformed;
        // the column pass then skips any object whose URI already appeared as a row, and an object
        // on both sides is sent once. Each side's toRevisions flag comes from the opposite query,
        // which decides whether linkedRevisions or linkedWorkItems is fetched.
        data.addAll(transformInstances(rowUris, columnUris, columnQuery.revisions, rowJsInstances, uiRole, isForVariants));
        data.addAll(transformInstances(columnUris, rowUris, rowQuery.revisions, colJsInstances, uiRole, isForVariants));
        // Baseline suffixes are stripped only now, after the duplicate checks have compared the
        // full URIs.
        result.columnUris = removeBaseLine(columnUris);
        result.data = data;
        result.rowUris = removeBaseLine(rowUris);
        return result;
    }

    /**
     * Keeps list order and length and cuts each URI at its first percent sign; for example, x/y%3
     * becomes x/y, and a URI without one is copied unchanged.
     */
    private static ArrayList<String> removeBaseLine(ArrayList<String> uris) {
        ArrayList<String> newUris = new ArrayList<String>();
        for (String uri : uris) {
            int baseLineIndex = uri.indexOf("%"); //Subterra like baseline uri: subterra:data-cydevia:Einstein!demo/workitem/1547%54
            if (baseLineIndex > -1) {
                newUris.add(uri.substring(0, baseLineIndex)); //we want to get subterra:data-cydevia:Einstein!demo/workitem/1547
            } else {
                newUris.add(uri);
            }
        }
        return newUris;
    }

    @NotNull
    private static IPObjectList loadOneSideData(@NotNull TrMatrixQuery query, boolean isForVariants) {
        IPObjectList instances;
        if (query.revisions) {
            if (query.revisionsCount > 0) {
                instances = dataService.searchInstances(dataService.getPrototype("Revision"), query.query, "~created.2", query.revisionsCount);
            } else {
                instances = dataService.searchInstances(dataService.getPrototype("Revision"), query.query, "~created.2");
            }
        } else {
            if (isForVariants) {
                instances = dataService.searchInstances(dataService.getPrototype("WorkItem"), query.query, "featureType outlineNumber");
            } else {
                instances = dataService.searchInstances(dataService.getPrototype("WorkItem"), query.query, "~id");
            }
        }
        return instances;
    }

    /**
     * Same as the six-argument form with isForVariants false.
     */
    private static List transformInstances(@NotNull List<String> uris, @NotNull List<String> otherUris, boolean toRevisions, @NotNull List<IPObject> objects,
            @Nullable final String uiRole) {
        return transformInstances(uris, otherUris, toRevisions, objects, uiRole, false);
    }

    /**
     * Appends every object's URI to uris, including the ones it skips, and returns transformed
     * objects only for URIs not already in otherUris; the contains check is a linear search of the
     * list.
     */
    private static List transformInstances(@NotNull List<String> uris, @NotNull List<String> otherUris, boolean toRevisions, @NotNull List<IPObject> objects,
            @Nullable final String uiRole, boolean isForVariants) {
        List<IJSTrMatrixModelObject> result = new ArrayList<IJSTrMatrixModelObject>();
        for (IPObject element : objects) {
            String uri = element.getUri().toString();
            uris.add(uri);
            if (!otherUris.contains(uri)) {
                IJSTrMatrixModelObject resultO = transform(element, toRevisions, uiRole, isForVariants);
                result.add(resultO);
            }
        }
        return result;
    }

    /**
     * Builds a field list only for the WorkItem prototype; any other object, such as a revision,
     * passes a null list to its transformer. Work items get id, type, title and severity, plus one
     * link field chosen by toRevisions. Variant work items also get the variation type field and,
     * when one exists for the item's type, its feature selection key.
     */
    private static IJSTrMatrixModelObject transform(IPObject pObject, boolean toRevisions, String uiRole, boolean isForVariants) {
        List<String> fieldIds = null;
        if ("WorkItem".equals(pObject.getPrototype().getName())) {
            fieldIds = new ArrayList<String>();

            fieldIds.add("id");
            fieldIds.add("type");
            fieldIds.add("title");
            fieldIds.add("severity");

            if (toRevisions) {
                fieldIds.add("linkedRevisions");
            } else {
                fieldIds.add("linkedWorkItems");
            }
            if (isForVariants && pObject instanceof IWorkItem) {
                fieldIds.add(VARIATION_TYPE);
                String featureSelectionId = FeatureSelectionUtils.getFeatureSelectionKey(pObject.getContextId(), ((IWorkItem) pObject).getType());
                if (featureSelectionId != null) {
                    fieldIds.add(featureSelectionId);
                }
            }
        }

        // The transformer comes from adapting the object, so each object type supplies its own
        // matrix conversion, and the result is cast to the matrix model type.
        IJSObjectTransformer transformer = (IJSMatrixObjectTransformer) pObject.adapt(IJSMatrixObjectTransformer.class);
        IJSTrMatrixModelObject transformToJS = (IJSTrMatrixModelObject) transformer.transformToJS(fieldIds, false, null, null, false, false, null);

        // Work item results go through the shared work item post-processing with the given UI
        // role.
        if ("WorkItem".equals(pObject.getPrototype().getName())) {
            WorkItemDataProvider.postProcessPDI((IWorkItem) pObject, (JSWorkItem) transformToJS, uiRole, true, false);
        }

        return transformToJS;
    }

    /**
     * Each edited object is fetched again by URI, resolved and transformed without variant fields,
     * keeping input order. A malformed URI ends the whole batch with a RuntimeException wrapping
     * the URISyntaxException.
     */
    public static ArrayList<IJSTrMatrixModelObject> loadModifiedObjects(ArrayList<IJSTrMatrixModelObject> modifiedObjects, boolean toRevisions, String uiRole) {
        try {

            ArrayList<IJSTrMatrixModelObject> result = new ArrayList<IJSTrMatrixModelObject>();
            for (IJSTrMatrixModelObject ijsTrMatrixModelObject : modifiedObjects) {
                IJSUIObject jsObject = ijsTrMatrixModelObject;
                IPObject pObject = dataService.getInstance(SubterraURI.getSubterraURI(jsObject.getUri()));
                pObject.resolve();
                result.add(transform(pObject, toRevisions, uiRole, false));
            }
            return result;
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Saves each object in list order through the shared instance saver and always returns null.
     */
    public static Object save(ArrayList<IJSTrMatrixModelObject> modifiedObjects) {
        for (IJSTrMatrixModelObject ijsTrMatrixModelObject : modifiedObjects) {
            PObjectDataProvider.saveInstance(ijsTrMatrixModelObject);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static LinkedHashSet<JSLinkRoleOpt> loadLinkRoles(IScope scope) {
        IContextId contextId = PObjectDataProvider.scopeToContextId(scope);
        String key = "linkedWorkItems.LIST.role";
        IEnumeration enumeration = dataService.getEnumerationForKey("WorkItem", key, contextId);
        LinkedHashSet<JSLinkRoleOpt> roles = new LinkedHashSet<JSLinkRoleOpt>();
        ArrayList<IEnumOption> options = new ArrayList<IEnumOption>(enumeration.getAllOptions());
        for (IEnumOption option : options) {
            roles.add((JSLinkRoleOpt) AbstractTransformer.transformEnumValueToJS(option));
        }
        return roles;
    }

    /**
     * Asynchronous form: it loads and renders inside a transaction and hands the HTML to the
     * callback.
     */
    public static void getPrintData(final TrMatrixQuery rowQuery, final TrMatrixQuery colQuery, final JSEnumOption role, final boolean isMSIE,
            final IJSRPCCallback<String> callback) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                callback.callback(getPrintData(rowQuery, colQuery, role, isMSIE));
            }
        });
    }

    /**
     * Forces the load past the size limits, with no UI role, no variant fields and no scope for
     * the repository lookup, then renders the matrix for the given role.
     */
    public static String getPrintData(final TrMatrixQuery rowQuery, final TrMatrixQuery colQuery, final JSEnumOption role, final boolean isMSIE) {
        IHTMLBuilder builder = new HTMLBuilder();
        TrMatrixData matrixData = loadMatrixData(rowQuery, colQuery, true, null, false, null);
        builder.appendHTML(TrMatrixRenderer.render(matrixData, role, isMSIE));
        return builder.toString();
    }
}
