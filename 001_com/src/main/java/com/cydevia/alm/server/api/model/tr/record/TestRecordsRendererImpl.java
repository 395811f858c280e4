/*
 * Renders every test record of a test run by handing a fresh fragment builder and the inherited
 * withLinks flag to TestRunTransformer. The transformer returns an HTML string, which is then
 * appended to the target builder as markup.
 */
package com.cydevia.alm.server.api.model.tr.record;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.web.server.transformer.TestRunTransformer;

import org.jetbrains.annotations.NotNull;

public class TestRecordsRendererImpl extends EmptyRenderer<Renderer> {
    @NotNull
    private final ITestRun testRun;

    public TestRecordsRendererImpl(@NotNull UiContext context, @NotNull ITestRun testRun) {
        super(context);

        this.testRun = testRun;
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder) {
        String html = new TestRunTransformer(
                testRun).renderTestRecordsField(builder.createNewFragmentBuilder(), this.withLinks);

        builder.html(html);
    }


}
