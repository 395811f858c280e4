/*
 * A portal link that also hands out two narrower portal links, for language and test run workflow.
 */
package com.cydevia.alm.shared.api.utils.links;

import org.jetbrains.annotations.NotNull;

public interface AdministrationLinkBuilder extends PortalLink {

    @NotNull
    PortalLink language();

    @NotNull
    PortalLink testRunWorkflow();

}
