/*
 * Supplies the performance-tests form extension, which charts the durations of a test case's runs.
 * createData turns a persisted object and the section's attributes into
 * PerformanceTestsExtensionData. Both render paths pass that data to
 * PerformanceTestingChartGenerator to draw the chart. The server-side HTML path also appends a
 * link, built from the same data, that opens the chart as a standalone page. The database service
 * is injected when an instance is constructed and is handed to each chart generator.
 */
package com.cydevia.alm.ui.server.forms.extensions.impl;

import com.google.inject.Inject;
import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.client.forms.extensions.FormExtensionData;
import com.cydevia.alm.ui.client.forms.extensions.FormExtensionEnum;
import com.cydevia.alm.ui.client.forms.extensions.PerformanceTestsExtensionData;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.index.IDb;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PerformanceTestingFormExtension implements IFormGWTExtension {

    public static String ID = "performance-tests";
    private IDb dbService;

    /**
     * Member injection here calls setDB, so dbService is set before any other method runs.
     */
    public PerformanceTestingFormExtension() {
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    @Inject
    public void setDB(IDb db) {
        dbService = db;
    }

    private EasyURL constructUrl(PerformanceTestsExtensionData data) {
        final EasyURL url = new EasyURL();

        url.addPathParts("cydevia", "perf-testing");

        url.setQueryParam("testcase", data.testcase);

        // The standalone page gets twice the form height, so 200 becomes 400.
        url.setQueryParam("height", String.valueOf(data.height * 2));

        // Optional parameters are added only when they are set.
        if (data.query != null) {
            url.setQueryParam("query", data.query);
        }

        if (data.baselineDuration != null) {
            url.setQueryParam("baselineDurationFieldId", String.valueOf(data.baselineDuration));
        }

        if (data.adjustedBaselineDuration != null) {
            url.setQueryParam("adjustedBaselineDurationFieldId", String.valueOf(data.adjustedBaselineDuration));
        }

        return url;
    }

    private void initData(@NotNull final PerformanceTestsExtensionData data,
                          @NotNull final IPObject object,
                          @NotNull final Map<String, String> attributes) {
        // For an object loaded at an older revision, the URI comes from its head instance, so the
        // chart keys on the same test case; baseline values below are still read from the passed
        // object.
        IPObject objectFromHead = object.getRevision() != null ? object.getDataSvc().getVersionedInstance(object.getObjectId(), null) : object;

        data.testcase = objectFromHead.getUri().toString();

        // parseInt also throws NumberFormatException for a missing attribute, so both missing and
        // non-numeric heights fall back to 200.
        try {
            data.height = Integer.parseInt(attributes.get("height"));
        } catch (final NumberFormatException e) {
            data.height = 200;
        }

        // A missing or non-numeric width leaves data.width unchanged.
        try {
            data.width = Integer.parseInt(attributes.get("width"));
        } catch (final NumberFormatException e) {
            //ignore
        }

        data.query = attributes.get("query");

        final String baselineFieldId = attributes.get("baselineDurationFieldId");
        final String adjustedBaselineFieldId = attributes.get("adjustedBaselineDurationFieldId");

        data.baselineDuration = getBaselineDuration(object, baselineFieldId);
        data.adjustedBaselineDuration = getBaselineDuration(object, adjustedBaselineFieldId);

        data.baselineDurationLabel = getFieldLabel(object, baselineFieldId);
        data.adjustedBaselineDurationLabel = getFieldLabel(object, adjustedBaselineFieldId);
    }

    /**
     * Label fallback: null for a blank field id, then the field id itself if there is no prototype
     * or its name is blank, otherwise the prototype name.
     */
    @Nullable
    private String getFieldLabel(@NotNull final IPObject object,
                                 @Nullable final String fieldId) {
        if (StringUtils.isEmptyTrimmed(fieldId)) {
            return null;
        }

        ICustomField prototype = object.getCustomFieldPrototype(fieldId);
        if (prototype == null) {
            return fieldId;
        }

        String name = prototype.getName();
        if (StringUtils.isEmptyTrimmed(name)) {
            return fieldId;
        }

        return name;
    }

    /**
     * Parses the field value's string form, so "2.5" gives 2.5. A blank id, a missing value or
     * unparsable text gives null, and the chart then draws no line for that baseline.
     */
    private Double getBaselineDuration(final IPObject object, final String customFieldId) {
        if (ObjectUtils.emptyString(customFieldId)) {
            return null;
        }
        Object value = object.getCustomField(customFieldId);
        if (value != null) {
            try {
                return Double.parseDouble(value.toString());
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    @Override
    public String render(IPObject object, Map<String, String> attributes) {
        final PerformanceTestsExtensionData data = createData(object, attributes);
        final String content = renderContent(data);
        return content;
    }

    /**
     * Other data types are ignored and nothing is rendered.
     */
    @Override
    public void render(IHTMLBuilder builder, FormExtensionData data) {
        if (data instanceof PerformanceTestsExtensionData) {
            PerformanceTestsExtensionData performanceTestsExtensionData = (PerformanceTestsExtensionData) data;
            renderContent(builder, performanceTestsExtensionData, true);
        }
    }

    @Override
    public FormExtensionEnum getEnum() {
        return FormExtensionEnum.PerformanceTests;
    }

    @Override
    public PerformanceTestsExtensionData createData(IPObject object, Map<String, String> attributes) {
        PerformanceTestsExtensionData data = new PerformanceTestsExtensionData();
        data.setExtensionId(ID);

        // An unsaved object gets data with only the extension id, so testcase stays null and the
        // chart shows the missing-parameter message.
        if (object.isPersisted()) {
            initData(data, object, attributes);
        }

        return data;
    }

    public String renderContent(PerformanceTestsExtensionData data) {
        final IHTMLBuilder builder = (IHTMLBuilder) ServerUiContext.getInstance().createHtmlBuilderFor().gwt();

        // The open-in-new-tab link is added only when renderChart returned true, that is, when
        // chart building raised no exception.
        if (renderContent(builder, data, false)) {
            builder.appendHyperlinkStart(constructUrl(data).toEncodedURL(), "_blank", "cydevia-HyperlinkButton", "color:#369");
            builder.appendText(Localization.getString("form.workitem.extensions.performance.testing.servlet.openInNewTab"));
            builder.appendHTML("</a>");
        }

        return builder.toString();
    }

    private boolean renderContent(@NotNull final IHTMLBuilder builder, @NotNull final PerformanceTestsExtensionData data, boolean forPrint) {
        final HtmlFragmentBuilder builderFragment = builder.appendFragment();

        boolean isResult = new PerformanceTestingChartGenerator(dbService, data).renderChart(builderFragment);
        // The fragment is finished whether or not the chart rendered.
        builderFragment.finished();

        return isResult;
    }
}
