/*
 * Static helpers the servlet calls inside its transactions to build Word import dialog data and to
 * turn a stored template back into client rules; the private constructor blocks instances.
 */
package com.cydevia.alm.ui.server.importer;

import com.cydevia.alm.tracker.importer.docanalysis.configuration.ConfigurationException;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IConfiguration;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.portal.shared.importer.ImportRule;
import com.cydevia.portal.shared.importer.JSWordImportData;
import com.cydevia.portal.shared.navigation.IScope;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WordImportServiceProvider {

    private WordImportServiceProvider() {
    }

    @Nullable
    public static JSWordImportData getWordImportData(@NotNull final String filePath, @Nullable String configName,
            @NotNull IScope scope) {
        // A fresh processor is built for each call, and its result may be null.
        return new WordImportDataProcessor(filePath, configName, scope).getData();
    }

    @NotNull
    public static List<ImportRule> getWorkItemRules(String configName, IScope scope) {
        // A null template name gives an empty mutable list, so the dialog starts with no rules.
        if (configName == null) {
            return new ArrayList<ImportRule>();
        }
        ITrackerProject project = WordImportServiceImpl.toProject(scope);
        IConfiguration analyzerConfig = null;
        try {
            // A ConfigurationException from reading the template is wrapped in WrapperException.
            analyzerConfig = WordImportServiceImpl.createWorkItemRules(configName, project);
        } catch (ConfigurationException ex) {
            throw new WrapperException(ex);
        }
        WordImportTransformer transformer = new WordImportTransformer(project);
        return transformer.transformRulesToJS(analyzerConfig);
    }
}
