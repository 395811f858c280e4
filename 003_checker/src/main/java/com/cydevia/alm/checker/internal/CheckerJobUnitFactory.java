/*
 * Supplies the platform job named "checker". Each run asks every registered checker whether it
 * applies to the job's scope, runs the ones that do, counts their messages by severity, logs a
 * text report and sets the job status. The factory holds the ICheckerManager, and each job unit
 * reaches it through getCreator(). The descriptor declares three optional string parameters, which
 * the unit receives through setters with matching names. When a run produces errors or warnings, a
 * notification is also sent, but only if receivers are configured. The job fails only when at
 * least one error message is produced.
 */
package com.cydevia.alm.checker.internal;

import com.cydevia.alm.checker.IChecker;
import com.cydevia.core.util.EscapeChars;
import com.cydevia.platform.announce.Announcement;
import com.cydevia.platform.announce.IAnnouncerService;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.BasicJobDescriptor;
import com.cydevia.platform.jobs.spi.JobParameterPrimitiveType;
import com.cydevia.platform.jobs.spi.SimpleJobParameter;
import com.cydevia.platform.jobs.spi.service.JobStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Job unit factory for <i>checker</i>.
 */
public class CheckerJobUnitFactory implements IJobUnitFactory {

    /**
     * Name of the factory
     */
    public static final String FACTORY_NAME = "checker";
    /**
     * Label of the job
     */
    private static final String JOB_LABEL = Localization.getString("cydevia.jobs.checker");

    /**
     * Stays null until setCheckerManager is called; runInternal returns a failed status rather
     * than throwing when it is still null.
     */
    private ICheckerManager checkerManager = null;

    public String getName() {
        return FACTORY_NAME;
    }

    public void setCheckerManager(ICheckerManager checkerManager) {
        this.checkerManager = checkerManager;
    }

    public ICheckerManager getCheckerManager() {
        return checkerManager;
    }

    public IJobUnit createJobUnit(String id) throws GenericJobException {
        // The unit keeps this factory as its creator, which is how runInternal later finds the
        // checker manager.
        return new CheckerJobUnit(id, this);
    }

    public IJobDescriptor getJobDescriptor(IJobUnit job) {
        BasicJobDescriptor desc = new BasicJobDescriptor(JOB_LABEL, job);
        JobParameterPrimitiveType stringType = new JobParameterPrimitiveType("String of characters", String.class);

        // The parameter names here must match the setter names on CheckerJobUnit, for example
        // notificationReceivers and setNotificationReceivers.
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "notificationSubjectPrefix",
                "Notification Subject Prefix", stringType).setRequired(false));
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "notificationSender",
                "Notification Sender", stringType).setRequired(false));
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "notificationReceivers",
                "Notification Receivers", stringType).setRequired(false));

        return desc;
    }

    /**
     * This is implementation of the plugable job <i>checker</i>.
     * 
     */
    public static class CheckerJobUnit extends AbstractJobUnit {

        private String notificationSubjectPrefix;
        private String notificationSender;
        /**
         * A comma-separated list of receivers; sendNotification trims each entry and drops empty
         * ones.
         */
        private String notificationReceivers;

        public CheckerJobUnit(String id, CheckerJobUnitFactory creator) {
            super(id, creator);
        }

        public void setNotificationSubjectPrefix(String notificationSubjectPrefix) {
            this.notificationSubjectPrefix = notificationSubjectPrefix;
        }

        public void setNotificationSender(String notificationSender) {
            this.notificationSender = notificationSender;
        }

        public void setNotificationReceivers(String notificationReceivers) {
            this.notificationReceivers = notificationReceivers;
        }

        /**
         * Works in three phases: it collects messages from each applicable checker, renders and
         * counts them, then notifies and picks the status. One failing checker never stops the
         * others from running.
         */
        protected IJobStatus runInternal(IProgressMonitor monitor) {
            IContext scope = getScope();
            ILogger logger = getLogger();
            ICheckerManager checkerManager = ((CheckerJobUnitFactory) getCreator()).getCheckerManager();
            if (checkerManager == null) {
                return new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, getJob(), "Checker manager not found", null);
            }
            List checkers = checkerManager.getCheckers();
            // This map is keyed by descriptor and is a HashMap, so checkers appear in the report
            // in hash order, not in registration order.
            Map messageMap = new HashMap();
            logger.info("Starting checkers in context: " + scope);
            for (Iterator iter = checkers.iterator(); iter.hasNext();) {
                ICheckerDescriptor checkerDesc = (ICheckerDescriptor) iter.next();
                IChecker checker = checkerDesc.getChecker();
                // Checkers that do not apply are left out of the map, so they show up neither in
                // the report nor in the counts.
                if (checker.isApplicable(scope)) {
                    logger.info("Starting checker: " + checkerDesc.getId());
                    List msgs;
                    try {
                        // Any exception is turned into one error message. This keeps the loop
                        // going and also makes the whole job end as failed.
                        msgs = checker.check(scope, logger);
                    } catch (Exception e) {
                        logger.error("Checker " + checkerDesc.getId() + " threw exception", e);
                        IChecker.Message msg =
                                new IChecker.Message(IChecker.Message.SEVERITY_ERROR, "Check threw exception: " + e.getMessage(), null);
                        msgs = Collections.singletonList(msg);
                    }
                    messageMap.put(checkerDesc, msgs);
                }
            }
            int errors = 0;
            int warnings = 0;
            int infos = 0;
            StringBuffer buff = new StringBuffer();
            for (Iterator iter = messageMap.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                ICheckerDescriptor checkerDesc = (ICheckerDescriptor) entry.getKey();
                buff.append("Checker: " + checkerDesc.getLabel() + "\n");
                List messages = (List) entry.getValue();
                // A checker may return null; its label is still printed, but it contributes no
                // lines and no counts.
                if (messages != null) {
                    for (Iterator iterator = messages.iterator(); iterator.hasNext();) {
                        IChecker.Message msg = (IChecker.Message) iterator.next();
                        buff.append("  " + msg.getSeverityName());
                        buff.append(": ");
                        buff.append(msg.getSubject());
                        if (msg.getHint() != null) {
                            buff.append("\n  Hint: ");
                            buff.append(msg.getHint());
                        }
                        buff.append("\n");
                        // The Message constructor limits severity to the range 0 to 2, so each
                        // message raises exactly one of the three counters.
                        if (msg.isInfo()) {
                            infos++;
                        }
                        if (msg.isWarn()) {
                            warnings++;
                        }
                        if (msg.isError()) {
                            errors++;
                        }
                    }
                }
            }
            // The counts are passed in the order errors, warnings, infos to fill the localized
            // summary text.
            String stats =
                    Localization.getString("core.job.checker.info.summary.errorsWarningsInfos", new Object[] {
                            errors, warnings, infos });
            logger.info("FINISHED with " + stats + "\n" + buff.toString());
            if (errors + warnings > 0) { // send notifications only in case of error(s) or warning(s)
                try {
                    // A failed notification is only logged and does not change the job status
                    // computed below.
                    sendNotification(stats);
                } catch (Exception e) {
                    logger.error("Failed to send failure notification", e);
                }
            }
            // Warnings alone still give an OK status. For example, 0 errors and 3 warnings send a
            // notification but return OK.
            if (errors > 0) {
                return new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, getJob(), stats, null);
            }
            return new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_OK, getJob(), stats, null);
        }

        /**
         * Builds an HTML announcement that holds the summary and the full text of the job's log
         * files, then sends it over the "smtp" channel. It returns without sending when no
         * receivers are configured.
         */
        private void sendNotification(String summary) throws Exception {
            // find out who to send
            Collection receivers = new ArrayList();
            if (notificationReceivers != null) {
                // For example, " r1, ,r2 " splits into three parts and yields the receivers r1 and
                // r2; the blank middle part is skipped.
                String[] parts = notificationReceivers.split(",");
                for (String part : parts) {
                    part = part.trim();
                    if (part.length() > 0) {
                        receivers.add(part);
                    }
                }
            }
            // This return happens before the announcer service is looked up, so having no
            // receivers costs no service access.
            if (receivers.isEmpty()) {
                return;
            }
            IAnnouncerService announcerService =
                    (IAnnouncerService) PlatformContext.getPlatform().lookupService(IAnnouncerService.class);
            Announcement ann = new Announcement();
            // sender
            ann.setSender(notificationSender);
            // receivers
            ann.setReceivers((String[]) receivers.toArray(new String[receivers.size()]));
            // text
            ann.setContentType("text/html");
            // notificationSender may be null here; it is passed to setSender as is.
            summary = summary == null ? "" : summary;
            // subject
            String subjectPrefix = notificationSubjectPrefix == null ? "" : notificationSubjectPrefix;
            // A prefix of "[QA]" gives the subject "[QA] Checker job report"; a null or empty
            // prefix gives plain "Checker job report".
            if (subjectPrefix.length() > 0) {
                subjectPrefix += " ";
            }
            ann.setSubject(subjectPrefix + "Checker job report");
            // details
            StringBuffer detailsBuff = new StringBuffer();
            // Each existing log file is copied in full under a header line holding its absolute
            // path; files that do not exist are skipped.
            Collection logFiles = getLogger().getLogFiles();
            for (Iterator iterator = logFiles.iterator(); iterator.hasNext();) {
                File logFile = (File) iterator.next();
                if (logFile.exists()) {
                    detailsBuff.append("[" + logFile.getAbsolutePath() + "]\n");
                    BufferedReader reader = null;
                    try {
                        // FileReader decodes with the platform default charset.
                        reader = new BufferedReader(new FileReader(logFile));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            detailsBuff.append(line + "\n");
                        }
                    } finally {
                        // The finally block closes the reader even when reading fails; the
                        // IOException still propagates and runInternal logs it.
                        if (reader != null) {
                            reader.close();
                        }
                    }
                }
            }
            // The summary and the details are both HTML-escaped before being embedded, and the
            // details go inside a pre element so the log's line breaks are kept.
            String details = detailsBuff.toString();
            // content
            ann.setContent("<html><body>" + "<b>Summary:</b><br/><br/>" + EscapeChars.forHTMLTag(summary)
                    + "<br/><br/>\r\n" + "<b>Details:</b> <pre>" + EscapeChars.forHTMLTag(details) + "</pre>"
                    + "</body></html>");
            // send announcement
            announcerService.sendAnnouncement("smtp", ann);
        }
    }

}
