/*
 * Holds the report configuration as one process-wide instance and turns it into labels.
 * getInstance loads report.properties lazily, resolved relative to this class's package, while
 * init and clear replace or drop that instance. The constructor parses the week settings. format
 * looks up a MessageFormat pattern by scale and level and applies it to the given arguments.
 */
package com.cydevia.alm.tracker.internal.workreport.timeline;

import com.cydevia.core.util.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Properties;

public class ReportProperties {

    private static final String CONFIG = "report.properties";

    /**
     * Shared by all timelines; once set to null, the next getInstance reads the file again.
     */
    private static ReportProperties instance = null;

    private static final String PROP_MINIMAL_DAYS_IN_FIRST_WEEK = "minimal.days.in.first.week";

    private static final String PROP_FIRST_DAY_OF_WEEK = "first.day.of.week";

    private int minimalDaysInFirstWeek;

    private int firstDayOfWeek;

    private Properties properties;

    private ReportProperties(Properties props) {
        properties = props;
        // minimal days in first week
        String minDaysStr = properties.getProperty(PROP_MINIMAL_DAYS_IN_FIRST_WEEK);
        // -1 marks the setting as absent or unparsable; a bad value is logged, not thrown.
        minimalDaysInFirstWeek = -1;
        if (minDaysStr != null) {
            try {
                minimalDaysInFirstWeek = Integer.parseInt(minDaysStr);
            } catch (NumberFormatException e) {
                Logger.getLogger(this).error("Failed to parse property " + PROP_MINIMAL_DAYS_IN_FIRST_WEEK
                        + ": " + minDaysStr + ", using locale default", e);
                minimalDaysInFirstWeek = -1;
            }
        }
        // first day of week
        String firstDayStr = properties.getProperty(PROP_FIRST_DAY_OF_WEEK);
        // Same -1 convention as the minimal-days setting.
        firstDayOfWeek = -1;
        if (firstDayStr != null) {
            try {
                firstDayOfWeek = Integer.parseInt(firstDayStr);
            } catch (NumberFormatException e) {
                Logger.getLogger(this).error("Failed to parse property " + PROP_FIRST_DAY_OF_WEEK
                        + ": " + firstDayStr + ", using locale default", e);
                firstDayOfWeek = -1;
            }
        }
    }

    public static ReportProperties getInstance() {
        if (instance == null) {
            Properties properties = new Properties();
            try {
                InputStream propsStream = ReportProperties.class.getResourceAsStream(CONFIG);
                // On IOException the error is logged and the instance is built from the empty
                // Properties, so later format calls fail with the missing-property exception.
                properties.load(propsStream);
            } catch (IOException e) {
                Logger.getLogger(ReportProperties.class).error("Failed to read work report properties file", e);
            }
            instance = new ReportProperties(properties);
        }
        return instance;
    }
    
    /**
     * Non-null props replace the current instance without reading the file; null drops it.
     */
    public static void init(Properties props) {
        if (props != null) {
            instance = new ReportProperties(props);
        } else {
            instance = null;
        }
    }

    public int getMinimalDaysInFirstWeek() {
        return minimalDaysInFirstWeek;
    }

    public int getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    private String getFormat(String timelineScale, String level) {
        return (String) properties.get(getFormatKey(timelineScale, level));
    }

    public String format(String timelineScale, String level, Object[] args) {
        String pattern = getFormat(timelineScale, level);
        // A missing pattern fails at once with a RuntimeException naming the full key.
        if (pattern == null) {
            throw new RuntimeException("Missing configuration property: " + getFormatKey(timelineScale, level));
        }
        return MessageFormat.format(pattern, args);
    }

    public String format(String timelineScale, String level, Calendar date) {
        // The date is passed to the pattern as argument {0}.
        return format(timelineScale, level, new Object[] { date.getTime() });
    }

    private Object getFormatKey(String timelineScale, String level) {
        // E.g. scale day and level month give timeline.day.format.month.
        return new StringBuilder("timeline.").append(timelineScale).append(".format.").append(level).toString();
    }
    
    /**
     * Same effect as init(null): the next getInstance reloads the file.
     */
    public static void clear() {
    	instance = null;
    }
}
