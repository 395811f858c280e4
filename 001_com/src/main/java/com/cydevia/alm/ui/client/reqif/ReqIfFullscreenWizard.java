/*
 * Builds fullscreen ReqIF import and export wizards as ordered page lists handed to
 * FullscreenWizard.create. All pages of one wizard receive the same
 * SpecificationConfigurationsData instance, which is how earlier pages pass their settings on to
 * the result page. The import wizard starts from an empty data set. The two public export
 * factories build the data from either one document or a map of documents, and both end in the
 * private exportWizard, differing only in the bulk flag. Titles come from localization keys chosen
 * by getTitle.
 */
package com.cydevia.alm.ui.client.reqif;

import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.reqif.CydeviaConfigurationData;
import com.cydevia.alm.shared.reqif.ReqIfConfigurationData;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationData;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationsData;
import com.cydevia.alm.shared.reqif.pages.ExportMainConfiguration;
import com.cydevia.alm.shared.reqif.pages.ImportMainConfigurationModel;
import com.cydevia.alm.shared.reqif.pages.ReqIfExportResultPage;
import com.cydevia.alm.shared.reqif.pages.ReqIfImportResultPage;
import com.cydevia.alm.shared.reqif.pages.ReqIfImportTargetModel;
import com.cydevia.alm.ui.client.wizard.FullscreenWizard;
import com.cydevia.alm.ui.client.wizard.WizardPage;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ReqIfFullscreenWizard {
    /**
     * Pages run in list order: target selection, main configuration, then result. All three hold
     * the same data object, so the result page works on whatever the earlier pages filled in.
     */
    @NotNull
    public static FullscreenWizard importWizard(@Nullable String spaceHint, @NotNull String reqIfFile, @NotNull ICallback<FullscreenWizard> cancelCallback) {
        SpecificationConfigurationsData data = SpecificationConfigurationsData.createEmpty();
        StrictListImpl<WizardPage> pages = new StrictListImpl<>();
        pages.add(new ReqIfImportTargetModel(spaceHint, reqIfFile, data));
        pages.add(new ImportMainConfigurationModel(data));
        pages.add(new ReqIfImportResultPage(data));
        return FullscreenWizard.create(getTitle(true), pages, cancelCallback);
    }

    /**
     * Single-document export wraps the given document and the caller's ReqIF configuration in a
     * one-element specification list and opens the non-bulk wizard.
     */
    public static FullscreenWizard exportWizard(@NotNull String projectId, @NotNull String space, @NotNull String document, @NotNull String documentTitle,
            @NotNull ReqIfConfigurationData reqIfConfigurationData, @NotNull ICallback<FullscreenWizard> cancelCallback) {
        CydeviaConfigurationData cydeviaConfig = new CydeviaConfigurationData(space, document, documentTitle);
        SpecificationConfigurationData specificationConfiguration = new SpecificationConfigurationData(cydeviaConfig, reqIfConfigurationData, documentTitle);
        SpecificationConfigurationsData data = new SpecificationConfigurationsData(new StrictListImpl<>(new SpecificationConfigurationData[]{specificationConfiguration}));
        return exportWizard(projectId, cancelCallback, data, false);
    }

    /**
     * Bulk export: documents maps document identifiers to titles, and each entry becomes one
     * specification. An empty map yields a wizard with no specifications.
     */
    public static FullscreenWizard exportWizard(@NotNull String projectId, @NotNull String space, @NotNull Map<String, String> documents,
            @NotNull ICallback<FullscreenWizard> cancelCallback) {

        // The same ReqIfConfigurationData reference is passed to every specification built in the
        // loop below.
        ReqIfConfigurationData reqIfConfig = new ReqIfConfigurationData();

        StrictListImpl<SpecificationConfigurationData> specificationConfigurations = new StrictListImpl<>();
        // Specifications follow the map's key iteration order, so the caller's map type decides
        // their order.
        for (String document : documents.keySet()) {
            CydeviaConfigurationData cydeviaConfig = new CydeviaConfigurationData(space, document, documents.get(document));
            SpecificationConfigurationData specificationConfiguration = new SpecificationConfigurationData(cydeviaConfig, reqIfConfig, documents.get(document));
            specificationConfigurations.add(specificationConfiguration);
        }

        SpecificationConfigurationsData data = new SpecificationConfigurationsData(specificationConfigurations);
        return exportWizard(projectId, cancelCallback, data, true);
    }

    /**
     * Shared tail of both export factories. isBulk reaches only the configuration page, while the
     * result page gets the project id and the same data.
     */
    private static FullscreenWizard exportWizard(@NotNull String projectId, @NotNull ICallback<FullscreenWizard> cancelCallback,
            @NotNull SpecificationConfigurationsData data, boolean isBulk) {
        StrictListImpl<WizardPage> pages = new StrictListImpl<>();
        pages.add(new ExportMainConfiguration(data, isBulk));
        pages.add(new ReqIfExportResultPage(projectId, data));
        return FullscreenWizard.create(getTitle(false), pages, cancelCallback);
    }

    @NotNull
    private static String getTitle(boolean isImport) {
        // true selects the import title key, and false selects the export title key.
        return isImport
                ? Localization.getString("dialog.reqif.importTitle")
                : Localization.getString("dialog.reqif.exportTitle");
    }

    /**
     * The private constructor blocks instances, so only the static factories are used.
     */
    private ReqIfFullscreenWizard() {
    }
}
