/*
 * Links to a build by id through the shared object-link logic, using build as the page path part.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import org.jetbrains.annotations.NotNull;

public class BuildLinkBuilderImpl extends AbstractObjectLinkBuilder {

    public BuildLinkBuilderImpl(@NotNull String id, @NotNull LinkBuilderParent root) {
        super(id, root);
    }

    @Override
    @NotNull
    protected String getPageName() {
        return "build"; //$NON-NLS-1$
    }

}
