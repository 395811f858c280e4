/*
 * Report parser for trend files whose category elements hold a yyyy-MM-dd date in their name
 * attribute, shifted by the base class.
 */
package com.cydevia.alm.install.parsers;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

public class TrendParser extends AbstractReportParser {

	private static final String[] TAGS = new String[]{"category"};
	private static final String[] ATTRIBUTES = new String[]{"name"};
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	public TrendParser(File file, Date compareDate) {
		super(file,TAGS,ATTRIBUTES,compareDate);
	}

	@Override
	public Date getDate(Element element, String attribute) throws ParseException {
		return dateFormat.parse(element.getAttribute(attribute));
	}

	@Override
	public String formatDate(Date changedDate) {
		// Formatting with a day-only pattern drops any time of day that the shifted Date carries.
		return dateFormat.format(changedDate);
	}
	
}
