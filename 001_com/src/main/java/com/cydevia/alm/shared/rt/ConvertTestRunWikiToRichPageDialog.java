/*
 * Client dialog for converting a test run's wiki into a rich page. It supplies the base dialog
 * with the server request, the callback method name and the singular, plural and accessory labels
 * for test runs.
 */
package com.cydevia.alm.shared.rt;

import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;

import org.jetbrains.annotations.NotNull;

public class ConvertTestRunWikiToRichPageDialog extends AbstractConvertWikiToRichPageDialog {

    public ConvertTestRunWikiToRichPageDialog(final @NotNull UiContext context, final @NotNull String testRunId, final @NotNull String projectId, final boolean canUseReportFromTemplate) {
        super(context, testRunId, projectId, canUseReportFromTemplate);
    }

    @Override
    @NotNull
    protected CanBePersistedOnServer createRequest() {
        // The checkbox is only read when the template-report option was offered. Otherwise false
        // is sent, so the request always converts the wiki content.
        return new ConvertTestRunWikiToRichPageRequest(new TestRunReference(projectId, objectId), canUseReportFromTemplate ? checkbox.getValue() : false);
    }

    @Override
    @NotNull
    protected String getCallbackMethod() {
        return "refresh_tesrun";
    }

    @Override
    @NotNull
    protected String getObjectType() {
        // The singular label comes from the TestRun prototype, while the plural and accessory
        // labels below come from localization keys.
        return PrototypeEnum.TestRun.label(localization);
    }

    @Override
    @NotNull
    protected String getPluralObjectType() {
        return localization.getString("field.TestRun._proto.plural.label");
    }

    @Override
    @NotNull
    protected String getAccessoryObjectType() {
        return localization.getString("field.TestRun._proto.accessory.label");
    }
}
