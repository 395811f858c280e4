// Stand-in for the host's file name helpers.
package com.cydevia.core.util;

public final class FileHelper {

    private FileHelper() {
    }

    /** The text after the last dot, "" where there is none. */
    public static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    /** Reads what a file holds for updateWithLock. */
    public interface IReader<T> {
        T read(java.io.InputStream in) throws java.io.IOException;
    }

    /** Writes the new content for updateWithLock from what was read; false leaves the file as it was. */
    public interface IWriter<T> {
        boolean write(java.io.OutputStream out, T readData) throws java.io.IOException;
    }

    /** Writes a file for safeSave. */
    public interface ISafeSaver {
        void save(java.io.File file) throws java.io.IOException;
    }

    /** Deletes the file or the folder with all it holds; a missing one is fine. */
    public static void delete(java.io.File file) throws java.io.IOException {
        if (!file.exists()) {
            return;
        }
        java.io.File[] children = file.listFiles();
        if (children != null) {
            for (java.io.File child : children) {
                delete(child);
            }
        }
        if (!file.delete()) {
            throw new java.io.IOException("Unable to delete " + file);
        }
    }

    public static void mkdirs(java.io.File folder) throws java.io.IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new java.io.IOException("Unable to create folder " + folder);
        }
    }

    public static void rename(java.io.File from, java.io.File to) throws java.io.IOException {
        java.nio.file.Files.move(from.toPath(), to.toPath());
    }

    public static void copyFile(java.io.File from, java.io.File to) throws java.io.IOException {
        java.io.File parent = to.getAbsoluteFile().getParentFile();
        if (parent != null) {
            mkdirs(parent);
        }
        java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** Copies all the input to the output; neither is closed. */
    public static void copyStreams(java.io.InputStream in, java.io.OutputStream out) throws java.io.IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    /** Writes all the input to the file (its folders made as needed); the input is not closed. */
    public static void copyStreamToFile(java.io.InputStream in, java.io.File file) throws java.io.IOException {
        java.io.File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            mkdirs(parent);
        }
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            copyStreams(in, out);
        }
    }

    /** The path of the file relative to the base folder, with "/" between names ("" for the base itself). */
    public static String getRelativeFilePath(java.io.File base, java.io.File file) {
        java.nio.file.Path b = base.getAbsoluteFile().toPath().normalize();
        java.nio.file.Path f = file.getAbsoluteFile().toPath().normalize();
        return b.relativize(f).toString().replace(java.io.File.separatorChar, '/');
    }

    /** Writes the file through a temporary file beside it that then replaces it, so a failed write leaves the old one. */
    public static void safeSave(java.io.File file, ISafeSaver saver) throws java.io.IOException {
        java.io.File parent = file.getAbsoluteFile().getParentFile();
        mkdirs(parent);
        java.io.File temp = java.io.File.createTempFile(file.getName(), ".tmp", parent);
        try {
            saver.save(temp);
            java.nio.file.Files.move(temp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } finally {
            temp.delete();
        }
    }

    /** Reads the file (empty when missing; no reader: nothing read, the writer gets null) and writes the new content, holding a lock on it against other processes meanwhile. */
    public static <T> void updateWithLock(java.io.File file, IReader<T> reader, IWriter<T> writer) throws java.io.IOException {
        java.io.File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            mkdirs(parent);
        }
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file, "rw");
                java.nio.channels.FileLock lock = raf.getChannel().lock()) {
            byte[] content = new byte[(int) raf.length()];
            raf.readFully(content);
            T data = reader == null ? null : reader.read(new java.io.ByteArrayInputStream(content));
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            if (writer.write(out, data)) {
                raf.setLength(0);
                raf.write(out.toByteArray());
            }
        }
    }

    /** The file name without its last extension: "my.xml" gives "my"; a name without a dot stays as it is. */
    public static String removeExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /** Copies all characters of the reader to the writer (neither is closed). */
    public static void copyReaderToWriter(java.io.Reader reader, java.io.Writer writer) throws java.io.IOException {
        char[] buffer = new char[8192];
        int n;
        while ((n = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, n);
        }
        writer.flush();
    }

    /** Creates a new empty folder with the prefix and suffix in the directory (null: the system's temporary folder). */
    public static java.io.File createTempDir(String prefix, String suffix, java.io.File directory) throws java.io.IOException {
        java.io.File file = java.io.File.createTempFile(prefix, suffix, directory);
        if (!file.delete() || !file.mkdirs()) {
            throw new java.io.IOException("Cannot create temporary folder " + file);
        }
        return file;
    }

    /** Reads the file holding a shared lock on it against writers in other processes meanwhile. */
    public static <T> T readWithLock(java.io.File file, IReader<T> reader) throws java.io.IOException {
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file, "r");
                java.nio.channels.FileLock lock = raf.getChannel().lock(0, Long.MAX_VALUE, true)) {
            byte[] content = new byte[(int) raf.length()];
            raf.readFully(content);
            return reader.read(new java.io.ByteArrayInputStream(content));
        }
    }

    /** The file's content as UTF-8 text. */
    public static String readToString(java.io.File file) throws java.io.IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
    }
}
