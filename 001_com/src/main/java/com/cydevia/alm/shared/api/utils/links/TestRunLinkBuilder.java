/*
 * Test run builder with selection and page mode. revision chains on this builder, while tabRecords
 * and tabProperties switch to their own tab builders.
 */
package com.cydevia.alm.shared.api.utils.links;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TestRunLinkBuilder extends LinkBuilderWithSelection, LinkWithPageMode {

    @NotNull
    TestRunLinkBuilder revision(@Nullable String revision);

    @NotNull
    TestRunRecordsLinkBuilder tabRecords();

    @NotNull
    TestRunPropertiesLinkBuilder tabProperties();

}
