/*
 * Builds smart hyperlinks to test runs under the "testrun" prototype, with short and long display
 * options. References are created in the scope's project. The long option renders the run with its
 * title and icon, and the short option with the icon only.
 */
package com.cydevia.alm.shared.rt.actions.links.parser;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunLink extends AbstractObjectModelLink<TestRun, TestRunReference, ShortAndLongOption> {

    public TestRunLink(@NotNull ReadOnlyTransaction transaction, @Nullable String currentProjectId) {
        super(transaction, currentProjectId, ShortAndLongOption.values());
    }

    private TestRunLink() {
    }

    @Override
    protected @NotNull String getPrototype() {
        return "testrun"; //$NON-NLS-1$
    }

    @Override
    protected @NotNull TestRunReference createReference(@NotNull final String name, @Nullable final String revision) {
        // Needs scope to be set before this runs, otherwise dereferencing it throws; the project
        // id is passed through ObjectUtils.notNull.
        return new TestRunReference(ObjectUtils.notNull(scope.projectId()), name, revision, null);
    }

    @Override
    public @NotNull LinkTypeEnum type() {
        return LinkTypeEnum.testRun;
    }

    @Override
    protected @Nullable Renderer<?> createRenderVersion(@NotNull TestRun testRun, @NotNull final ShortAndLongOption option) {
        if (option == ShortAndLongOption.LONG) {
            return testRun.render().withTitle().withIcon(true);
        } else if (option == ShortAndLongOption.SHORT) {
            return testRun.render().withIcon(true);
        }
        // Reached only for an option that is neither LONG nor SHORT; no renderer is produced.
        return null;
    }

}
