/*
 * Read view of the model inside one transaction: from it callers reach the shared context,
 * utilities and a collection accessor for each kind of model object, from spaces and documents to
 * revisions, builds and enumerations. It also serves as a plural prototype selector over
 * model-object collections, and the accessors marked as overrides come from that selector.
 * WriteTransaction extends it without adding members, so the same accessors serve both kinds of
 * transaction.
 */
package com.cydevia.alm.shared.api.transaction;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.ModelObjects;
import com.cydevia.alm.shared.api.model.ModelObjectsBase;
import com.cydevia.alm.shared.api.model.PrototypeSelectorPlural;
import com.cydevia.alm.shared.api.model.baseline.Baselines;
import com.cydevia.alm.shared.api.model.build.Builds;
import com.cydevia.alm.shared.api.model.category.Categories;
import com.cydevia.alm.shared.api.model.document.Documents;
import com.cydevia.alm.shared.api.model.eo.Enumerations;
import com.cydevia.alm.shared.api.model.plan.Plans;
import com.cydevia.alm.shared.api.model.project.Projects;
import com.cydevia.alm.shared.api.model.revision.Revisions;
import com.cydevia.alm.shared.api.model.rp.RichPages;
import com.cydevia.alm.shared.api.model.space.Spaces;
import com.cydevia.alm.shared.api.model.tp.TimePoints;
import com.cydevia.alm.shared.api.model.tr.TestRuns;
import com.cydevia.alm.shared.api.model.user.Users;
import com.cydevia.alm.shared.api.model.wi.WorkItems;
import com.cydevia.alm.shared.api.model.wiki.WikiPages;
import com.cydevia.alm.shared.api.utils.CydeviaUtils;

import org.jetbrains.annotations.NotNull;

public interface ReadOnlyTransaction extends PrototypeSelectorPlural<ModelObjectsBase<? extends ModelObject, ? extends ModelObjectReference>> {

    /**
     * Needed as a run-time answer because a WriteTransaction is also a ReadOnlyTransaction, so the
     * static type alone cannot tell them apart.
     */
    public boolean isReadOnly();

    @NotNull
    public SharedContext context();

    @NotNull
    public ModelObjects objects();

    @NotNull
    public Spaces spaces();

    @Override
    @NotNull
    public Documents documents();

    @Override
    @NotNull
    public RichPages richPages();

    @Override
    @NotNull
    public WikiPages wikiPages();

    @Override
    @NotNull
    public WorkItems workItems();

    @Override
    @NotNull
    public Plans plans();

    @Override
    @NotNull
    public TestRuns testRuns();

    @Override
    @NotNull
    public Projects projects();

    @Override
    @NotNull
    public Users users();

    @Override
    @NotNull
    public TimePoints timePoints();

    @Override
    @NotNull
    public Categories categories();

    /**
     * Revisions, baselines, builds and enumerations, like objects, spaces, context and utils, are
     * declared here and not inherited from the selector.
     */
    @NotNull
    public Revisions revisions();

    @NotNull
    public Baselines baselines();

    @NotNull
    public Builds builds();

    @NotNull
    public Enumerations enumerations();

    @NotNull
    public CydeviaUtils utils();

}
