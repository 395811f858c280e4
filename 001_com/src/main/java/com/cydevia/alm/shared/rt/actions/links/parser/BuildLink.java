/*
 * Links to builds. The prototype is build, the options are SHORT and LONG, and the reference is
 * built from the current scope's project id and the item id. The revision is ignored, and baseline
 * parsing does nothing, so a build link never carries a baseline.
 */
package com.cydevia.alm.shared.rt.actions.links.parser;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.build.Build;
import com.cydevia.alm.shared.api.model.build.BuildReference;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BuildLink extends AbstractObjectModelLink<Build, BuildReference, ShortAndLongOption> {

    private BuildLink() {
        super();
    }

    public BuildLink(@NotNull ReadOnlyTransaction transaction, @Nullable String currentProjectId) {
        super(transaction, currentProjectId, ShortAndLongOption.values());
    }

    @Override
    @NotNull
    protected String getPrototype() {
        return "build";
    }

    @Override
    @NotNull
    protected BuildReference createReference(@NotNull String itemId, @Nullable String revision) {
        // The revision is dropped, and the project id comes from the scope field, which parseUrl
        // sets before calling this.
        return new BuildReference(ObjectUtils.notNull(scope.projectId()), itemId);
    }

    @Override
    @NotNull
    public LinkTypeEnum type() {
        return LinkTypeEnum.build;
    }

    @Override
    protected void parseBaseline(@NotNull StrictList<String> pathParts) {
        // baselines are ignored for builds
    }

    @Override
    @Nullable
    protected Renderer<?> createRenderVersion(@NotNull Build item, @NotNull ShortAndLongOption option) {
        // LONG renders the icon plus the artifact, and SHORT renders the icon only. Any other
        // option gets null, which drops it from the rendered choices.
        if (option == ShortAndLongOption.LONG) {
            return item.render().withIcon(true).withArtifact();
        } else if (option == ShortAndLongOption.SHORT) {
            return item.render().withIcon(true);
        }
        return null;
    }

}
