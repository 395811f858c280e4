/*
 * Collects test result input, either as raw XML strings or as ReaderSource objects, along with the
 * target test run, templates and defect limits. process() then reports counts of tests, failures
 * and errors. FileReaderSource reads a file as UTF-8 and derives its name from the path.
 * StringReaderSource wraps an in-memory string and has no path or name.
 */
package com.cydevia.alm.tracker;

import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public interface ITestsFileProcessor {

    void addContent(String xmlContent);

    /**
     * Adds sources of test results to be processed.
     */
    void addSources(List<ReaderSource> sources);

    void setTestRun(ITestRun testRun);

    void setMaxCreatedDefects(Integer defectsMax);

    void setMaxCreatedDefectsPercent(Integer defectsPercentMax);

    void setTestCaseTemplate(IWorkItem workItem);

    void setDefectTemplate(IWorkItem workItem);

    /**
     * @param properties
     *            properties used for processing
     */
    public void setProperties(Map<String, String> properties);

    ResultsSummary process();

    public static class ResultsSummary {
        public int totalTests;
        public int totalFailures;
        public int totalErrors;

        public ResultsSummary(int totalTests, int totalFailures, int totalErrors) {
            super();
            this.totalTests = totalTests;
            this.totalFailures = totalFailures;
            this.totalErrors = totalErrors;
        }
    }

    public interface ReaderSource {
        Reader createReader() throws IOException;

        String getPath();

        String getName();
    }

    public static class FileReaderSource implements ReaderSource {
        private File file;
        private String path;

        /**
         * Reports the absolute path, so getName returns the bare file name. A null file fails here
         * because getAbsolutePath is called on it.
         */
        public FileReaderSource(File file) {
            this(file, file.getAbsolutePath());
        }

        public FileReaderSource(File file, String path) {
            this.file = file;
            this.path = path;
        }

        public File getFile() {
            return file;
        }

        /**
         * Each call opens a new stream, which the caller must close. Bytes are decoded as UTF-8
         * regardless of the platform default.
         */
        @Override
        public Reader createReader() throws IOException {
            return new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public String getName() {
            // Cuts after the later of the last '/' or '\', so both separators work; for example,
            // C:\res/a\TEST-x.xml gives TEST-x.xml. A path with no separator is returned whole,
            // and a null path stays null.
            String path = getPath();
            String fileName = path;
            if (path != null) {
                int idx = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
                if (idx >= 0) {
                    fileName = path.substring(idx + 1);
                }
            }
            return fileName;
        }
    }

    public static class StringReaderSource implements ReaderSource {
        private String s;

        public StringReaderSource(String s) {
            this.s = s;
        }

        @Override
        public Reader createReader() throws IOException {
            return new StringReader(s);
        }

        /**
         * In-memory content has no path or name, so both getters return null.
         */
        @Override
        public String getPath() {
            return null;
        }

        @Override
        public String getName() {
            return null;
        }
    }

}
