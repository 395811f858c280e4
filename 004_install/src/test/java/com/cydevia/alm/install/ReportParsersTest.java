package com.cydevia.alm.install;

import com.cydevia.alm.install.parsers.AbstractReportParser;
import com.cydevia.alm.install.parsers.ReportParserFactory;

import static com.cydevia.alm.install.TestFiles.write;
import static com.cydevia.alm.install.TestFiles.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Report data files get their dates moved by the days passed since the compare date.
 */
public class ReportParsersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportDatesAreShiftedPerFileKind() throws Exception {
        File livePlan = write(tmp.getRoot(), ReportParserFactory.LIVE_PLAN,
                "<plan><time-point date=\"2020-01-31 13:45\"/><work-item start=\"2020-02-28 09:00\" title=\"x\"/></plan>");
        File trend = write(tmp.getRoot(), ReportParserFactory.WORKITEM_TREND,
                "<trend><category name=\"2020-12-31\"/></trend>");
        File values = write(tmp.getRoot(), ReportParserFactory.WORKITEMS_TREND_DATA,
                "<data><value tag=\"2020-01-01\">7</value></data>");
        // The compare date lies two days back, so every date moves forward by two days. 2020-01-31
        // becomes 2020-02-02, 2020-02-28 becomes 2020-03-01 across the leap day, and 2020-12-31
        // becomes 2021-01-02.
        Calendar twoDaysAgo = Calendar.getInstance();
        twoDaysAgo.add(Calendar.DAY_OF_MONTH, -2);
        ReportParserFactory factory = new ReportParserFactory(twoDaysAgo.getTime());
        // Each of the three file kinds has its own parser, picked from the file name alone.
        for (File file : new File[] { livePlan, trend, values }) {
            AbstractReportParser parser = factory.createParser(file);
            parser.execute();
        }
        // A file name the factory has no parser for gives null, not an exception.
        assertNull(factory.createParser(new File(tmp.getRoot(), "other.xml")));

        assertEquals("2020-02-02 13:45", xpath(livePlan, "/plan/time-point/@date"));
        assertEquals("2020-03-01 09:00", xpath(livePlan, "/plan/work-item/@start"));
        // Attributes and text that are not dates keep their values.
        assertEquals("x", xpath(livePlan, "/plan/work-item/@title"));
        assertEquals("2021-01-02", xpath(trend, "/trend/category/@name"));
        assertEquals("2020-01-03", xpath(values, "/data/value/@tag"));
        assertEquals("7", xpath(values, "/data/value"));
    }
}
