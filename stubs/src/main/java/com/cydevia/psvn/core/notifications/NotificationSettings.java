// Stand-in for the host's notification settings of a context: sender, SMTP host and subject prefix.
package com.cydevia.psvn.core.notifications;

public class NotificationSettings {

    private String sender;
    private String smtpHost;
    private String subjectPrefix;

    public NotificationSettings(String sender, String smtpHost, String subjectPrefix) {
        this.sender = sender;
        this.smtpHost = smtpHost;
        this.subjectPrefix = subjectPrefix;
    }

    public String getSender() {
        return sender;
    }

    public String getSMTPHost() {
        return smtpHost;
    }

    public String getSubjectPrefix() {
        return subjectPrefix;
    }
}
