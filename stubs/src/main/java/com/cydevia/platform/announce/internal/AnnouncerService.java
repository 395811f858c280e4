// Stand-in for the host's announcer (no mail server here): each announcement is written as a mail-like text file to <alm.data>/announcements/<channel>/.
package com.cydevia.platform.announce.internal;

import com.cydevia.platform.announce.Announcement;
import com.cydevia.platform.announce.IAnnouncerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

public class AnnouncerService implements IAnnouncerService {

    private final AtomicLong counter = new AtomicLong();

    @Override
    public void sendAnnouncement(String channel, Announcement announcement) throws IOException {
        if (announcement.getReceivers() == null || announcement.getReceivers().length == 0) {
            throw new IllegalArgumentException("Announcement has no receivers");
        }
        File dir = new File(new File(System.getProperty("alm.data", "data"), "announcements"), channel);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(dir, System.currentTimeMillis() + "-" + counter.incrementAndGet() + ".txt");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write("From: " + (announcement.getSender() == null ? "" : announcement.getSender()) + "\n");
            out.write("To: " + String.join(", ", announcement.getReceivers()) + "\n");
            out.write("Subject: " + (announcement.getSubject() == null ? "" : announcement.getSubject()) + "\n");
            out.write("Content-Type: " + (announcement.getContentType() == null ? "text/plain" : announcement.getContentType()) + "\n\n");
            out.write(announcement.getContent() == null ? "" : announcement.getContent());
        }
    }
}
