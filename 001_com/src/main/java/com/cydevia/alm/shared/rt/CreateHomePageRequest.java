/*
 * Runs on the server to create a space home page. It asks the rich page selector for the page
 * named "Home" in the given project and space, clears its home page content to null and saves it.
 */
package com.cydevia.alm.shared.rt;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.api.model.rp.RichPageSelector;
import com.cydevia.alm.shared.api.model.rp.UpdatableRichPage;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;

import org.jetbrains.annotations.NotNull;

public class CreateHomePageRequest implements CanBePersistedOnServer {

    /**
     * This is the same fixed name the space home page conversion writes to, so both produce the
     * same "Home" page for a space.
     */
    private static final String pageName = "Home";

    private String projectId;

    private SpaceReference spaceReference;

    @SuppressWarnings("unused")
    private CreateHomePageRequest() {
        // For GWT serializer
    }

    public CreateHomePageRequest(final @NotNull String projectId, final @NotNull SpaceReference spaceReference) {
        super();
        this.projectId = projectId;
        this.spaceReference = spaceReference;
    }

    @Override
    @GwtIncompatible
    public void persist(final @NotNull InternalWriteTransaction transaction) {
        RichPageSelector richPageSelector = transaction.richPages().create(transaction);
        // The selector result is cast to UpdatableRichPage so that its fields can be set and the
        // page saved.
        UpdatableRichPage richPage = (UpdatableRichPage)richPageSelector.project(projectId).spaceReferenceAndName(spaceReference, pageName);

        // Null content leaves the new home page empty, with no template applied.
        richPage.fields().homePageContent().setPlainText(null);
        richPage.save();
    }
}
