/*
 * Wraps another xUnit results processor and checks how long passed tests took. The delegate first
 * imports results into the test run. Every passed record that has a duration and a test case is
 * then compared with a baseline duration read from the test case, and a record outside the allowed
 * range becomes a failure with an explanatory comment. The test run, properties and defect
 * template come in through the overridden setters, which also forward them to the delegate, so
 * they must be set before process is called. Each process call uses a fresh inner Processor, which
 * parses the thresholds, collects the records it failed and may create defects for them.
 */
package com.cydevia.alm.tracker.internal.testing;

import com.cydevia.alm.tracker.AbstractTestsFileProcessor;
import com.cydevia.alm.tracker.DelegatingTestsFileProcessor;
import com.cydevia.alm.tracker.ITestsFileProcessor;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Processor that compares duration of test execution with estimated bounds for test case
 */
public class PerformanceXUnitFileProcessor extends DelegatingTestsFileProcessor {

    /**
     * Keys in the properties map; both percentages are taken of the baseline duration, and the
     * absolute threshold is compared directly with the difference between duration and baseline.
     */
    public static final String PROPERTY_LOWER_PERCENTAGE = "lowerPercentage";
    public static final String PROPERTY_UPPER_PERCENTAGE = "upperPercentage";
    public static final String PROPERTY_ABSOLUTE_THRESHOLD = "absoluteThreshold";
    public static final String PROPERTY_CREATE_DEFECTS_FOR_TIME_OUT_OF_BOUNDS = "createDefectsForTimeOutOfBounds";
    public static final String PROPERTY_BASELINE_DURATION_FIELD = "baselineDurationFieldId";
    public static final String PROPERTY_ADJUSTED_BASELINE_DURATION_FIELD = "adjustedBaselineDurationFieldId";

    /**
     * Kept as the concrete type, besides the superclass reference, because the summary-defect
     * decision and the source names are asked of it directly.
     */
    private final AbstractTestsFileProcessor delegate;
    private final TestsManager manager;
    private ITestRun testRun;
    private Map<String, String> properties;

    private IWorkItem defectTemplate;

    public PerformanceXUnitFileProcessor(AbstractTestsFileProcessor processor, TestsManager manager) {
        super(processor);
        this.delegate = processor;
        this.manager = manager;
    }

    @Override
    public void setTestRun(ITestRun testRun) {
        super.setTestRun(testRun);
        this.testRun = testRun;
    }

    @Override
    public void setProperties(Map<String, String> properties) {
        super.setProperties(properties);
        this.properties = properties;
    }

    /**
     * The delegate runs first, so the records already hold its results; records it marked failed
     * are not checked again, since only passed ones qualify. Performance failures are added to the
     * delegate's failure count while the total and error counts are kept; for example, 3 delegate
     * failures plus 2 out-of-bounds records give 5.
     */
    @Override
    public ITestsFileProcessor.ResultsSummary process() {
        ITestsFileProcessor.ResultsSummary result = super.process();
        int failedCount = new Processor().process();
        return new ITestsFileProcessor.ResultsSummary(result.totalTests, result.totalFailures + failedCount, result.totalErrors);
    }

    /**
     * State lives here rather than in the outer class, so each process call starts with freshly
     * parsed settings and an empty failure list.
     */
    private class Processor {
        private float lowerPercentage;
        private float upperPercentage;
        private float absoluteThreshold;
        private boolean createDefects;
        private String baselineDurationFieldId;
        private String adjustedBaselineDurationFieldId;

        /**
         * Enum ids of the passed and failed results, read from the tests configuration once per
         * Processor.
         */
        private final String passedResultId;
        private final String failedResultId;

        private List<ITestRecord> failedRecords;

        private Processor() {
            this.passedResultId = manager.getConfiguration().getResultPassedEnumId();
            this.failedResultId = manager.getConfiguration().getResultFailedEnumId();
        }

        public int process() {
            this.failedRecords = new ArrayList<ITestRecord>();

            parseProperties();

            // Records without a duration, a test case or a result are skipped, as are records
            // whose result is not passed, so a record is never failed twice.
            for (ITestRecord record : testRun.getRecords()) {
                if (record.getDuration() != null
                        && record.getTestCase() != null
                        && record.getResult() != null
                        && passedResultId.equals(record.getResult().getId())) {

                    processRecord(record);
                }
            }

            if (createDefects) {
                createDefects();
            }

            return failedRecords.size();
        }

        private void processRecord(ITestRecord record) {
            IEnumOption result = record.getResult();
            // Repeats the passed-result check from process and returns early for any other result.
            if (result != null && !manager.getConfiguration().getResultPassedEnumId().equals(result.getId())) {
                return;
            }
            // With no baseline on the test case there is nothing to compare with, so the record
            // keeps its result.
            Float baselineDuration = getBaselineDuration(record);
            if (baselineDuration == null) {
                return;
            }
            float duration = record.getDuration();

            // Differences smaller than the absolute threshold are accepted whatever the
            // percentages say; with the default threshold of 0 no difference is strictly smaller,
            // so the bounds below decide.
            if (Math.abs(duration - baselineDuration) < absoluteThreshold) {
                return;
            }

            // Bounds are percentages of the baseline: with the defaults 0 and 110 and a baseline
            // of 10 the range is 0 to 11, so a duration of 12 fails and 11 passes. Faster runs
            // below the lower bound fail as well.
            float lower = (lowerPercentage * baselineDuration)/100;
            float upper = (upperPercentage * baselineDuration)/100;

            if (duration < lower || duration > upper) {
                failed(record, baselineDuration, duration);
            }
        }

        /**
         * Prefers the adjusted baseline field when it is configured and holds a value, otherwise
         * reads the plain baseline field; values are cast to Float, so both fields are expected to
         * hold floats.
         */
        private Float getBaselineDuration(ITestRecord record) {
            if (adjustedBaselineDurationFieldId != null) {
                Float adjustedDuration = (Float) record.getTestCase().getValue(adjustedBaselineDurationFieldId);
                if (adjustedDuration != null) {
                    return adjustedDuration;
                }
            }

            return (Float) record.getTestCase().getValue(baselineDurationFieldId);
        }

        /**
         * Switches the record to the failed result and replaces its comment with a slowdown or
         * speedup figure followed by the localized bounds message.
         */
        protected void failed(ITestRecord record, float baselineDuration, float duration) {
            record.setResult(failedResultId);

            String results = Localization.getString("core.testing.performanceTestOutOfBounds", new String[]{duration + "", lowerPercentage + "",
                    upperPercentage + "", baselineDuration + ""});

            String comment;
            // Deviation in whole percent: a duration of 12 against a baseline of 10 gives
            // 100*12/10-100 = 20 percent slowdown, and a duration of 8 gives 100-80 = 20 percent
            // speedup.
            if (duration > baselineDuration) {
                int slowdown = Math.round(100f * duration / baselineDuration - 100f);
                comment = Localization.getString("core.testing.performanceTestOutOfBounds.slowdown", new String[]{String.valueOf(slowdown)});
            } else {
                int speedup = Math.round(100f - 100f * duration / baselineDuration);
                comment = Localization.getString("core.testing.performanceTestOutOfBounds.speedup", new String[]{String.valueOf(speedup)});
            }

            comment += " " + results;

            record.setComment(Text.plain(comment));

            failedRecords.add(record);
        }

        /**
         * Asks the delegate about a summary defect using the run's record count, only the
         * performance failures and zero errors. Each failed record is then passed to the manager
         * with the stored defect template and the summary defect, which may be null.
         */
        private void createDefects() {
            final int totalTests = testRun.getRecordsCount();
            int totalFailures = failedRecords.size();

            IWorkItem summaryDefect = null;

            if (delegate.shouldCreateSummaryDefect(totalTests, totalFailures, 0)) {
                summaryDefect = testRun.updateSummaryDefect(delegate.getSourceNames(), totalFailures, 0, totalTests, defectTemplate);
            }

            for (ITestRecord record : failedRecords) {
                manager.processCreatedTestRecord(record, null, defectTemplate, summaryDefect);
            }
        }

        /**
         * Missing or empty properties fall back to defaults: lower 0, upper 110, threshold 0 and
         * defects on. The two field ids have no default and stay null when absent.
         */
        private void parseProperties() {
            lowerPercentage = parsePropertyAsFloat(PROPERTY_LOWER_PERCENTAGE, 0f);
            upperPercentage = parsePropertyAsFloat(PROPERTY_UPPER_PERCENTAGE, 110f);
            absoluteThreshold = parsePropertyAsFloat(PROPERTY_ABSOLUTE_THRESHOLD, 0f);
            createDefects = parsePropertyAsBoolean(PROPERTY_CREATE_DEFECTS_FOR_TIME_OUT_OF_BOUNDS, true);

            baselineDurationFieldId = properties.get(PROPERTY_BASELINE_DURATION_FIELD);
            adjustedBaselineDurationFieldId = properties.get(PROPERTY_ADJUSTED_BASELINE_DURATION_FIELD);
        }

        /**
         * Text that is not a number makes Float.parseFloat throw NumberFormatException, which ends
         * the whole check.
         */
        protected float parsePropertyAsFloat(String propertyName, float defaultValue) {
            String value = properties.get(propertyName);
            if (!ObjectUtils.emptyString(value)) {
                return Float.parseFloat(value);
            }
            return defaultValue;
        }

        /**
         * Boolean.parseBoolean reads any non-empty text other than "true", ignoring case, as
         * false.
         */
        protected boolean parsePropertyAsBoolean(String propertyName, boolean defaultValue) {
            String value = properties.get(propertyName);
            if (!ObjectUtils.emptyString(value)) {
                return Boolean.parseBoolean(value);
            }
            return defaultValue;
        }
    }

    /**
     * Forwarded to the delegate and also kept here for the defects this class creates.
     */
    @Override
    public void setDefectTemplate(IWorkItem wi) {
        delegate.setDefectTemplate(wi);
        this.defectTemplate = wi;
    }
}
