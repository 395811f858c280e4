/*
 * Request for one slice of an object's history table. It is built on the client from a
 * HistoryModel and an interval, filled on the server by initialize, then applied to the client's
 * table data with receivedBack. On the server it loads each revision in the slice from oldest to
 * newest and diffs each one against its predecessor, including the entry just past the slice end.
 * It renders each change as an HTML row, storing the rows newest first and using an empty string
 * for changes it skips. The history URI list is treated as newest first.
 */
package com.cydevia.portal.js.viewers.forms;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSFieldDiff;
import com.cydevia.alm.ui.client.widgets.tables.LazyLoadedTableData;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.internal.diff.Change;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.renderers.HistoryRenderer;
import com.cydevia.portal.server.renderers.JSChange;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.subterra.base.SubterraURI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HistoryLazyRequest implements CanBeInitializedOnServer {
    @GwtIncompatible
    private static final IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
    @GwtIncompatible
    private static final IRepositoryService repositoryService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
    @GwtIncompatible
    private static final IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);

    private String instanceUri;
    /**
     * Index of the first row of this slice; receivedBack writes the rendered rows starting here.
     */
    private int offset;
    private String revisionToHighlight;
    @NotNull
    private StrictList<String> historyUrisToLoad = new StrictListImpl<String>();
    @Nullable
    private String previousHistoryUri;
    @NotNull
    private StrictList<String> renderedRows = new StrictListImpl<String>();

    public HistoryLazyRequest(@NotNull HistoryModel model, @NotNull LazyLoadedTableData.Interval interval) {
        this.instanceUri = model.uri;
        this.offset = interval.offset;
        this.revisionToHighlight = model.revisionToHighlight;
        // Example: with 30 URIs, offset 0 and count 20 loads indices 0..19 with index 20 as the
        // predecessor. Offset 20 and count 20 clamps end to 30, loads 20..29 and leaves
        // previousHistoryUri null.
        final int end = Math.min(interval.offset + interval.count, model.historyUris.size());
        for (int i = interval.offset; i < end; i++) {
            historyUrisToLoad.add(model.historyUris.get(i));
        }
        previousHistoryUri = end < model.historyUris.size() ? model.historyUris.get(end) : null;
    }

    private HistoryLazyRequest() {
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        // All loading runs inside doOutsideBaseline, and the transaction argument is not used.
        dataService.doOutsideBaseline(new RunnableWEx<Void>() {
            @Override
            public Void runWEx() throws Exception {
                initializeOutsideBaseline();
                return null;
            }
        });
    }

    @GwtIncompatible
    public void initializeOutsideBaseline() {
        IPObject instance = dataService.getInstance(SubterraURI.fromString(instanceUri));
        initializeIgnoredFieldsEtc(instance);
        IPObject prevRevObject = previousHistoryUri != null ? dataService.getInstance(SubterraURI.fromString(previousHistoryUri)) : null;
        List<IChange> changes = new ArrayList<IChange>();
        StrictList<String> revisions = new StrictListImpl<String>(); // first is the previous one
        // With a predecessor, revisions ends up one longer than changes; renderChanges relies on
        // that to find each change's previous revision.
        if (prevRevObject != null) {
            revisions.add(prevRevObject.getRevision());
        }
        // Walks the slice from its oldest entry to its newest so that each revision is diffed
        // against the one just before it.
        for (int i = historyUrisToLoad.size() - 1; i >= 0; i--) {
            IPObject revObject = dataService.getInstance(SubterraURI.fromString(historyUrisToLoad.get(i)));
            revisions.add(revObject.getRevision());
            changes.add(createChange(prevRevObject, revObject));
            if (prevRevObject != null) {
                // The predecessor is no longer needed once its diff is built, so it is released
                // before moving on.
                prevRevObject.forget();
            }
            // An unresolvable revision never becomes the base, so the next revision is diffed
            // against the last resolvable one.
            if (!revObject.isUnresolvable()) {
                prevRevObject = revObject;
            }
        }
        Collections.reverse(changes); // from newest to oldest
        Collections.reverse(revisions.asList()); // same
        // After both reversals, changes[i] and revisions[i] describe the same revision, and
        // revisions[i + 1], when present, is its predecessor.
        renderChanges(instance, changes, revisions);
    }

    @NotNull
    @GwtIncompatible
    private IChange createChange(@Nullable IPObject prevRevObject, @NotNull IPObject revObject) {
        String revisionId = revObject.getRevision();
        String author = "";
        Date date = null;
        // If the revision cannot be resolved, the author stays empty and the date stays null.
        IRevision revision = dataService.getRevision(revObject.getContextId(), revisionId);
        if (!revision.isUnresolvable()) {
            author = revision.getStringAuthor();
            date = revision.getCreated();
        }
        // There are three cases: no predecessor gives a creation change, an unresolvable revision
        // gives a change built with false, and otherwise the diff manager compares the two objects
        // using the prototype's ignored fields and field order.
        if (prevRevObject == null) {
            return new Change(author, date, revisionId, true);
        } else if (revObject.isUnresolvable()) {
            return new Change(author, date, revisionId, false);
        } else {
            return dataService.getDiffManager().generateChange(author, date, revisionId, prevRevObject, revObject, ignoredFields, fieldOrder);
        }
    }

    @GwtIncompatible
    private void renderChanges(@NotNull IPObject instance, @NotNull List<IChange> changes, @NotNull StrictList<String> revisions) {
        HistoryRenderer renderer = new HistoryRenderer(instance, revisionToHighlight);
        Map<String, IJSObjectTransformer> transformers = new LinkedHashMap<String, IJSObjectTransformer>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, IJSObjectTransformer> eldest) {
                // keep two entries, as we want to reuse the older
                // (from older revision) to the newer (from newer revision)
                if (size() > 2) {
                    return true;
                }
                return false;
            }
        };
        // Changes are visited newest to oldest, so consecutive iterations look up neighbouring
        // revisions in the transformer map.
        for (int i = 0; i < changes.size(); i++) {
            IChange change = changes.get(i);
            // A row is rendered when the change has diffs, is a creation, empty changes are
            // included for this object, or it is the revision to highlight.
            if (!change.isEmpty() || change.isCreation() || includeEmpty || (revisionToHighlight != null && revisionToHighlight.equals(change.getRevision()))) {
                String revision = change.getRevision();
                // Only the oldest change of a slice without a predecessor falls through to the
                // repository, which is asked for the state before that revision.
                String previousRevision = i + 1 < revisions.size() ? revisions.get(i + 1) : repositoryService.getReadOnlyConnection("default").getPreviousState(revision);
                IJSObjectTransformer transformerBefore = getTransformer(instance, previousRevision, transformers);
                IJSObjectTransformer transformerAfter = getTransformer(instance, revision, transformers);
                JSFieldDiff[] diffs = transformDiffsToJS(change.getDiffs(), transformerBefore, transformerAfter);
                JSChange jsChange = new JSChange(getJSUserById(change.getUser()), revision, change.getTime(), diffs, change.isCreation(), change.isEmpty(), change.isInvalid());
                IHTMLBuilder builder = (IHTMLBuilder) ServerUiContext.getInstance().createHtmlBuilderFor().gwt();
                renderer.renderHistoryRevision(builder, jsChange, change);
                renderedRows.add(builder.toString());
                // release resource (for GC)
                changes.set(i, null);
            } else {
                // The empty placeholder keeps rows aligned with their positions in the slice.
                renderedRows.add("");
            }
        }
    }

    @Nullable
    @GwtIncompatible
    private static IJSObjectTransformer getTransformer(@NotNull IPObject instance, @Nullable String revision, @NotNull Map<String, IJSObjectTransformer> transformers) {
        // A missing revision yields no transformer, which is then passed on as null to the diff
        // conversion.
        if (revision == null) {
            return null;
        }
        if (!transformers.containsKey(revision)) {
            IPObject versionedInstance = dataService.getVersionedInstance(instance.getUri(), revision);
            IJSObjectTransformer transformer = (IJSObjectTransformer) versionedInstance.adapt(IJSObjectTransformer.class);
            transformers.put(revision, transformer);
            return transformer;
        } else {
            return transformers.get(revision);
        }
    }

    @Nullable
    @GwtIncompatible
    private static JSFieldDiff[] transformDiffsToJS(@Nullable IFieldDiff[] diffs, @Nullable IJSObjectTransformer transformerBefore, @Nullable IJSObjectTransformer transformerAfter) {
        // Null diffs stay null, and an empty array gives an empty array.
        if (diffs == null) {
            return null;
        }
        JSFieldDiff[] result = new JSFieldDiff[diffs.length];
        for (int i = 0; i < diffs.length; i++) {
            result[i] = PObjectDataProvider.transformDiffToJS(diffs[i], transformerBefore, transformerAfter);
        }
        return result;
    }

    @Nullable
    @GwtIncompatible
    private static JSUser getJSUserById(@Nullable String userId) {
        // A change without a user id is shown with an empty user object.
        if (userId == null) {
            return new JSUser();
        }
        IUser user = projectService.getUser(userId);
        return (JSUser) PObjectDataProvider.transformInstance(user, null, true, null, null, true, false, null);
    }

    /**
     * These are set by initializeIgnoredFieldsEtc before any change is generated and are only used
     * during that server-side pass.
     */
    private transient Set<String> ignoredFields;
    private transient String[] fieldOrder;
    private transient boolean includeEmpty;

    @GwtIncompatible
    private void initializeIgnoredFieldsEtc(@NotNull IPObject instance) {
        // Defaults apply to prototypes not named below. User and TestRun set only ignored fields
        // and keep the empty field order.
        ignoredFields = Collections.emptySet();
        fieldOrder = new String[0];
        if ("WorkItem".equals(instance.getPrototype().getName())) {
            ignoredFields = IWorkItem.DIFF_IGNORED_FIELDS;
            fieldOrder = IWorkItem.FIELD_ORDER;
        } else if ("Plan".equals(instance.getPrototype().getName())) {
            ignoredFields = IPlan.DIFF_IGNORED_FIELDS;
            fieldOrder = IPlan.FIELD_ORDER;
        } else if ("User".equals(instance.getPrototype().getName())) {
            ignoredFields = IUser.DIFF_IGNORED_FIELDS;
        } else if ("TestRun".equals(instance.getPrototype().getName())) {
            ignoredFields = ITestRun.DIFF_IGNORED_FIELDS;
        }
        // Empty changes are kept only for test runs that are not rich-page test runs.
        includeEmpty = isWikiTestRun(instance);
    }

    @GwtIncompatible
    private boolean isWikiTestRun(@NotNull IPObject pObject) {
        if (pObject instanceof ITestRun) {
            ITestRun testRun = (ITestRun) pObject;
            if (testRun.isUnresolvable()) {
                // an unresolvable test run is judged
                // by the latest revision in its history
                IPObjectList<ITestRun> history = testRun.getDataSvc().getObjectHistory(testRun);
                testRun = (ITestRun) CollectionsUtil.getLast(history);
            }
            return !testRun.isRichPageTestRun();
        }
        return false;
    }

    /**
     * Overlays this slice's rows onto the shared table data at the slice's offset.
     */
    public void receivedBack(@NotNull LazyLoadedTableData data) {
        data.setRenderedRows(this.offset, renderedRows.asList());
    }

    /**
     * True when every row is empty or whitespace, including when there are no rows.
     */
    public boolean isEmpty() {
        Iterator<String> iterator = renderedRows.iterator();
        while (iterator.hasNext()) {
            if (!StringUtils.isEmptyTrimmed(iterator.next())) {
                return false;
            }
        }
        return true;
    }
}
