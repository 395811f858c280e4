/*
 * Writes a work item's test steps as HTML into a content builder. When there is no steps value, it
 * renders the step keys configured for the item's project, looked up through the test management
 * service. Unless the target is SAVE, the HTML is then passed through the work item's description
 * rendering.
 */
package com.cydevia.alm.server.api.model.ts;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.internal.TestStepsUtils;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;
import com.cydevia.portal.internal.server.navigation.TestManagementServiceAccessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestStepsRendererImpl extends EmptyTestStepsRendererImpl
{
    @Nullable
    private final ITestSteps iTestSteps;
    @NotNull
    private final IWorkItem object;

    public TestStepsRendererImpl(@NotNull UiContext context, @Nullable ITestSteps iTestSteps, @NotNull IWorkItem object)
    {
        super(context);

        this.iTestSteps = iTestSteps;
        this.object = object;
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder)
    {
        String html;

        if (iTestSteps != null)
        {
            html = TestStepsUtils.toHtml(iTestSteps, true);
        }
        else
        {
            // A fresh accessor is created on each call to reach the testing service.
            ITestManagementService testingService = new TestManagementServiceAccessor().getTestingService();
            html = TestStepsUtils.toHtml(testingService.getTestStepsKeys(this.object.getProjectId()), true);
        }

        // SAVE keeps the raw steps HTML, while any other target, such as COMPARE, gets the content
        // returned by renderDescription.
        if (builder.target().richTextRenderTarget() != RichTextRenderTarget.SAVE)
        {
            html = object.renderDescription(com.cydevia.core.util.types.Text.html(html), null).getContent();
        }
        builder.html(html);
    }
}
