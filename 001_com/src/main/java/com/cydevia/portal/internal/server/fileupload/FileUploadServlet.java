/*
 * Receives uploads over HTTP POST, stores each one as a uniquely named file in the JVM temp
 * directory, and answers with the stored file name. When the request URI contains "/clipboard",
 * the raw body is copied with a size cap and the reply is just the name. Any other request is
 * parsed as multipart, and the reply is an HTML page whose script calls parent.publishFromFrame
 * with a success or failure event for each file. Files created through the multipart path are
 * registered in fileLocks together with an open RandomAccessFile. They stay on disk until remove
 * is called with their name, or until cleanup runs on destroy or finalize.
 */
package com.cydevia.portal.internal.server.fileupload;

import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.core.util.EscapeChars;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.reina.web.shared.localization.Localization;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * FileUploadServlet responds to multipart/form-data uploads from the
 * client.
 * 
 */

public class FileUploadServlet extends HttpServlet {
    @NotNull
    private static final Logger logger = Logger.getLogger(FileUploadServlet.class);
    
    // the first key contains name of the file item, values should be uniquely closed and deleted
    @NotNull
    private static Map<String, Map<Class<?>, ?>> fileLocks = Collections.synchronizedMap(new HashMap<String, Map<Class<?>, ?>>());

    @NotNull
    public static String getUploadFolder() {
        return System.getProperty("java.io.tmpdir");
    }

    @NotNull
    public static File getNewUploadFile() {
        // The result of mkdirs is ignored; the call only ensures the folder exists before a file
        // is named inside it.
        File tempDir = new File(getUploadFolder());
        tempDir.mkdirs();
        String fileName = getFileName();
        if (logger.isDebugEnabled()) {
            logger.debug("upload file name created: " + new File(tempDir, fileName).getAbsolutePath());
        }
        return new File(tempDir, fileName);
    }
    
    /**
     * Tries to obtain unique id to create unique file name.
     * 
     * @return returns the unique file name
     */
    @NotNull
    private static String getFileName() {
        return String.format("upload_%s.tmp", getUniqueId());
    }

    @NotNull
    private static String getUniqueId() {
        // The hyphens of the random UUID become underscores, so the name contains only hex digits
        // and underscores.
        return UUID.randomUUID().toString().replace(':', '_').replace('-', '_');
    }

    
    
    /**
     * Makes the upload library write into a file named by getNewUploadFile and registers that
     * file, while ignoring delete so the file outlives the request.
     */
    private static class MyFileItem extends DiskFileItem {

        // the file given to the upload library; getStoreLocation names it only once data was written
        private File tempFile;

        public MyFileItem(String fieldName, String contentType, boolean isFormField, String fileName, int sizeThreshold) {
            super(fieldName, contentType, isFormField, fileName, sizeThreshold, null);
        }

        @Override
        protected File getTempFile() {
            // Opening the file in "rw" mode creates it and keeps a handle. The fileLocks entry is
            // added only if that open succeeds; otherwise the error is just logged.
            File f = getNewUploadFile();
            tempFile = f;
            try {
                Map<Class<?>, Object> ref = new HashMap<Class<?>, Object>(2);
                ref.put(File.class, f);
                ref.put(RandomAccessFile.class, new RandomAccessFile(f, "rw"));
                fileLocks.put(f.getName(), ref);
            } catch (FileNotFoundException e) {
                logger.error(e.getMessage(), e);
            }
            return f;
        }

        @Override
        public void delete() {
        };

        @Override
        protected void finalize() {
            // do not clean, file is cleaned by client
        }

    }

    // CHECKSTYLE:OFF
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // CHECKSTYLE:ON

        StringBuilder buf = new StringBuilder();
        // This raw-body path does not register its file in fileLocks.
        if (request.getRequestURI().contains("/clipboard")) {
            ServletInputStream inputStream = request.getInputStream();

            long max = ServerUiContext.getInstance().config().maxAttachmentSize();
            File f = getNewUploadFile();
            boolean complete;
            FileOutputStream fileOutput = new FileOutputStream(f);
            try {
                // The stream is closed in finally even when the copy throws, so the file handle is
                // never leaked.
                complete = copyLimited(inputStream, fileOutput, max);
            } finally {
                fileOutput.close();
            }

            // An over-limit body leaves a partial file, so that file is deleted before the request
            // is answered with 413.
            if (!complete) {
                f.delete();
                response.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE,
                        Localization.getString("core.message.unableUploadTooLargeFile", String.valueOf(max)));
                return;
            }

            buf.append(f.getName());

        } else {
            // Collects every item the factory creates, so a failed parse can unregister and delete
            // their files.
            final List<MyFileItem> created = new ArrayList<MyFileItem>();
            FileItemFactory factory = new DiskFileItemFactory(0, null) { // 0-threshold means items are always stored on disk
                        public FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName) {
                            MyFileItem item = new MyFileItem(fieldName, contentType, isFormField, fileName, super.getSizeThreshold());
                            created.add(item);
                            return item;
                        }
                    };

            String uploadId = request.getParameter("uploadId");
            if (uploadId != null) {
                // Escaped because uploadId is embedded in the event name inside a JavaScript
                // string below.
                uploadId = EscapeChars.forJavascriptString(uploadId);
            }

            ServletFileUpload upload = new ServletFileUpload(factory);
            // Create the HTML response
            buf.append("<html>");
            buf.append("<body>");
            buf.append("<script type=\"text/javascript\">");
            try {
                long max = ServerUiContext.getInstance().config().maxAttachmentSize();
                // With this limit, the parser throws FileSizeLimitExceededException as soon as a
                // single file is larger than max.
                upload.setFileSizeMax(max);

                // Parse the request to get file items.
                @SuppressWarnings("unchecked")
                List items = upload.parseRequest(request);
                // Once parsing succeeds, the created items are no longer removed by the catch
                // blocks below.
                created.clear();
                // Process the uploaded file items
                Iterator iter = items.iterator();

                while (iter.hasNext()) {
                    // The cast holds because the factory above creates only MyFileItem instances.
                    MyFileItem item = (MyFileItem) iter.next();

                    if (!item.isFormField()) {
                        // Creates an empty file at the store location for a zero-byte upload, so a
                        // file exists under the returned name.
                        if (item.getSize() == 0) {
                            new File(item.getStoreLocation().getAbsolutePath()).createNewFile();
                        }

                        // Strictly less than: a file exactly max bytes long goes to the failure
                        // branch.
                        if (item.getSize() < max) {
                            buf.append("parent.publishFromFrame(\"file_uploaded" + uploadId + "\", \"");
                            buf.append(EscapeChars.forJavascriptString(item.getStoreLocation().getName()));
                            buf.append("\");");
                        } else {
                            item.delete();
                            buf.append("parent.publishFromFrame(\"file_upload_failed" + uploadId + "\", \"");
                            buf
                                    .append(EscapeChars.forJavascriptString(Localization.getString(
                                            "core.message.unableUploadTooLargeFile", String.valueOf(max))));
                            buf.append("\");");
                        }

                    }
                }
            } catch (FileUploadBase.FileSizeLimitExceededException e) {
                // Unregisters and deletes the files of every item created during the failed parse,
                // then reports the permitted size.
                removeItems(created);
                buf.append("parent.publishFromFrame(\"file_upload_failed" + uploadId + "\", \"");
                buf.append(EscapeChars.forJavascriptString(Localization.getString(
                        "core.message.unableUploadTooLargeFile", String.valueOf(e.getPermittedSize()))));
                buf.append("\");");
            } catch (Throwable e) {
                removeItems(created);
                logger.error(e.getMessage(), e);
                String message = EscapeChars.forJavascriptString(e.getMessage());
                buf.append("parent.publishFromFrame(\"file_upload_failed" + uploadId + "\", \"");
                buf.append(message);
                buf.append("\");");
            }
            buf.append("</script>");
            buf.append("</body>");
            buf.append("</html>");
        }

        response.setContentType("text/html;charset=utf-8");

        OutputStream out = response.getOutputStream();
        byte[] bout = buf.toString().getBytes("UTF-8");
        // The length counts the UTF-8 bytes, not the characters, so it matches what is written.
        response.setIntHeader("Content-Length", bout.length);
        out.write(bout);

        out.flush();
        out.close();
    }

    /**
     * Only items whose getTempFile ran have tempFile set; the others own no registered file.
     */
    private static void removeItems(@NotNull List<MyFileItem> items) {
        for (MyFileItem item : items) {
            if (item.tempFile != null) {
                remove(item.tempFile.getName());
            }
        }
    }

    /**
     * Returns false as soon as the running total reaches max, without writing that chunk. With max
     * 10000, reads of 8192 and then 3808 bytes write only the first chunk, because the total
     * reaches 12000.
     */
    private static boolean copyLimited(@NotNull InputStream in, @NotNull OutputStream out, long max) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            total += read;
            if (total >= max) {
                return false;
            }
            out.write(buffer, 0, read);
        }
        return true;
    }

    /**
     * Deletes every file still registered when the servlet is taken out of service.
     */
    public void destroy() {
        super.destroy();
        cleanup();
    };
    
    protected void finalize() throws Throwable {
        super.finalize();
        cleanup();
    }

    private static void cleanup() {
        // just in case - cleanup all left object materials
        for (String fileId : new ArrayList<String>(fileLocks.keySet())) {
            remove(fileId);
        }
    }

    /**
     * Closes the open handle before deleting the file. An IOException from close skips the delete,
     * but the entry has already left the map.
     */
    public static void remove(@Nullable String fileId) {
        File file = null;
        RandomAccessFile raf = null;
        // do not check map value starts with fileId because it can be an id of the object which has similar prefix
        Map<Class<?>, ?> ref = fileLocks.remove(fileId);
        if (ref != null) {
            raf = getRef(ref, RandomAccessFile.class);
            file = getRef(ref, File.class);
            try {
                if (raf != null) {
                    raf.close();
                }
                if (file != null) {
                    file.delete();
                }
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
        ref = null;
    }

    @Nullable
    private static <T> T getRef(@NotNull Map<Class<?>, ?> ref, @NotNull Class<T> clz) {
        Object obj = ref.remove(clz);
        return obj != null ? clz.cast(obj) : null;
    }
}
