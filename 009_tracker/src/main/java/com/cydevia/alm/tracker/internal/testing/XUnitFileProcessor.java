/*
 * Imports xUnit XML reports into a test run by parsing the same reader sources twice with SAX.
 * process() first runs countFailures(), whose CheckHandler only tallies testcase, failure and
 * error elements. If any test cases were found, it may update a summary defect and then runs
 * createRecords(), whose CreateHandler turns each testcase element into a test record. The test
 * run, the templates and the summary defect are instance state shared by both passes. setTestRun
 * must therefore be called before process, and the summary defect is settled before the second
 * pass reads it.
 */
package com.cydevia.alm.tracker.internal.testing;

import com.cydevia.alm.tracker.AbstractTestsFileProcessor;
import com.cydevia.alm.tracker.ITestsFileProcessor;
import com.cydevia.alm.tracker.TestsConfiguration;
import com.cydevia.alm.tracker.internal.model.ITestRunInternal;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.platform.i18n.Localization;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * process calls createReader once per pass for each source, so each source must be able to hand
 * out a fresh reader every time it is asked.
 */
public class XUnitFileProcessor extends AbstractTestsFileProcessor {
    private static final String TESTCASE_EL = "testcase"; //$NON-NLS-1$
    private static final String ERROR_EL = "error";   //$NON-NLS-1$
    private static final String FAILURE_EL = "failure"; //$NON-NLS-1$
    private static final String TESTSUITE_EL = "testsuite"; //$NON-NLS-1$
    
    /**
     * The pattern requires a numeric zone offset, which xUnit suite timestamps do not carry, so
     * CreateHandler appends "+0000" before parsing.
     */
    private static final DateFormat TIMESTAMP_FORMAT = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")); //$NON-NLS-1$
    private final TestsManager manager;
    /**
     * Stays null until setTestRun runs; process dereferences it unconditionally.
     */
    private ITestRunInternal testRun;
    private IWorkItem testCaseTemplate;
    private IWorkItem defectTemplate;
    /**
     * Assigned only when process decides a summary defect is needed; every record created in the
     * second pass receives whatever value it holds.
     */
    private IWorkItem summaryDefect;
    /**
     * Built from the configuration at construction time, which is also when the result mappings
     * are read from system properties.
     */
    private XUnitResultMapper resultMapper;

    public XUnitFileProcessor(TestsManager manager, TestsConfiguration configuration) {
        super(configuration);
        this.manager = manager;
        this.resultMapper = new XUnitResultMapper(configuration);
    }
    
    @Override
    public ResultsSummary process() {
        CheckHandler checkHandler = countFailures();
        if (checkHandler.totalTests > 0) {
            if (shouldCreateSummaryDefect(checkHandler.totalTests, checkHandler.totalFailures,
                    checkHandler.totalErrors)) {
                // Must happen before createRecords, because each record created there is linked to
                // summaryDefect.
                updateSummaryDefect(checkHandler, testRun);
            }
            createRecords();
        }
        testRun.save();
        return new ResultsSummary(checkHandler.totalTests, checkHandler.totalFailures, checkHandler.totalErrors);
    }

    /**
     * Second pass: each source gets a fresh CreateHandler, so state about an open test case never
     * carries over from one file into the next.
     */
    public void createRecords() {
        for (ReaderSource readerSource : readerSources) {
            Reader reader = null;
            try {
                reader = readerSource.createReader();
                parseFile(reader, new CreateHandler());
            } catch (FileNotFoundException e) {
                throw new UserFriendlyRuntimeException(Localization.getString("core.testing.fileNotFound", //$NON-NLS-1$
                        new String[] { readerSource.getPath() }));
            } catch (IOException e) {
                throw new UserFriendlyRuntimeException(Localization.getString(
                        "core.testing.fileProcessingFailed", new String[] { readerSource.getPath() }), e); //$NON-NLS-1$
            } finally {
                // reader is still null when createReader threw. Close failures are swallowed, so a
                // failing close neither replaces an exception already in flight nor aborts the
                // remaining sources.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * First pass: one CheckHandler is shared by all sources, so its totals add up over every file.
     * For example, two files with 2 and 3 testcases give totalTests 5.
     */
    public CheckHandler countFailures() {
        CheckHandler checkHandler = new CheckHandler();
        for (ReaderSource readerSource : readerSources) {
            Reader reader = null;
            try {
                reader = readerSource.createReader();
                parseFile(reader, checkHandler);
            } catch (FileNotFoundException e) {
                throw new UserFriendlyRuntimeException(Localization.getString("core.testing.fileNotFound", //$NON-NLS-1$
                        new String[] { readerSource.getPath() }));
            } catch (IOException e) {
                throw new UserFriendlyRuntimeException(Localization.getString(
                        "core.testing.fileProcessingFailed", new String[] { readerSource.getPath() }), e); //$NON-NLS-1$
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return checkHandler;
    }

    public void setProperties(Map<String, String> properties) {
    }

    public void setTestRun(ITestRun testRun) {
        this.testRun = (ITestRunInternal) testRun;
    }

    public void setTestCaseTemplate(IWorkItem wi) {
        this.testCaseTemplate = wi;
    }

    public void setDefectTemplate(IWorkItem wi) {
        this.defectTemplate = wi;
    }

    private void updateSummaryDefect(CheckHandler handler, ITestRun testRun) {
        this.summaryDefect = testRun.updateSummaryDefect(getSourceNames(), handler.totalFailures,
                handler.totalErrors, handler.totalTests, defectTemplate);
    }

    /**
     * A new factory and parser are created per call. SAXExceptions become a user-friendly error
     * carrying the parser's message. RuntimeExceptions are rethrown unchanged, so user-friendly
     * errors raised inside the handlers reach the caller as they are. Any other checked exception,
     * such as a parser configuration or read error, is wrapped in a plain RuntimeException.
     */
    private void parseFile(Reader reader, DefaultHandler handler) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // xUnit reports do not need external entities
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            SAXParser parser = factory.newSAXParser();
            InputSource input = new InputSource(reader);
            parser.parse(input, handler);
        } catch (SAXException e) {
            throw new UserFriendlyRuntimeException(Localization.getString(
                    "core.testing.failedToParseXUnitFile", new String[] { e.getMessage() }), e); //$NON-NLS-1$
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts elements by qualified name wherever they appear, not only inside a testcase. A
     * testcase holding both a failure and an error adds to both totals.
     */
    private class CheckHandler extends DefaultHandler {
        private int totalFailures = 0;
        private int totalErrors = 0;
        private int totalTests = 0;
        
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            if (FAILURE_EL.equals(qName)) {
                totalFailures++;
            }
            if (ERROR_EL.equals(qName)) {
                totalErrors++;
            }
            if (TESTCASE_EL.equals(qName)) {
                totalTests++;
            }
        }
    }

    /**
     * Holds the state of the testcase element currently open. startElement and characters fill
     * these fields, and the closing testcase tag consumes and clears them.
     */
    private class CreateHandler extends DefaultHandler {
        private IWorkItem lastTestCase;
        private String message;
        private String type;
        private StringBuilder details;
        private String detailsTag;
        private boolean insideDetailsElement;
        /**
         * Closing any testsuite resets this to null, so with nested suites the inner suite's end
         * also clears the outer suite's timestamp.
         */
        private Date suiteTimestamp;
        private Float time;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            if (TESTCASE_EL.equals(qName)) {
                try {
                    // The work item is found or created by the id "classname.name", with the test
                    // case template used for new items. Failures are rethrown as RuntimeException,
                    // which parseFile passes on unchanged.
                    lastTestCase = manager.createOrFindTestCaseWorkItem(getTestCaseId(attributes),
                            testCaseTemplate);
                    time = ObjectHelper.getFloat(attributes.getValue("time"), null); //$NON-NLS-1$
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else if (TESTSUITE_EL.equals(qName)) {
                String timestampStr = attributes.getValue("timestamp"); //$NON-NLS-1$
                if (timestampStr != null) {
                    try {
                        // A zone-less value gets "+0000" appended so it matches the Z in the
                        // pattern and is read as UTC. A malformed value aborts the whole parse.
                        suiteTimestamp = TIMESTAMP_FORMAT.parse(timestampStr + "+0000"); //$NON-NLS-1$
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                }
            } else if (lastTestCase != null && isDetailsElement(qName)) {
                insideDetailsElement = true;
                detailsTag = qName;
                details = new StringBuilder();
                type = attributes.getValue("type"); //$NON-NLS-1$
                message = attributes.getValue("message"); //$NON-NLS-1$
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Clearing the flag stops characters() from appending text that follows the details
            // element, such as whitespace before the closing testcase tag.
            if (isDetailsElement(qName)) {
                insideDetailsElement = false;
            }
            if (TESTSUITE_EL.equals(qName)) {
                suiteTimestamp = null;
            } else if (lastTestCase != null && TESTCASE_EL.equals(qName)) {
                // detailsTag is still null when the testcase had no failure or error, and the
                // mapper turns that into the passed result.
                String resultEnumId = resultMapper.getResultEnumId(detailsTag, 
                        details != null ? details.toString() : null);
                // For a persisted run with a data revision, the result is executed immediately
                // through the manager. A false return means the test case was already executed,
                // and the whole import stops with an error.
                if (testRun.isPersisted() && testRun.getDataRevision() != null) {
                    boolean executed = manager.executeTestCase(testRun, null, null, suiteTimestamp, time, 
                            lastTestCase, 0, new TestCaseResultData(resultEnumId, createCommentText(), 
                                    new ArrayList<>()), defectTemplate, true, 
                                    summaryDefect, null);
                    if (!executed) {
                        throw new UserFriendlyRuntimeException(Localization.getString(
                                "core.testing.testCaseAlreadyExecuted", new String[] { lastTestCase.getId() })); //$NON-NLS-1$
                    }
                } else {
                    // Otherwise the result is collected in the run through its record builder,
                    // with iteration -1 and no executing user; process saves the run afterwards.
                    testRun.fillRecord().testCase(lastTestCase).iteration(-1).testRunRevision(null)
                        .executedBy(null).executed(suiteTimestamp).duration(time).result(resultEnumId)
                        .comment(createCommentText()).defectTemplate(defectTemplate)
                        .summaryDefect(summaryDefect).resultData(null).finish();
                }
                // Reset here so the next testcase starts without details, and so failure elements
                // found between test cases are ignored.
                lastTestCase = null;
                type = null;
                message = null;
                details = null;
                detailsTag = null;
                time = null;
            }
        }

        private boolean isDetailsElement(String qName) {
            if (!FAILURE_EL.equals(qName)) {
                if (!ERROR_EL.equals(qName)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (insideDetailsElement) {
                details.append(ch, start, length);
            }
        }

        /**
         * Each part passes through HTMLHelper.convertPlainToHTML, and an empty line separates
         * consecutive parts. For example, type "AssertionError", message "expected 1" and details
         * "trace" give "AssertionError<br/><br/>expected 1<br/><br/>trace".
         */
        private Text createCommentText() {
            StringBuilder content = new StringBuilder();
            if (!ObjectUtils.emptyString(type)) {
                content.append(HTMLHelper.convertPlainToHTML(type) + "<br/>"); //$NON-NLS-1$
            }
            if (!ObjectUtils.emptyString(message)) {
                if (content.length() > 0) {
                    content.append("<br/>"); //$NON-NLS-1$
                }
                content.append(HTMLHelper.convertPlainToHTML(message) + "<br/>"); //$NON-NLS-1$
            }
            if (content.length() > 0) {
                content.append("<br/>"); //$NON-NLS-1$
            }
            String detailsStr = details != null ? details.toString() : null;
            if (!ObjectUtils.emptyString(detailsStr)) {
                content.append(HTMLHelper.convertPlainToHTML(detailsStr));
            }
            return Text.html(content.toString());
        }

        /**
         * For example, classname "a.FooTest" and name "testBar" give "a.FooTest.testBar". A
         * missing attribute yields null from getValue and appears as the text "null" in the id.
         */
        private String getTestCaseId(Attributes attributes) {
            String classname = attributes.getValue("classname"); //$NON-NLS-1$
            String name = attributes.getValue("name"); //$NON-NLS-1$
            return classname + '.' + name;
        }
    }
}
