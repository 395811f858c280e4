/*
 * Recognises revision links in a parsed URL and renders the referenced revision in a short or long
 * form. parseUrl accepts a path that starts with repository and then browser, and whose tab
 * parameter is revisionDetails. It then takes the revision id from the rev parameter into
 * itemReference. Baselines play no part: parseBaseline does nothing, and createReference drops its
 * baseline argument.
 */
package com.cydevia.alm.shared.rt.actions.links.parser;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.revision.Revision;
import com.cydevia.alm.shared.api.model.revision.RevisionReference;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RevisionLink extends AbstractObjectModelLink<Revision, RevisionReference, ShortAndLongOption> {
    private static final String REPOSITORY = "repository";
    private static final String BROWSER = "browser";
    private static final String REV = "rev";
    private static final String TAB = "tab";
    private static final String TAB_VALUE = "revisionDetails";

    /**
     * GWT serialization of IsSerializable types needs a no-argument constructor, which may be
     * private.
     */
    @SuppressWarnings("unused")
    private RevisionLink() {
    }

    public RevisionLink(@NotNull ReadOnlyTransaction transaction, @Nullable String projectId) {
        super(transaction, projectId, ShortAndLongOption.values());
    }

    @Override
    @NotNull
    public LinkTypeEnum type() {
        return LinkTypeEnum.revision;
    }

    @Override
    @NotNull
    protected String getPrototype() {
        return "revision";
    }

    @Override
    protected @NotNull RevisionReference createReference(@NotNull String itemId, @Nullable String baseline) {
        // The baseline argument is discarded and the first reference part is null, so the
        // reference carries only the id.
        return new RevisionReference(null, itemId);
    }

    @Override
    protected void parseBaseline(@NotNull StrictList<String> path) {
        // do nothing
    }

    @Override
    @Nullable
    protected Renderer<?> createRenderVersion(@NotNull Revision object, @NotNull ShortAndLongOption selectedOption) {
        // CUSTOM matches neither branch and yields null.
        if (selectedOption == ShortAndLongOption.LONG) {
            return object.render().withIcon(true).withDetails();
        } else if (selectedOption == ShortAndLongOption.SHORT) {
            return object.render().withIcon(true);
        }
        return null;
    }

    @Override
    protected boolean parseUrl(@NotNull StrictList<String> path, @NotNull StrictMap<String, String> urlParameters) {
        // Example: path repository/browser with tab=revisionDetails and rev=1234 gives a reference
        // to revision 1234. A blank rev, a path with fewer than two segments, or any other tab
        // returns false and leaves itemReference unchanged. Only the first two segments are
        // checked, so extra segments are allowed.
        String tab = urlParameters.get(TAB);
        if (path.size() >= 2 && REPOSITORY.equals(path.get(0)) && BROWSER.equals(path.get(1)) && TAB_VALUE.equals(tab)) {
            String rev = urlParameters.get(REV);
            if (rev != null && !StringUtils.isEmptyTrimmed(rev)) {
                itemReference = new RevisionReference(null, rev);
                return true;
            }
        }
        return false;
    }
}
