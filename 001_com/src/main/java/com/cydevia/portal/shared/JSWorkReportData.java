/*
 * Carries the data a work-report screen needs through GWT RPC: option lists for time scales and
 * groupings, time points, the project's start and finish dates, and previously generated reports.
 * The nested JSReport describes one generated report file. JSWorkReportConfiguration holds the
 * parameters of a single report request. JSOption is a selectable entry with an id, a label and a
 * default flag. Each class has a no-argument constructor, which GWT serialization needs to rebuild
 * instances on the other side.
 */
package com.cydevia.portal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.tracker.web.internal.shared.JSTimePoint;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.ArrayList;
import java.util.Date;

public class JSWorkReportData implements IsSerializable {
    protected ArrayList<JSOption> timeScales;
    protected ArrayList<JSOption> groupings;
    protected ArrayList<JSTimePoint> timePoints;
    protected JSDateOnly projectStart;
    protected JSDateOnly projectFinish;
    protected ArrayList<JSReport> workReports;

    public JSWorkReportData() {
    }

    /**
     * One generated report, identified by its file name and its creation time.
     */
    public static class JSReport implements IsSerializable {
        protected Date created;
        protected String fileName;

        public JSReport() {
        }

        public JSReport(String fileName, Date created) {
            this.fileName = fileName;
            this.created = created;
        }

        public Date getCreated() {
            return created;
        }

        public String getFileName() {
            return fileName;
        }
    }

    /**
     * The two public flags are not set by the constructor, so they stay false unless assigned
     * directly.
     */
    public static class JSWorkReportConfiguration implements IsSerializable {
        protected String title;
        protected String timeScale;
        protected String query;
        /**
         * Groupings are held here as plain strings, whereas the outer class offers them as
         * JSOption objects.
         */
        protected ArrayList<String> groupings;
        protected JSDateOnly periodStart;
        protected JSDateOnly periodEnd;
        public boolean includeTimeline;
        public boolean includeWorkRecordList;

        public JSWorkReportConfiguration() {
        }

        public JSWorkReportConfiguration(String title, String query, String timeScale, ArrayList<String> groupings, JSDateOnly periodStart, JSDateOnly periodEnd) {
            this.title = title;
            this.query = query;
            this.timeScale = timeScale;
            this.groupings = groupings;
            this.periodStart = periodStart;
            this.periodEnd = periodEnd;
        }

        public String getTitle() {
            return title;
        }

        public String getQuery() {
            return query;
        }

        public String getTimeScale() {
            return timeScale;
        }

        public ArrayList<String> getGroupings() {
            return groupings;
        }

        public JSDateOnly getPeriodStart() {
            return periodStart;
        }

        public JSDateOnly getPeriodEnd() {
            return periodEnd;
        }
    }

    /**
     * Equality and hashing depend on id, so two options with the same id but different labels
     * count as the same option.
     */
    public static class JSOption extends JSUIListObject {
        protected String id;
        protected String label;
        protected boolean isDefault;

        public JSOption() {
        }

        public JSOption(String id, String label, boolean isDefault) {
            this.id = id;
            this.label = label;
            this.isDefault = isDefault;
        }

        public String getId() {
            return id;
        }

        public boolean isDefault() {
            return isDefault;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public JSOption myClone() {
            // The id, the label and the default flag are copied; the Strings can be shared because
            // they are immutable.
            JSOption clone = new JSOption(this.getId(), this.getLabel(), this.isDefault);
            return clone;
        }

        @Override
        public JSOption cloneForRendering() {
            return null;
        }

        @Override
        public ArrayList<String> getFieldIdsForRendering() {
            return null;
        }

        @Override
        public String getPrototypeName() {
            return null;
        }

        @Override
        public String getIconUrl() {
            return null;
        }

        @Override
        public String getTooltip() {
            return null;
        }

        @Override
        public void render(IHTMLBuilder builder, boolean withLink, boolean targetBlank) {
            // Only the label text is written; the link flags are ignored.
            builder.appendText(getLabel());
        }

        @Override
        public void renderTableEnd(IHTMLBuilder builder) {
        }

        @Override
        public void renderTableStart(IHTMLBuilder builder) {
        }

        @Override
        public boolean isModified() {
            return false;
        }

        @Override
        public int hashCode() {
            // Only id is hashed, which agrees with equals, since equals also requires equal ids.
            return id.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // Both the base-class equality and equal ids are required.
            boolean beans = super.equals(obj);
            if (beans && obj instanceof JSOption) {
                JSOption other = (JSOption) obj;
                return (beans && id.equals(other.getId()));
            }
            return false;
        }
    }

    /**
     * The lists are stored as given without copying, so the getters hand back the caller's own
     * lists.
     */
    public JSWorkReportData(ArrayList<JSOption> timeScales, ArrayList<JSOption> groupings, ArrayList<JSTimePoint> timePoints, JSDateOnly projectStart, JSDateOnly projectFinish, ArrayList<JSReport> workReports) {
        this.timeScales = timeScales;
        this.groupings = groupings;
        this.timePoints = timePoints;
        this.projectStart = projectStart;
        this.projectFinish = projectFinish;
        this.workReports = workReports;
    }

    public ArrayList<JSOption> getGroupings() {
        return groupings;
    }

    public ArrayList<JSOption> getTimeScales() {
        return timeScales;
    }

    public ArrayList<JSTimePoint> getTimePoints() {
        return timePoints;
    }

    public JSDateOnly getProjectStart() {
        return projectStart;
    }

    public JSDateOnly getProjectFinish() {
        return projectFinish;
    }

    public ArrayList<JSReport> getWorkReports() {
        return workReports;
    }
}
