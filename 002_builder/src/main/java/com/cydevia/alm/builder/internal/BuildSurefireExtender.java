/*
 * Build extender that totals Surefire-style test reports for a build. For each build artifact it
 * takes the POM file attached as local.pom and lists TEST-*.xml files in target/surefire-reports
 * beside it. It sums the tests, failures, errors and skipped attributes of each report's root
 * element into one TestCounter. The totals are logged and stored on the build as a
 * BuildTestResults structure, which needs the data service injected first. Exceptions are caught
 * at each level, so a bad report, a missing directory or an artifact without a POM only loses its
 * own share.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.internal.model.IInternalBuild;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.model.IBuildTestResults;
import com.cydevia.alm.builder.spi.IBuildExtender;
import com.cydevia.alm.builder.spi.IContextualBuildArtifact;
import com.cydevia.alm.builder.spi.IContextualBuildArtifactRepository;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.persistence.IDataService;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BuildSurefireExtender implements IBuildExtender {
    
    private IDataService dataService;

    @SuppressWarnings("unused")
    public void setDataService(IDataService dataService) {
        this.dataService = dataService;
    }
    
    public void execute( IExtenderContext context ) {
        TestCounter counter = new TestCounter();
                
        IContextualBuildArtifactRepository ctxRepo = context.getContextualBuildArtifactRepository();
        for ( Iterator iter = context.getBuildArtifacts().iterator(); iter.hasNext(); ) {
            IBuildArtifact artifact = (IBuildArtifact) iter.next();
            IContextualBuildArtifact ctxArtifact = ctxRepo.getContextualBuildArtifact( artifact );
            addTestResultFromArtifact( counter, ctxArtifact );
        }
        
        ILogger log = context.getLogger();
        String msg = 
            "Tester reports " + counter.failuresCount + " failure(s) and " + counter.errorsCount + " error(s)" +
            " for "  + counter.testsCount + " test(s) (" + counter.skippedCount + " test(s) skipped)";
        // Logged at info only when there are no failures and no errors; skipped tests alone never
        // raise it to error. For example, a report with 10 tests and 1 failure plus one with 5
        // tests and 2 skipped is logged as an error with 1 failure, 0 errors, 15 tests and 2
        // skipped.
        if ( counter.failuresCount <= 0 && counter.errorsCount <= 0 ) {
            log.info( msg );
        } else {
            log.error( msg );
        }
        
        IInternalBuild build = (IInternalBuild) context.getBuild();
        IBuildTestResults results = (IBuildTestResults)dataService.createStructureForTypeId( build, "BuildTestResults", new HashMap() );
        results.setErrorCount( counter.errorsCount );
        results.setFailureCount( counter.failuresCount );
        results.setSkippedCount( counter.skippedCount );
        results.setTestCount( counter.testsCount );
        build.setBuildTestResults( results );
    }

    @SuppressWarnings("unused")
    public void postExecute( IExtenderContext context ) {
        // empty
    }

    /**
     * Mutable running totals shared by the helper methods during one execute call.
     */
    private static final class TestCounter {
        
        public int testsCount = 0;
        public int failuresCount = 0;
        public int errorsCount = 0;
        public int skippedCount = 0;
        
        public TestCounter() {
            // empty
        }
    }

    private static final String ATTR_ERRORS = "errors";
    private static final String ATTR_SKIPPED = "skipped";
    private static final String ATTR_TESTS = "tests";
    private static final String ATTR_FAILURES = "failures";

    private void addTestResult( TestCounter counter, File resultXML ) {
        try {
            Document doc = DOMHelper.parseDocument( resultXML );
            Element suiteElem = doc.getDocumentElement();    
            // Attribute values go through ObjectHelper.getInt with 0 as the default, and each
            // count is added to the totals from earlier reports.
            counter.testsCount += ObjectHelper.getInt( DOMHelper.getAttributeValue( suiteElem, ATTR_TESTS ), 0 );
            counter.failuresCount += ObjectHelper.getInt( DOMHelper.getAttributeValue( suiteElem, ATTR_FAILURES ), 0 );
            counter.errorsCount += ObjectHelper.getInt( DOMHelper.getAttributeValue( suiteElem, ATTR_ERRORS ), 0 );
            counter.skippedCount += ObjectHelper.getInt( DOMHelper.getAttributeValue( suiteElem, ATTR_SKIPPED ), 0 );
        } catch ( Exception e ) { 
            // keep going
        }
    }
    
    private static final String TEST_RESULT_PREFIX = "TEST-";
    private static final String TEST_RESULT_SUFFIX = ".xml";

    private void addTestResultDir( TestCounter counter, File dir ) {
        try {
            // File.listFiles returns null when the path is not a directory or cannot be read; the
            // loop then throws, and the catch skips that directory.
            File resultFiles[] = dir.listFiles(
                    new FilenameFilter() {
                        public boolean accept( File dir, String name ) { 
                            if ( name.startsWith( TEST_RESULT_PREFIX ) && name.endsWith( TEST_RESULT_SUFFIX ) ) return true;
                            return false;
                        }
                    }
                );
            for ( File resultXML: resultFiles ) {
                addTestResult( counter, resultXML );
            }
        } catch ( Exception e ) { 
            // keep going
        }
    }

    /**
     * Resolved against the POM's directory, so app/pom.xml leads to app/target/surefire-reports.
     */
    private static final String SUREFIRE_REPORTS_DIR = new StringBuilder("target").append(File.separator).append("surefire-reports").toString();

    private void addTestResultFromArtifact( TestCounter counter, IContextualBuildArtifact artifact ) {
        try {
            File pomFile = (File) artifact.getAttachedValue( "local.pom" );
            // An artifact without an attached POM contributes nothing; if another type is
            // attached, the cast throws into the catch.
            if ( pomFile == null ) return;
            
            addTestResultDir( counter, new File( pomFile.getParentFile(), SUREFIRE_REPORTS_DIR ) );
        } catch ( Exception e ) { 
            // keep going
        }
    }
}
