/*
 * Saves and reloads a comparison between two revisions of a project as two entries in per-project
 * report storage: a ".msg" text entry with an optional author line followed by the message, and a
 * ".diff" entry holding the IBaselineDiff written with Java object serialization. A report id has
 * the form r1-r2-n, and both entry names are that id plus the suffix. New instances hold author,
 * message and diff in memory and have no id until save() assigns one. Instances built from an id
 * load the date, message, author and diff lazily, on the first getter call that needs them.
 * listReports rebuilds reports from stored entry names and orders them newest first.
 */
package com.cydevia.alm.tracker.internal.baseline;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.BaselineReportStrorage;
import com.cydevia.alm.tracker.internal.BaselinesManager;
import com.cydevia.alm.tracker.model.IBaseline;
import com.cydevia.alm.tracker.model.IBaselineDiff;
import com.cydevia.alm.tracker.model.IComparisonReport;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.model.IRevision;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ComparisonReport implements IComparisonReport, Comparable {

    private final BaselineReportStrorage storage = new BaselineReportStrorage();
    private static final String ID_SEPARATOR = "-";
    private static final String MSG = ".msg";
    private static final String DIFF = ".diff";
    /**
     * Computed once when the class loads. save writes this prefix before the author id, and
     * getReportMessage only recognises an author line when the stored text starts with exactly
     * this value.
     */
    private static final String AUTHOR_LABEL = Localization.getString("definition.author") + Localization.getString("definition.colon") + " ";
    private final ITrackerService ts;

    /**
     * Stays null for an unsaved report, and the lazy getters skip storage while it is null.
     */
    private String reportId = null;
    private final IProject project;
    private final String r1;
    private final String r2;
    private Date reportDate = null;
    private IUser author = null;
    private String message = null;
    private IBaselineDiff diff = null;

    /**
     * Builds one report per ".diff" entry without reading any content; dates, messages and diffs
     * load later through the getters.
     */
    public static List listReports(IProject project, ITrackerService ds) {
        BaselineReportStrorage storage = new BaselineReportStrorage();
        String[] files = storage.list(project);
        // Each report has two stored entries, so half the entry count is the expected number of
        // reports.
        List reports = new ArrayList(files.length / 2);
        for (String file : files) {
            // Only ".diff" names are used, so a ".msg" entry with no matching diff is never
            // listed.
            if (file.endsWith(DIFF)) {
                String repId = file.substring(0, file.length() - DIFF.length());
                reports.add(new ComparisonReport(ds, project, repId));
            }
        }
        // Sorting goes through compareTo, which reads the diff entry's last-modified date for each
        // report, so the newest report comes first.
        Collections.sort(reports);
        return reports;
    }

    /**
     * Removes the diff entry and then the message entry, and logs any IOException instead of
     * throwing it.
     */
    public static void delete(IProject project, String reportId) {
        BaselineReportStrorage storage = new BaselineReportStrorage();
        try {
            storage.delete(project, reportId + DIFF);
        } catch (IOException e) {
            Logger.getLogger(ComparisonReport.class).warn("Unable to delete report, projectId: " + project + ", report: " + reportId);
        }
        // Runs even when deleting the diff failed, so one missing entry does not leave the other
        // behind.
        try {
            storage.delete(project, reportId + MSG);
        } catch (IOException e) {
            Logger.getLogger(ComparisonReport.class).warn("Unable to delete report, projectId: " + project + ", report: " + reportId);
        }
    }

    /**
     * Rebuilds a stored report from its id, for example one returned by save or listReports, and
     * leaves the other fields to the lazy getters.
     */
    public ComparisonReport(ITrackerService ts, IProject project, String reportId) {
        this.ts = ts;
        this.reportId = reportId;
        this.project = project;
        // For "12-15-0" the pieces are "12", "15" and "0": the first two become the revisions and
        // the counter is not used. An id with fewer than two pieces is rejected.
        String[] split = reportId.split(ID_SEPARATOR);
        if (split.length < 2) {
            throw new IllegalArgumentException("Bad reportId format");
        }
        r1 = split[0];
        r2 = split[1];
    }

    /**
     * Creates an unsaved report whose content is already in memory; reportId stays null until
     * save() is called.
     */
    public ComparisonReport(ITrackerService ts, IProject project, IUser author, String message, IBaselineDiff diff, String r1, String r2) {
        this.ts = ts;
        this.project = project;
        this.author = author;
        this.message = message;
        this.diff = diff;
        this.r1 = r1;
        this.r2 = r2;
    }

    private String getDiffFileRID() {
        return reportId + DIFF;
    }

    private String getMsgFileRID() {
        return reportId + MSG;
    }

    public String save() {
        assert reportId == null : "Report was already saved " + reportId;

        ObjectOutputStream oout = null;
        try {
            int i = 0;
            // Tries counters 0, 1, 2 and so on until the ".msg" name is unused. If "12-15-0"
            // already exists, the report gets "12-15-1". The diff name comes from the same id.
            do {
                reportId = r1 + ID_SEPARATOR + r2 + ID_SEPARATOR + i++;
            } while (storage.exists(project, getMsgFileRID()));
            String fileContent = null;
            // With an author, the text is AUTHOR_LABEL, the author id, a newline and then the
            // message. getReportMessage splits it back at the first newline.
            if (author != null) {
                fileContent = AUTHOR_LABEL + author.getId() + "\n" + message;
            } else {
                fileContent = message;
            }
            // The message entry is written before the diff entry, so the chosen id is taken before
            // the serialized diff is stored.
            storage.setContent(project, getMsgFileRID(), new ByteArrayInputStream(fileContent.getBytes()));

            OutputStream bout = storage.getOutputStream(project, getDiffFileRID());
            oout = new ObjectOutputStream(bout);
            oout.writeObject(diff);

        } catch (Exception e) {
            // Any failure in naming, writing or serializing is logged and rethrown unchecked.
            // reportId keeps the last candidate it was given.
            Logger.getLogger(this).error("Unable to store report", e);
            throw new IllegalStateException("Unable to store report", e);
        } finally {
            // Closing the ObjectOutputStream also flushes and closes the storage stream under it,
            // so the serialized diff is only complete once this block has run.
            if (oout != null) {
                try {
                    oout.close();
                } catch (Exception e) {
                }
            }
        }
        return reportId;
    }

    public String getReportId() {
        return reportId;
    }

    /**
     * For a saved report, the date is the last-modified time of the diff entry, read once and then
     * cached. For an unsaved report it is null.
     */
    public Date getReportDate() {
        if (reportDate == null && reportId != null) {
            reportDate = storage.getLastModified(project, getDiffFileRID());
        }
        return reportDate;
    }

    /**
     * Loads and parses the message entry on first use, and sets author as a side effect. A read
     * failure is only logged, so message stays null and the next call tries again.
     */
    public String getReportMessage() {
        if (message == null && reportId != null) {
            InputStream in = null;
            try {
                in = storage.getContent(project, getMsgFileRID());
                String fileContent = new String(StreamUtils.suckStreamThenClose(in));
                int pos = fileContent.indexOf("\n");
                // Example: the text AUTHOR_LABEL + "u1\nRelease check" gives author id "u1" and
                // message "Release check". Text without the label, or without a newline, is kept
                // whole as the message, and author stays null.
                if (pos != -1 && fileContent.startsWith(AUTHOR_LABEL)) {
                    String authorId = fileContent.substring(AUTHOR_LABEL.length(), pos);
                    author = ts.getProjectsService().getUser(authorId);
                    message = fileContent.substring(pos + 1);
                } else {
                    message = fileContent;
                }
            } catch (Exception e) {
                Logger.getLogger(this).warn("Can't read report message", e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        //ignore
                    }
                }
            }
        }
        return message;
    }

    /**
     * Calls getReportMessage only because it fills author when it parses the stored text.
     */
    public IUser getReportAuthor() {
        getReportMessage();
        return author;
    }

    public String getRevision1() {
        return r1;
    }

    public Date getRevision1Date() {
        return getRevisionDate(r1);
    }

    public IBaseline getRevision1Baseline() {
        return getRevisionBaseline(r1);
    }

    public String getRevision2() {
        return r2;
    }

    public Date getRevision2Date() {
        return getRevisionDate(r2);
    }

    public IBaseline getRevision2Baseline() {
        return getRevisionBaseline(r2);
    }

    /**
     * Deserializes the stored diff on first use and caches it. If reading fails, the failure is
     * logged, null is returned, and the next call tries again. Closing oin also closes the storage
     * stream under it.
     */
    public IBaselineDiff getTheDiff() {
        if (diff == null && reportId != null) {
            ObjectInputStream oin = null;
            try {
                InputStream in = storage.getContent(project, getDiffFileRID());
                oin = new ObjectInputStream(in);
                diff = (IBaselineDiff) oin.readObject();
            } catch (Exception e) {
                Logger.getLogger(this).warn("Can't read report diff", e);
            } finally {
                if (oin != null) {
                    try {
                        oin.close();
                    } catch (IOException e) {
                        //ignored
                    }
                }
            }
        }
        return diff;
    }

    /**
     * Looks the revision up in the project's context through the data service, and returns null
     * when the revision cannot be resolved.
     */
    private Date getRevisionDate(String state) {
        assert project != null;

        IRevision revision = ts.getDataService().getRevision(project.getContextId(), state);
        if (revision.isUnresolvable()) {
            return null;
        } else {
            return revision.getCreated();
        }
    }

    /**
     * A null or empty revision returns null without asking BaselinesManager.
     */
    public IBaseline getRevisionBaseline(String rev) {
        if ((rev != null) && (rev.length() != 0)) {
            return BaselinesManager.searchBaseline(ts.getDataService(), project, rev);
        } else {
            return null;
        }
    }

    /**
     * Compares the other report's date with this one's, in reverse of the usual order, so sorting
     * puts later reports first.
     */
    public int compareTo(Object o) {
        if (this == o) {
            return 0;
        }
        ComparisonReport other = (ComparisonReport) o;
        return other.getReportDate().compareTo(this.getReportDate());
    }
}
