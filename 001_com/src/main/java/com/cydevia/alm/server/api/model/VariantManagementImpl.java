/*
 * Loads a variant description model for a work item through an optional provider and converts the
 * provider's problems and feature sets into the shared API types. It also stops an external
 * variants server process and then deletes that server's project data folder. The provider is set
 * only through optional Guice injection, so without a binding the field stays null and variant
 * returns null. Timing and debug logging happen only when debug logging is enabled.
 */
package com.cydevia.alm.server.api.model;

import com.google.inject.Inject;
import com.cydevia.alm.shared.api.model.variant.internal.VariantDescriptionModel;
import com.cydevia.alm.shared.api.model.variant.internal.VariantManagement;
import com.cydevia.alm.shared.api.model.variant.internal.VariantProblem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictCollection;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.spi.variantmanagement.IVariantDescriptionModel;
import com.cydevia.alm.tracker.spi.variantmanagement.IVariantManagementProvider;
import com.cydevia.alm.tracker.spi.variantmanagement.IVariantProblem;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.logging.Logger;
import com.sun.istack.internal.Nullable;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.jetbrains.annotations.NotNull;

public class VariantManagementImpl implements VariantManagement
{
    private static final Logger log = Logger.getLogger(VariantManagementImpl.class);

    /**
     * Stays null until Guice calls the optional setter, so variant checks it on every call instead
     * of assuming it was injected.
     */
    @Nullable
    private IVariantManagementProvider variantManagementProvider;
    @SuppressWarnings("unused")
    @Nullable
    private VariantDescriptionModel variantsDefinitionModel;

    /**
     * optional=true lets injection succeed when no provider is bound; in that case the setter is
     * never called.
     */
    @Inject(optional=true)
    public void setVariantsAnalyzer(@NotNull IVariantManagementProvider variantsAnalyzer) {
        variantManagementProvider = variantsAnalyzer;
    }

    @Override
    @Nullable public VariantDescriptionModel variant(@NotNull WorkItemReference variantItem)
    {
        if (variantManagementProvider == null) {
            log.error("No IVariantManagementProvider available, can't load variant description model.");
            return null;
        }

        // The timer exists only when debug logging is on. The closing debug line tests the timer
        // for null instead of checking the log level again.
        MeasureTime duration = null;
        if (log.isDebugEnabled()) {
            duration = new MeasureTime();
            log.debug("Loading variant descrition model for " + variantItem + " using provider " + variantManagementProvider.getClass());
        }
        StrictList<VariantProblem> problems = new StrictListImpl<>();

        // The provider is queried by the reference's project id together with its item id.
        IVariantDescriptionModel model = variantManagementProvider.getVariantDefinitionModel(variantItem.projectId(), variantItem.id());
        if (model == null) {
            return null;
        }

        // Each provider problem becomes a VariantProblem with its severity mapped, and its
        // affected feature ids are copied into a new list.
        for (IVariantProblem problem: model.getProblems()) {
            IVariantProblem.Severity severity = problem.getSeverity();
            problems.add(new VariantProblem(problem.getProblemMessage(), mapSeverity(severity), new StrictListImpl<>(problem.getAffectedFeatureIds())));
        }
        StrictCollection<String> implicitFeatures = new StrictHashSet<>(model.getImplicitlySelectedFeatures());
        StrictCollection<String> autoFeatures = new StrictHashSet<>(model.getAutoSelectedFeatures());
        if (null != duration)
            log.debug("Loading variant descrition model for " + variantItem + " took: " + duration);
        return new VariantDescriptionModel(problems, implicitFeatures, autoFeatures);
    }

    /**
     * Maps INFO, WARNING and ERROR to the same-named shared severity. Any other constant falls out
     * of the switch into the IllegalArgumentException, and a null argument makes the switch throw
     * NullPointerException.
     */
    @NotNull
    private VariantProblem.Severity mapSeverity(@NotNull IVariantProblem.Severity internalSeverity)
    {
        switch (internalSeverity) {
            case INFO:
                return VariantProblem.Severity.INFO;
            case WARNING:
                return VariantProblem.Severity.WARNING;
            case ERROR:
                return VariantProblem.Severity.ERROR;
        }
        throw new IllegalArgumentException("Invalid severity " + internalSeverity);
    }

    @Override
    public void stopVariantsServer() {
        // Reading com.cydevia.data without a null check means Paths.get throws when the property
        // is not set.
        Path cydeviaDataPath = Paths.get(System.getProperty("com.cydevia.data"));
        // The dedicated property wins when set. Otherwise the folder is a fixed subfolder of the
        // data path, so a data path of /srv/data gives /srv/data/purevariants after normalizing.
        String projectsDataFolder = System.getProperty("com.cydevia.purevariants.server.projects.data.folder", Paths.get(cydeviaDataPath.toString(), "purevariants").normalize().toString());
        // Detection is a case-insensitive substring match on os.name. For example, "Windows 10"
        // lowercases to "windows 10", which contains "win".
        boolean isWin = System.getProperty("os.name").toLowerCase().indexOf("win") > -1;
        Process kill;
        try {
            // Kill the variants server process, then remove its project data folder
            if (isWin) {
                // The /F switch forces termination of every process whose image name matches.
                kill = Runtime.getRuntime().exec("taskkill /F /IM variantsd.exe");
            } else {
                // pkill signals every process whose name matches the pattern.
                kill = Runtime.getRuntime().exec("pkill variantsd");
            }
            // Blocks until the kill command has exited, so the folder is removed only after
            // termination has been requested.
            kill.waitFor();
            deletePureVariantsFiles(Paths.get(projectsDataFolder));

        } catch (Exception e) {
            log.error(e);
            throw new UserFriendlyRuntimeException(e.getLocalizedMessage());
        }
    }

    /**
     * Deletes the tree bottom-up and does nothing when the path does not exist. The first failed
     * delete throws IOException and ends the walk.
     */
    private void deletePureVariantsFiles(@NotNull Path path) throws IOException
    {
        if (Files.exists(path)) {
            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    // Runs after all of the directory's entries have been visited, so the
                    // directory is empty by then. It also runs for the root, which removes the
                    // folder itself.
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }
}
