/*
 * Registry of the selectable timeline scales. A single instance, created eagerly, registers day,
 * week and month, each with a localized label and the timeline class to build, with day as the
 * default. It offers them as options for choosing a scale and creates a timeline from a chosen id.
 */
package com.cydevia.alm.tracker.internal.workreport.timeline;

import com.cydevia.alm.tracker.internal.workreport.Option;
import com.cydevia.alm.tracker.workreport.IWorkReportManager;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.WrapperException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TimeScaleFactory {

    /**
     * Pairs a scale id with its label, its implementation class and its default flag.
     */
    private static class TimeScaleContribution {

        private String id;

        private String label;

        private Class clazz;

        private boolean isDefault;

        public TimeScaleContribution(String id, String label, Class clazz, boolean isDefault) {
            this.id = id;
            this.label = label;
            this.clazz = clazz;
            this.isDefault = isDefault;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public Class getContributedClass() {
            return clazz;
        }

        public boolean isDefault() {
            return isDefault;
        }
    }

    /**
     * Created when the class is initialized, so the labels are looked up once, at that time.
     */
    private static TimeScaleFactory instance = new TimeScaleFactory();

    private Map contributionsMap;

    private Collection scaleOptions;

    private TimeScaleFactory() {
        List contributions = new ArrayList();

        contributions.add(new TimeScaleContribution(
                "day",
                Localization.getString("calendar.day"),
                DayTimeline.class,
                true));

        contributions.add(new TimeScaleContribution(
                "week",
                Localization.getString("calendar.week"),
                WeekTimeline.class,
                false));

        contributions.add(new TimeScaleContribution(
                "month",
                Localization.getString("calendar.month"),
                MonthTimeline.class,
                false));

        // The map serves createTimeScale by id; the option list keeps registration order (day,
        // week, month) and is read-only to callers.
        contributionsMap = new HashMap();
        List options = new ArrayList(contributions.size());
        for (Iterator iter = contributions.iterator(); iter.hasNext();) {
            TimeScaleContribution contrib = (TimeScaleContribution) iter.next();
            contributionsMap.put(contrib.getId(), contrib);
            options.add(new Option(contrib.getId(), contrib.getLabel(), contrib.isDefault));
        }
        scaleOptions = Collections.unmodifiableList(options);
    }

    public static TimeScaleFactory getInstance() {
        return instance;
    }

    public Collection getTimeScaleOptions() {
        return scaleOptions;
    }

    /**
     * Each call builds a new instance through the public no-argument constructor, so state kept by
     * one timeline is never shared. Any reflection failure is wrapped in WrapperException, and an
     * unknown id throws IllegalArgumentException.
     */
    public ITimeline createTimeScale(String id) {
        TimeScaleContribution contrib = (TimeScaleContribution) contributionsMap.get(id);
        if (contrib == null) {
            throw new IllegalArgumentException("unknown time scale: " + id);
        }
        try {
            return (ITimeline) contrib.getContributedClass().newInstance();
        } catch (Exception e) {
            throw new WrapperException(e);
        }
    }

    public String getDefaultTimeScaleId() {
        for (Iterator iter = scaleOptions.iterator(); iter.hasNext();) {
            // The cast requires each Option to be an IWorkReportManager.IOption.
            IWorkReportManager.IOption option = (IWorkReportManager.IOption) iter.next();
            if (option.isDefault()) {
                return option.getId();
            }
        }
        // Used only when no option is flagged as default; with day flagged, this line is not
        // reached.
        return ((IWorkReportManager.IOption) scaleOptions.iterator().next()).getId();
    }
}
