/*
 * Picks the report parser for a file by its bare name, giving each parser the compareDate set at
 * construction.
 */
package com.cydevia.alm.install.parsers;

import java.io.File;
import java.util.Date;

public class ReportParserFactory {

	public static final String NOCD_TREND = "nocd-trend.xml";
	public static final String COVERAGE_TREND = "coverage-trend.xml";
	public static final String SOURCE_CHECK_TREND_DATA = "source-check-aggregate-trend.xml";
	public static final String WORKITEM_TREND = "workitems-trend.xml";	
	public static final String WORKITEMS_TREND_DATA = "workitems-trend-data.xml";	
	public static final String LIVE_PLAN = "live-plan.xml";
	protected Date compareDate;

	public ReportParserFactory(Date compareDate) {
		this.compareDate = compareDate;
	}

	/**
	 * Matching is exact and case-sensitive on the last path element: live-plan.xml gets
	 * LivePlanParser, the three trend files get TrendParser, the two trend-data files get
	 * ValueTagParser, and any other name gets null, which callers must check before calling
	 * execute.
	 */
	public AbstractReportParser createParser(File file) {
		String fileName = file.getName();
		if (LIVE_PLAN.equals(fileName)) {
			return new LivePlanParser(file, compareDate);
		} else if (WORKITEM_TREND.equals(fileName) || NOCD_TREND.equals(fileName) || COVERAGE_TREND.equals(fileName)) {
			return new TrendParser(file, compareDate);
		} else if (WORKITEMS_TREND_DATA.equals(fileName) || SOURCE_CHECK_TREND_DATA.equals(fileName)) {
			return new ValueTagParser(file, compareDate);
		}
		return null;
	}

}
