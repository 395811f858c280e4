package com.cydevia.alm.shared.api.model.build;

import com.cydevia.alm.shared.api.model.Renderer;

import org.jetbrains.annotations.NotNull;

public interface BuildRenderer extends Renderer<BuildRenderer> {

    /**
     * Each option comes with a boolean form and a form without an argument; both return a
     * BuildRenderer so calls can be chained.
     */
    @NotNull
    BuildRenderer withProject(boolean withProject);

    @NotNull
    BuildRenderer withProject();

    /**
     * Whether the build's artifact is shown.
     */
    @NotNull
    BuildRenderer withArtifact(boolean withArtifact);

    @NotNull
    BuildRenderer withArtifact();
}
