/*
 * Resolves a test run parameter, given as a project and test run id, at the revision chosen by the
 * base class. Outside the test runs space, an absent, blank or "@current" value gives null. Inside
 * it, the splitter is always handed the context project and the current document name as defaults,
 * unlike the plan converter's optional default. A failed lookup is a null value rather than an
 * error.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters.converters;

import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;
import com.cydevia.core.util.SingleSlashSplitter;

import org.jetbrains.annotations.NotNull;

public class TestRunConverter extends AbstractConverter<ITestRun> {
    private static final String TESTRUN_SPACE = "_testruns";

    public TestRunConverter(@NotNull MacroContext context) {
        super(context, null);
    }

    @Override
    @NotNull
    public Result<ITestRun> convert(@NotNull PlainMacroParameter value) {
        String projectAndId = value.getValue();
        
        if ("@current".equals(projectAndId) || StringUtils.isEmptyTrimmed(projectAndId)) {
            projectAndId = null;
        }

        boolean inTargetSpace = TESTRUN_SPACE.equals(context.getSpaceName());
        if (projectAndId == null && !inTargetSpace) {
            return Result.value(null);
        }
        
        String defaultId = context.getDocumentName();
        SingleSlashSplitter info = new SingleSlashSplitter(projectAndId, context.getProjectId(), defaultId);
        
        String projectId = info.getValue1();
        String id = info.getValue2();

        ITestRun value2 = null;

        if (projectId != null && id != null && !StringUtils.isEmptyTrimmed(id)) {
            String revision = getRevision();
            value2 = context.getObjectResolver().getTestRun(projectId, id, revision);
        }

        return Result.value(value2);
    }

}
