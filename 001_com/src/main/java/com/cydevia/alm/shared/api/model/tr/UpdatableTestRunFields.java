/*
 * Narrows nine of the TestRunFields accessors to writable field types; the others, such as id,
 * project, records and author, keep their read-only types. These covariant overrides let code
 * holding an UpdatableTestRun set values without casts.
 */
package com.cydevia.alm.shared.api.model.tr;

import com.cydevia.alm.shared.api.model.eo.UpdatableEnumOptionField;
import com.cydevia.alm.shared.api.model.fields.UpdatableBooleanField;
import com.cydevia.alm.shared.api.model.fields.UpdatableDateField;
import com.cydevia.alm.shared.api.model.fields.UpdatableRichTextField;
import com.cydevia.alm.shared.api.model.fields.UpdatableStringField;

import org.jetbrains.annotations.NotNull;

public interface UpdatableTestRunFields extends TestRunFields {

    @NotNull
    @Override
    UpdatableStringField title();

    @NotNull
    @Override
    UpdatableEnumOptionField status();

    @NotNull
    @Override
    UpdatableDateField finishedOn();

    @NotNull
    @Override
    UpdatableBooleanField isTemplate();

    /**
     * Writable template reference, set by choosing the target run through the TestRunSelector that
     * UpdatableTestRunField provides.
     */
    @NotNull
    @Override
    UpdatableTestRunField template();

    @NotNull
    @Override
    UpdatableStringField idPrefix();

    @NotNull
    @Override
    UpdatableEnumOptionField selectTestCasesBy();

    @NotNull
    @Override
    UpdatableRichTextField homePageContent();

    @NotNull
    @Override
    UpdatableBooleanField useReportFromTemplate();

}
