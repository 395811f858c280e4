/*
 * Registers the "xUnitFileImport" job type. getJobDescriptor declares 20 parameters, and
 * createJobUnit builds a TestResultsImportJobUnit that forwards each parameter value to the single
 * XUnitProcessor it owns. Every declared parameter id has a matching setter on the unit, for
 * example path to setPath and properties to setProperties. Those setters must run before
 * runInternal, which hands the processor the job's logger and name, executes it with the progress
 * monitor and converts the processor's status into a job status.
 */
package com.cydevia.alm.tracker.internal.testing;

import com.cydevia.alm.tracker.ITestResultsImportJobUnit;
import com.cydevia.alm.tracker.ITestsFileProcessor;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.BasicJobDescriptor;
import com.cydevia.platform.jobs.spi.JobParameterPrimitiveType;
import com.cydevia.platform.jobs.spi.PropertiesJobParameter;
import com.cydevia.platform.jobs.spi.SimpleJobParameter;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class XUnitFileSimpleJobFactory implements IJobUnitFactory {
    /**
     * Localized once, when the class is loaded, and shared by every descriptor this factory
     * builds.
     */
    private static final String JOB_LABEL = Localization.getString("cydevia.jobs.xUnitFileSimple"); //$NON-NLS-1$
    /**
     * Returned by getName as the identifier of this job unit type.
     */
    public static final String NAME = "xUnitFileImport"; //$NON-NLS-1$
    
    public String getName() {
        return NAME;
    }
    
    /**
     * Each call builds a new descriptor bound to the given unit and adds the parameters to its
     * root group in the order listed. Only the two maximum-defect parameters use the Integer type,
     * and properties is the only parameter that is not a simple one.
     */
    public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
        BasicJobDescriptor desc = new BasicJobDescriptor(JOB_LABEL, jobUnit);
        JobParameterPrimitiveType stringType = new JobParameterPrimitiveType("String", String.class);  //$NON-NLS-1$
        JobParameterPrimitiveType integerType = new JobParameterPrimitiveType("Integer", Integer.class);  //$NON-NLS-1$
        desc.addParameter(
                new SimpleJobParameter(desc.getRootParameterGroup(), "path", "Path", stringType)); //$NON-NLS-1$ //$NON-NLS-2$
        desc.addParameter(
                new SimpleJobParameter(desc.getRootParameterGroup(), "project", "Project", stringType)); //$NON-NLS-1$ //$NON-NLS-2$
        desc.addParameter(
                new SimpleJobParameter(desc.getRootParameterGroup(), "idPrefix", "ID Prefix", stringType)); //$NON-NLS-1$ //$NON-NLS-2$
        desc.addParameter(
                new SimpleJobParameter(desc.getRootParameterGroup(), "maxCreatedDefects", "Maximum of created defects", integerType)); //$NON-NLS-1$ //$NON-NLS-2$
        desc.addParameter(
                new SimpleJobParameter(desc.getRootParameterGroup(), "maxCreatedDefectsPercent", "Maximum of created defects in percentage", integerType)); //$NON-NLS-1$ //$NON-NLS-2$
        desc.addParameter(
                new SimpleJobParameter(desc.getRootParameterGroup(), "userAccountVaultKey", "User account vault key", stringType)); //$NON-NLS-1$ //$NON-NLS-2$
        desc.addParameter(
                new SimpleJobParameter(desc.getRootParameterGroup(), "templateTestRunId", "Template Test Run ID", stringType)); //$NON-NLS-1$ //$NON-NLS-2$
        desc.addParameter(
                new SimpleJobParameter(desc.getRootParameterGroup(), "templateTestCaseId", "Template Test Case Work Item ID", stringType)); //$NON-NLS-1$ //$NON-NLS-2$
        desc.addParameter(
                new SimpleJobParameter(desc.getRootParameterGroup(), "templateDefectId", "Template Defect Work Item ID", stringType)); //$NON-NLS-1$ //$NON-NLS-2$
        // The three regular expressions configure how the test run's id, group id and type are
        // derived. They are passed to the processor's setters of the same names.
        desc.addParameter(
                new SimpleJobParameter(desc.getRootParameterGroup(), "idRegex", "Regular expression for Test Run ID", stringType)); //$NON-NLS-1$ //$NON-NLS-2$
        desc.addParameter(
                new SimpleJobParameter(desc.getRootParameterGroup(), "groupIdRegex", "Regular expression for Test Run Group ID", stringType)); //$NON-NLS-1$ //$NON-NLS-2$
        desc.addParameter(
                new SimpleJobParameter(desc.getRootParameterGroup(), "typeRegex", "Regular expression for Test Run Type", stringType)); //$NON-NLS-1$ //$NON-NLS-2$
        // Parameters come in pairs: fieldN names a field and fieldNRegex gives the expression for
        // it, for N from 1 to 3.
        desc.addParameter(
                new SimpleJobParameter(desc.getRootParameterGroup(), "field1", "Field 1 to be filled by regular expression", stringType)); //$NON-NLS-1$ //$NON-NLS-2$
        desc.addParameter(
                new SimpleJobParameter(desc.getRootParameterGroup(), "field1Regex", "Regular expression for Field 1", stringType)); //$NON-NLS-1$ //$NON-NLS-2$
        desc.addParameter(
                new SimpleJobParameter(desc.getRootParameterGroup(), "field2", "Field 2 to be filled by regular expression ", stringType)); //$NON-NLS-1$ //$NON-NLS-2$
        desc.addParameter(
                new SimpleJobParameter(desc.getRootParameterGroup(), "field2Regex", "Regular expression for Field 2", stringType)); //$NON-NLS-1$ //$NON-NLS-2$
        desc.addParameter(
                new SimpleJobParameter(desc.getRootParameterGroup(), "field3", "Field 3 to be filled by regular expression", stringType)); //$NON-NLS-1$ //$NON-NLS-2$
        desc.addParameter(
                new SimpleJobParameter(desc.getRootParameterGroup(), "field3Regex", "Regular expression for Field 3", stringType)); //$NON-NLS-1$ //$NON-NLS-2$
        // The processor value is passed as a string to XUnitProcessor.setProcessor.
        desc.addParameter(
                new SimpleJobParameter(desc.getRootParameterGroup(), "processor", "Processor", stringType)); //$NON-NLS-1$ //$NON-NLS-2$
        desc.addParameter(
                new PropertiesJobParameter(desc.getRootParameterGroup(), "properties", "Custom properties for tests file processor."));  //$NON-NLS-1$ //$NON-NLS-2$
        return desc;
    }
    
    /**
     * Every call returns a new unit with this factory recorded as its creator.
     */
    public IJobUnit createJobUnit(String name) throws GenericJobException {
        return new TestResultsImportJobUnit(name, this);
    }
    
    /**
     * Holds no import logic of its own: each setter forwards to processor. name and testRunId are
     * the only values the unit keeps itself.
     */
    public static class TestResultsImportJobUnit extends AbstractJobUnit implements ITestResultsImportJobUnit {
        /**
         * Created together with the unit, so settings given to one unit never reach another unit's
         * processor.
         */
        private XUnitProcessor processor = new XUnitProcessor();
        private String name;
        private String testRunId;
        
        public TestResultsImportJobUnit(String name, IJobUnitFactory creator) {
            super(name, creator);
        }
        
        /**
         * The single path is wrapped in a one-element list, because the processor takes a list of
         * paths.
         */
        public void setPath(String path) {
            processor.setPaths(Arrays.asList(path));
        }
        
        public void setProject(String project) {
            processor.setProject(project);
        }

        public void setIdPrefix(String idPrefix) {
            processor.setIdPrefix(idPrefix);
        }
        
        /**
         * The boxed Integer is passed through as is, including null.
         */
        public void setMaxCreatedDefects(Integer maxCreatedDefects) {
            processor.setMaxCreatedDefects(maxCreatedDefects);
        }
        
        public void setMaxCreatedDefectsPercent(Integer maxCreatedDefectsPercent) {
            processor.setMaxCreatedDefectsPercent(maxCreatedDefectsPercent);
        }
        
        public void setUserAccountVaultKey(String userAccountVaultKey) {
            processor.setUserAccountVaultKey(userAccountVaultKey);
        }
        
        public void setTemplateTestRunId(String templateTestRunId) {
            processor.setTemplateTestRunId(templateTestRunId);
        }
        
        public void setTemplateTestCaseId(String templateTestCaseId) {
            processor.setTemplateTestCaseId(templateTestCaseId);
        }
        
        public void setTemplateDefectId(String templateDefectId) {
            processor.setTemplateDefectId(templateDefectId);
        }

        public void setIdRegex(String idRegex) {
            processor.setIdRegex(idRegex);
        }
        
        public void setGroupIdRegex(String groupIdRegex) {
            processor.setGroupIdRegex(groupIdRegex);
        }
        
        public void setTypeRegex(String typeRegex) {
            processor.setTypeRegex(typeRegex);
        }
        
        public void setField1(String field1) {
            processor.setField1(field1);
        }
        
        public void setField1Regex(String field1Regex) {
            processor.setField1Regex(field1Regex);
        }
        
        public void setField2(String field2) {
            processor.setField2(field2);
        }
        
        public void setField2Regex(String field2Regex) {
            processor.setField2Regex(field2Regex);
        }
        
        public void setField3(String field3) {
            processor.setField3(field3);
        }
        
        public void setField3Regex(String field3Regex) {
            processor.setField3Regex(field3Regex);
        }
        
        public void setProcessor(String value) {
            processor.setProcessor(value);
        }
        
        /**
         * Properties is a Map of Object to Object, hence the raw cast when copying. The
         * LinkedHashMap keeps the order in which the properties were iterated. Null properties are
         * passed on as a null map.
         */
        public void setProperties(Properties properties) {
            Map<String, String> map = null;
            if (properties != null) {
                map = new LinkedHashMap<String, String>();
                map.putAll((Map) properties);
            }
            processor.setProperties(map);
        }
        
        /**
         * A name set here overrides the one given to the constructor, and getName falls back to
         * the constructor name only while this is null.
         */
        @Override
        public void setName(String name) {
            this.name = name;
        }
        
        @Override
        public String getName() {
            return name != null ? name : super.getName();
        }
        
        /**
         * The run's id is kept so getTestRunId can report it. The run must be non-null, because
         * its id is read before anything else.
         */
        public void setTestRun(ITestRun testRun) {
            this.testRunId = testRun.getId();
            processor.setTestRun(testRun);
        }
        
        public String getTestRunId() {
            return testRunId;
        }

        public void setInput(List<ITestsFileProcessor.ReaderSource> sources) {
            processor.setInput(sources);
        }

        @Override
        protected IJobStatus runInternal(IProgressMonitor progressMonitor) {
            processor.setLogger(getLogger());
            processor.setJobName(getName());
            XUnitProcessor.Status status = processor.execute(progressMonitor);
            return toJobStatus(status);
        }

        /**
         * A failed processor status becomes a failed job status carrying the same message and
         * throwable; any other status becomes OK with the message.
         */
        private IJobStatus toJobStatus(XUnitProcessor.Status status) {
            if (status.isFailed()) {
                return getStatusFailed(status.getMessage(), status.getThrowable());
            }
            return getStatusOK(status.getMessage());
        }
    }
}
