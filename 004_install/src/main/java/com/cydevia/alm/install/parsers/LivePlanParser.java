/*
 * Report parser for live-plan files: start, end and date attributes on schedule-chart, time-point
 * and work-item elements are read and written as yyyy-MM-dd HH:mm.
 */
package com.cydevia.alm.install.parsers;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

public class LivePlanParser extends AbstractReportParser {

	private static final String[] TAGS = new String[]{"schedule-chart","time-point","work-item"};
	private static final String[] ATTRIBUTES = new String[]{"start","end","date"};
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	public LivePlanParser(File file, Date compareDate) {
		super(file,TAGS,ATTRIBUTES,compareDate);
	}

	@Override
	public Date getDate(Element element, String attribute) throws ParseException {
		// A value holding only a day, with no hour and minute, does not match the pattern and
		// raises ParseException.
		return dateFormat.parse(element.getAttribute(attribute));
	}

	@Override
	public String formatDate(Date changedDate) {
		return dateFormat.format(changedDate);
	}
	
}
