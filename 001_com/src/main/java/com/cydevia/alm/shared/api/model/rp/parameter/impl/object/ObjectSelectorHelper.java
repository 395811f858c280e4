/*
 * Turns a textual path into a typed reference for one fixed prototype, either as an absolute path
 * or relative to a base space, and checks whether a referenced object satisfies a Lucene query.
 * The path methods turn any parsing exception into null. matchesQuery extends the caller's query
 * with clauses that pin the search to the referenced object, runs it in the given read-only
 * transaction, and switches to the template search when that is asked for and the search offers
 * one. It accepts only a single hit equal to the reference.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.object;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.HasId;
import com.cydevia.alm.shared.api.model.HasProjectId;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.ModelObjectsSearch;
import com.cydevia.alm.shared.api.model.ModelObjectsSearchWithTemplates;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.category.CategoryReference;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.project.ProjectReference;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.api.model.space.HasNameAndSpaceReference;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.model.tp.TimePointReference;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.model.user.UserReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wiki.WikiPageReference;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Instances are bound to one prototype that picks the parser in both path methods; the static
 * methods need no instance.
 */
public final class ObjectSelectorHelper {

    /**
     * Fixed at construction; prototypes without a case in the switches make both path methods
     * return null.
     */
    @NotNull
    private final PrototypeEnum prototype;

    public ObjectSelectorHelper(@NotNull PrototypeEnum prototype) {
        super();
        this.prototype = prototype;
    }

    /**
     * Parses with the fromPath of the reference type that matches the prototype. The unchecked
     * cast means the caller's T must be that type, or a ClassCastException surfaces where the
     * caller uses the result. Any exception from a malformed path becomes null.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T extends ModelObjectReference> T referenceFromPath(@NotNull String path) {
        try {
            switch (prototype) {
                case WorkItem:
                    return (T) WorkItemReference.fromPath(path);
                case Document:
                    return (T) DocumentReference.fromPath(path);
                case RichPage:
                    return (T) RichPageReference.fromPath(path);
                case WikiPage:
                    return (T) WikiPageReference.fromPath(path);
                case Plan:
                    return (T) PlanReference.fromPath(path);
                case TestRun:
                    return (T) TestRunReference.fromPath(path);
                case Project:
                    return (T) ProjectReference.fromPath(path);
                case User:
                    return (T) UserReference.fromPath(path);
                case TimePoint:
                    return (T) TimePointReference.fromPath(path);
                case Category:
                    return (T) CategoryReference.fromPath(path);
                default:// do nothing
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * With a null base space this falls back to absolute parsing. Documents, rich pages and wiki
     * pages resolve against the whole space; work items, plans, test runs, time points and
     * categories resolve only against the space's project id; project and user paths are always
     * treated as absolute.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T extends ModelObjectReference> T referenceFromSpaceRelativePath(
            @Nullable final SpaceReference baseSpace, @NotNull String path) {
        if (baseSpace == null) {
            return referenceFromPath(path);
        }
        final String baseProjectId = baseSpace.projectId();
        try {
            switch (prototype) {
                case WorkItem:
                    return (T) WorkItemReference.fromRelativePath(baseProjectId, path);
                case Document:
                    return (T) DocumentReference.fromSpaceRelativePath(baseSpace, path);
                case RichPage:
                    return (T) RichPageReference.fromSpaceRelativePath(baseSpace, path);
                case WikiPage:
                    return (T) WikiPageReference.fromSpaceRelativePath(baseSpace, path);
                case Plan:
                    return (T) PlanReference.fromRelativePath(baseProjectId, path);
                case TestRun:
                    return (T) TestRunReference.fromRelativePath(baseProjectId, path);
                case Project:
                    return (T) ProjectReference.fromPath(path);
                case User:
                    return (T) UserReference.fromPath(path);
                case TimePoint:
                    return (T) TimePointReference.fromRelativePath(baseProjectId, path);
                case Category:
                    return (T) CategoryReference.fromRelativePath(baseProjectId, path);
                default:// do nothing
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A null reference never matches, and a null or blank query matches any non-null reference
     * without searching.
     */
    public static boolean matchesQuery(@NotNull ReadOnlyTransaction transaction,
            @Nullable ModelObjectReference reference, @Nullable String query,
            boolean selectTemplates) {
        if (reference == null) {
            return false;
        }
        query = StringUtils.getNullOrNotEmptyTrimmed(query);
        if (query == null) {
            return true;
        }
        // The parentheses keep the caller's OR terms from binding with the appended AND clauses:
        // "type:a OR type:b AND id:x" would restrict only the second term, while "(type:a OR
        // type:b) AND id:x" restricts both.
        String fullQuery = "(" + query + ")";
        // The order of the instanceof tests matters. Document references are caught first, then
        // named pages in a space, then time points, then references with both a project id and an
        // id, and finally references with just an id. A reference of none of these kinds returns
        // false.
        if (reference instanceof DocumentReference) {
            final DocumentReference documentReference = (DocumentReference) reference;
            // Each value is escaped so that characters special to Lucene in ids or names cannot
            // change the query's structure.
            fullQuery = fullQuery + " AND project.id:"
                    + LuceneQueryPart.escape(documentReference.projectId()) + " AND space.id:"
                    + LuceneQueryPart.escape(documentReference.spaceReference().spacePath())
                    + " AND moduleName:" + LuceneQueryPart.escape(documentReference.name());
        } else if (reference instanceof HasNameAndSpaceReference) {
            fullQuery = extendFullQueryForPage((HasNameAndSpaceReference) reference, fullQuery);
        } else if (reference instanceof TimePointReference) {
            fullQuery = extendFullQueryForTimePoint(fullQuery, (TimePointReference) reference);
        } else if (reference instanceof HasProjectId && reference instanceof HasId) {
            fullQuery = extendFullQueryForProjectAndId(reference, fullQuery);
        } else if (reference instanceof HasId) {
            final HasId hasIdReference = (HasId) reference;
            fullQuery = fullQuery + " AND id:" + LuceneQueryPart.escape(hasIdReference.id());
        } else {
            return false;
        }
        // The search uses the reference's own prototype, not any helper instance's.
        ModelObjectsSearch<ModelObject> foundObjects =
                transaction.objects().search().<ModelObject> byEnum(reference.prototype())
                        .query(fullQuery);
        // Templates come from a separate result set. If the search does not offer one,
        // selectTemplates has no effect.
        if (selectTemplates && foundObjects instanceof ModelObjectsSearchWithTemplates) {
            final ModelObjectsSearchWithTemplates withTemplates =
                    (ModelObjectsSearchWithTemplates) foundObjects;
            foundObjects = withTemplates.templates();
        }
        // Zero hits, or more than one hit because the query matched more than intended, both fail.
        // A single hit must also have a reference equal to the given one.
        if (foundObjects.size() != 1
                || !foundObjects.iterator().next().getReference().equals(reference)) {
            return false;
        }
        return true;
    }

    /**
     * Pages outside any project are limited with NOT HAS_VALUE:project.id, so a page with the same
     * space path and name inside a project cannot produce the single hit.
     */
    @NotNull
    private static String extendFullQueryForPage(
            @NotNull final HasNameAndSpaceReference reference, @NotNull String fullQuery) {
        SpaceReference spaceReference = reference.spaceReference();
        String projectId = spaceReference.projectId();
        if (projectId != null) {
            fullQuery =
                    fullQuery + " AND project.id:" + LuceneQueryPart.escape(projectId);
        } else {
            fullQuery = fullQuery + " AND NOT HAS_VALUE:project.id";
        }
        fullQuery = fullQuery + " AND space.id:"
                + LuceneQueryPart.escape(spaceReference.spacePath()) + " AND pageName:"
                + LuceneQueryPart.escape(reference.name());
        return fullQuery;
    }

    /**
     * With a project id the time point is limited to that project. Otherwise it is limited by a
     * group id of "/default/" plus the scope path with each "/" replaced by "--". For example,
     * scope path "a/b" gives "/default/a--b", and a global scope gives just "/default/".
     */
    @NotNull
    private static String extendFullQueryForTimePoint(
            @NotNull final String fullQuery, @NotNull final TimePointReference reference) {
        // Works on a copy because the parameter is final.
        String fullQuery2 = fullQuery;
        String projectId = reference.projectId();
        if (projectId != null) {
            fullQuery2 = fullQuery + " AND project.id:" + LuceneQueryPart.escape(projectId);
        } else {
            String groupId = "/default/";
            Scope scope = reference.scope();
            if (!scope.isGlobal()) {
                groupId = groupId + scope.path().replace("/", "--");
            }
            fullQuery2 =
                    fullQuery2 + " AND groupEntity.id:" + LuceneQueryPart.escape(groupId);
        }
        fullQuery2 = fullQuery2 + " AND id:" + LuceneQueryPart.escape(reference.id());
        return fullQuery2;
    }

    /**
     * Same project handling as for pages: a null project id requires the object to have no
     * project.id value at all.
     */
    @NotNull
    private static String extendFullQueryForProjectAndId(
            @NotNull final ModelObjectReference reference, @NotNull String fullQuery) {
        String projectId = ((HasProjectId) reference).projectId();
        if (projectId != null) {
            fullQuery =
                    fullQuery + " AND project.id:" + LuceneQueryPart.escape(projectId);
        } else {
            fullQuery = fullQuery + " AND NOT HAS_VALUE:project.id";
        }
        fullQuery = fullQuery + " AND id:"
                + LuceneQueryPart.escape(((HasId) reference).id());
        return fullQuery;
    }

    /**
     * Only test runs and plans can be templates; every other object gives false.
     */
    public static boolean isTemplate(@NotNull ModelObject object) {
        if ((object instanceof TestRun && ((TestRun) object).fields().isTemplate().get())
                || (object instanceof Plan && ((Plan) object).fields().isTemplate().get())) {
            return true;
        }
        return false;
    }
}
