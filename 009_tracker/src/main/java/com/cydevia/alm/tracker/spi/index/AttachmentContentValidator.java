/*
 * Collects every TrueType font in an attachment, given directly or inside zip archives at any
 * depth, and reports whether each one can be created as an AWT font. unpackTTFs reads ahead in a
 * mark-capable stream and resets it afterwards, so the caller can still parse the same stream from
 * the start. isValid then checks the collected bytes.
 */
package com.cydevia.alm.tracker.spi.index;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AttachmentContentValidator {
    private final long maxUnpackedBytes;

    public AttachmentContentValidator() {
        this(Long.MAX_VALUE);
    }

    public AttachmentContentValidator(long maxUnpackedBytes) {
        this.maxUnpackedBytes = maxUnpackedBytes;
    }

    /**
     * An empty collection counts as valid; the first font that Font.createFont rejects makes the
     * result false.
     */
    public boolean isValid(Collection<byte[]> ttfs) {
        for (byte[] ttf : ttfs) {
            try {
                Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(ttf));
            } catch (Exception ex) {
                return false;
            }
        }
        return true;
    }

    public Collection<byte[]> unpackTTFs(InputStream is, String fileName) {
        Collection<byte[]> ttfs = new ArrayList<>();
        try {
            // Streams without mark support are not inspected, which yields an empty collection
            // that isValid accepts.
            if (is.markSupported()) {
                is.mark(Integer.MAX_VALUE);
                try {
                    // The limit is held in a one-element array so all nested zip entries draw from
                    // one shared byte budget.
                    unpackTTFs(is, fileName, ttfs, new long[] { maxUnpackedBytes });
                } finally {
                    is.reset();
                }
            }
        } catch (Exception ex) {
            // ignored, the fonts collected so far are returned
        }
        return ttfs;
    }

    private void unpackTTFs(InputStream is, String fileName, Collection<byte[]> ttfs, long[] remaining) throws IOException {
        if (fileName == null) {
            return;
        }
        if (fileName.endsWith(".ttf")) {
            ttfs.add(readLimited(is, remaining));
        }
        if (fileName.endsWith(".zip")) {
            ZipInputStream zis = new ZipInputStream(is);
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                unpackTTFs(zis, ze.getName(), ttfs, remaining);
            }
        }
    }

    private byte[] readLimited(InputStream is, long[] remaining) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = is.read(buffer)) != -1) {
            // Example: with 3,000 bytes remaining, an 8,192-byte read throws; the public
            // unpackTTFs swallows the exception, so that font is left out while earlier ones are
            // kept.
            if (read > remaining[0]) {
                throw new IOException("Unpacked font data exceeds " + maxUnpackedBytes + " bytes");
            }
            remaining[0] -= read;
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
