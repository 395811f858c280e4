/*
 * Static helpers for an installer to copy, delete, rename and compare files and directories,
 * unpack ZIP archives, and patch file contents. Most copy helpers funnel through copyStreams with
 * a fixed buffer and differ only in which streams they open and close. safeSave wraps a
 * caller-supplied ISafeSaver with a timestamped backup that is restored if saving fails.
 * FileReferenceUpdater rewrites occurrences of one path inside a string to another, matching
 * either separator style, and remembers whether its last call changed anything.
 */
package com.cydevia.alm.install.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Generic utility class to work with files
 * 
 */
public class FileHelper
{
	/**
	 * Buffer size in bytes (or chars for readers) used by every copy loop here.
	 */
	public static final int BUF_LEN = 100000;

	private FileHelper()
	{
		// do not use outside
	}

	// --> copy

	public static void copyDirectory(File srcDir, File destDir, FileFilter filter) throws IOException
	{
		// Recurses depth-first; the filter is asked about the destination file, not the source,
		// and a rejected directory is skipped with its whole subtree.
		for (File srcDirFile : srcDir.listFiles())
		{
			File newFile = new File(destDir, srcDirFile.getName());
			if (filter == null || filter.accept(newFile))
			{
				if (srcDirFile.isDirectory())
				{
					newFile.mkdir();
					copyDirectory(srcDirFile, newFile, filter);
				}
				else
				{
					copyFile(srcDirFile, newFile);
				}
			}
		}
	}

	/**
	 * Opens and closes both files itself; each close has its own try so a failure closing the
	 * input still closes the output, and close errors are swallowed so only open or copy errors
	 * propagate.
	 */
	public static void copyFile(File srcFile, File newFile) throws IOException
	{
		InputStream is = null;
		OutputStream os = null;
		try
		{
			is = new FileInputStream(srcFile);
			os = new FileOutputStream(newFile);

			copyStreams(is, os);
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					//ignore exception
				}
			}
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException e)
				{
					//ignore exception
				}
			}
		}
	}

	/**
	 * Takes ownership of the input stream: it is closed here together with the new file, even when
	 * copying fails.
	 */
	public static void copyStreamToFile(InputStream is, File newFile) throws IOException
	{
		OutputStream os = null;
		try
		{
			os = new FileOutputStream(newFile);

			copyStreams(is, os);
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					//ignore exception
				}
			}
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException e)
				{
					//ignore exception
				}
			}
		}
	}
	
	/**
	 * Same as copyStreamToFile but leaves the input stream open so the caller can keep reading
	 * from it.
	 */
	public static void copyStreamToFileNoClose(InputStream is, File newFile) throws IOException
	{
		OutputStream os = null;
		try
		{
			os = new FileOutputStream(newFile);

			copyStreams(is, os);
		}
		finally
		{
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException e)
				{
					//ignore exception
				}
			}
		}
	}
	
	/**
	 * Closes both the file stream and the caller's output stream when done.
	 */
	public static void copyFileToStream(File srcFile, OutputStream os) throws IOException
	{
		InputStream is = null;
		try
		{
			is = new FileInputStream(srcFile);

			copyStreams(is, os);
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					//ignore exception
				}
			}
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException e)
				{
					//ignore exception
				}
			}
		}
	}

	/**
	 * Copies until end of stream; neither stream is flushed or closed here.
	 */
	public static void copyStreams(InputStream is, OutputStream os) throws IOException
	{
		byte[] buf = new byte[BUF_LEN];
		int len;
		while ((len = is.read(buf)) != -1)
		{
			os.write(buf, 0, len);
		}
	}
	
	public static void copyStreamToRAF(InputStream is, RandomAccessFile raf) throws IOException
	{
		byte[] buf = new byte[BUF_LEN];
		int len;
		while ((len = is.read(buf)) != -1)
		{
			raf.write(buf, 0, len);
		}
	}

	/**
	 * Stops after at most maxLen bytes or at end of input. With maxLen 250000 the reads ask for
	 * 100000, 100000 and 50000 bytes; the int cast cannot overflow because the value is capped at
	 * BUF_LEN.
	 */
	public static void copyStreams(InputStream is, OutputStream os, long maxLen) throws IOException
	{
		byte[] buf = new byte[BUF_LEN];
		int len;
		while (true)
		{
			if (maxLen <= 0)
			{
				return;
			}

			if ((len = is.read(buf, 0, (int) Math.min(buf.length, maxLen))) == -1)
			{
				break;
			}

			os.write(buf, 0, len);
			maxLen -= len;
		}
	}

	/**
	 * Reads the whole stream into memory and returns a rereadable copy; available() is only a
	 * sizing hint, and the source stream is left open.
	 */
	public static ByteArrayInputStream cloneInputStream(InputStream in) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream(in.available());
		FileHelper.copyStreams(in, baos);
		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		return bais;
	}

	public static void copyReaderToWriter(Reader r, Writer w) throws IOException
	{
		char[] buf = new char[BUF_LEN];
		int len;
		while ((len = r.read(buf)) != -1)
		{
			w.write(buf, 0, len);
		}
	}

	// --> other

	public static Collection<File> collectFiles(File parentDir, boolean includeSubdirs, FilenameFilter filter)
	{
		// The filter is applied at listing time, so subdirectories it rejects are not descended
		// into. With includeSubdirs, directories themselves are left out of the result and only
		// matching files are kept; without it, the filtered listing is returned as is, directories
		// included.
		File[] children = parentDir.listFiles(filter);
		if (includeSubdirs)
		{
			Collection<File> result = new LinkedList<File>();
			for (File element : children)
			{
				if (element.isDirectory())
				{
					result.addAll(collectFiles(element, includeSubdirs, filter));
				}
				else if (filter == null || filter.accept(parentDir, element.getName()))
				{
					result.add(element);
				}
			}
			return result;
		}
		return Arrays.asList(children);
	}

	/**
	 * Deletes children before the directory because File.delete fails on a non-empty directory; a
	 * missing file is a no-op.
	 */
	public static void delete(File file) throws IOException
	{
		if (file == null)
		{
			throw new IllegalArgumentException("file is null");
		}
		if (file.exists())
		{
			if (file.isDirectory())
			{
				for (File child : file.listFiles())
				{
					delete(child);
				}
			}
			if (!file.delete())
			{
				throw new IOException("Failed to delete file: " + file.getAbsolutePath());
			}
		}
	}

	public static void mkdirs(File dir) throws IOException
	{
		if (dir == null)
		{
			throw new IllegalArgumentException("dir is null");
		}
		// mkdirs returns false when the directory already exists, so the isDirectory check turns
		// that case into success.
		if (!dir.mkdirs() && !dir.isDirectory())
		{
			throw new IOException("Failed to create directories: " + dir.getAbsolutePath());
		}
	}

	public static void rename(File file, File dest) throws IOException
	{
		if (file == null)
		{
			throw new IllegalArgumentException("file is null");
		}
		if (dest == null)
		{
			throw new IllegalArgumentException("dest is null");
		}
		if (!file.renameTo(dest))
		{
			throw new IOException("Failed to rename file: file=" + file.getAbsolutePath() + ", dest=" + dest.getAbsolutePath());
		}
	}

	/**
	 * Paths are compared as given, without canonicalizing, and current is treated as a directory.
	 * Example: current /a/b/c, dest /a/d share the prefix [/, /a], so i is 2; two ".." steps
	 * follow, then "d", giving "../../d". Equal inputs give "".
	 */
	public static String getRelativeFilePath(File current, File dest)
	{
		if (current == null)
		{
			throw new IllegalArgumentException("current is null");
		}
		if (dest == null)
		{
			throw new IllegalArgumentException("dest is null");
		}
		List<File> curList = fileToList(current);
		List<File> destList = fileToList(dest);
		int i = 0;
		while (i < Math.min(curList.size(), destList.size()))
		{
			if (!curList.get(i).equals(destList.get(i)))
			{
				break;
			}
			++i;
		}
		StringBuffer ret = new StringBuffer();
		for (int j = 0; j < curList.size() - i; ++j)
		{
			if (ret.length() > 0)
			{
				ret.append(File.separatorChar);
			}
			ret.append("..");
		}
		for (int j = i; j < destList.size(); ++j)
		{
			File f = destList.get(j);
			if (ret.length() > 0)
			{
				ret.append(File.separatorChar);
			}
			ret.append(f.getName());
		}
		return ret.toString();
	}

	/**
	 * Builds the list root first by inserting each parent at the front, e.g. /a/b becomes [/, /a,
	 * /a/b].
	 */
	private static List<File> fileToList(File f)
	{
		List<File> ret = new ArrayList<File>();
		while (f != null)
		{
			ret.add(0, f);
			f = f.getParentFile();
		}
		return ret;
	}

	// --> safe

	private static final DateFormat TIMESTAMPED_BACKUP = new SimpleDateFormat("yyyyMMddHHmmss");
	private static final String EXTENSION_DELIM = ".";

	/**
	 * Appends a second-resolution timestamp to the absolute path, e.g. conf.xml becomes
	 * conf.xml.20240101120000 for that instant.
	 */
	private static File getTimestampedBackup(File f)
	{
		if (f == null)
		{
			throw new IllegalArgumentException("f is null");
		}
		return new File(f.getAbsolutePath() + EXTENSION_DELIM + TIMESTAMPED_BACKUP.format(new Date()));
	}

	/**
	 * Copies an existing file to a backup before calling the saver, deletes the backup on success,
	 * and copies it back over the file if the saver throws, so the file keeps its old content. A
	 * new file gets no backup.
	 */
	public static void safeSave(File file, ISafeSaver saver) throws IOException
	{
		if (file == null)
		{
			throw new IllegalArgumentException("file is null");
		}
		if (saver == null)
		{
			throw new IllegalArgumentException("saver is null");
		}
		// create backup
		File backupFile = null;
		if (file.exists())
		{
			backupFile = getTimestampedBackup(file);
			// If a backup with the same timestamp already exists, a unique temp file in the same
			// directory is used instead.
			if (!backupFile.createNewFile())
			{
				backupFile = File.createTempFile(backupFile.getName(), "", backupFile.getParentFile());
			}
			copyFile(file, backupFile);
		}
		// save
		boolean saved = false;
		try
		{
			saver.save(file);
			saved = true;
			if (backupFile != null)
			{
				backupFile.delete();
			}
		}
		finally
		{
			if (!saved)
			{
				if (backupFile != null)
				{
					// restore from the backup in order to leave the old file content untouched
					copyFile(backupFile, file);
				}
			}
		}
	}
	
	/**
	 * Uses the last dot, so "archive.tar.gz" gives "gz"; a name without a dot gives "".
	 */
	public static String getExtension(String filename)
	{
		int lastDotIdx = filename.lastIndexOf(EXTENSION_DELIM);
		if (lastDotIdx >= 0)
		{
			return filename.substring(lastDotIdx + 1);
		}
		return "";
	}
	
	/**
	 * Counterpart of getExtension: "archive.tar.gz" becomes "archive.tar".
	 */
	public static String removeExtension(String filename)
	{
		int lastDotIdx = filename.lastIndexOf(EXTENSION_DELIM);
		if (lastDotIdx >= 0)
		{
			return filename.substring(0, lastDotIdx);
		}
		return filename;
	}

    public static File createTempDir(String prefix, String suffix, File directory)
            throws IOException
    {
        // A temp file reserves a unique name, which is then deleted and recreated as a directory.
        File tmp = File.createTempFile(prefix, suffix, directory);
        tmp.delete();
        tmp.mkdirs();
        return tmp;
    }
	
    public static void unpackZipFile(File srcFile, File destDir, FileFilter filter, boolean skipMetaInf) throws IOException
	{
		ZipFile zipFile = new ZipFile(srcFile);
		try
		{
			unpackZipFile(zipFile, destDir, filter, skipMetaInf);
		}
		finally
		{
			zipFile.close();
		}
	}
	
	/**
	 * Each entry is mapped under destDir; entries whose canonical path falls outside destDir make
	 * the whole unpacking fail, even if earlier entries were already written.
	 */
	public static void unpackZipFile(ZipFile zipFile, File destDir, FileFilter filter, boolean skipMetaInf) throws IOException
	{
		for (Enumeration<?> entries = zipFile.entries(); entries.hasMoreElements();)
		{
			ZipEntry entry = (ZipEntry) entries.nextElement();
			String entryName = entry.getName();
			if (skipMetaInf && ("META-INF".equals(entryName) || entryName.startsWith("META-INF/")))
			{
				continue;
			}
			// ZIP entries use '/', convert to the platform separator
			entryName = entryName.replace('/', File.separatorChar);
			File destFile = new File(destDir, entryName);
			// reject entries that would be written outside of the target directory
			if (!isAncestor(destDir, destFile))
			{
				throw new IOException("ZIP entry is outside of the target directory: " + entry.getName());
			}
			// The filter sees the destination file, matching copyDirectory's convention.
			if (filter == null || filter.accept(destFile))
			{
				if (entry.isDirectory())
				{
					destFile.mkdirs();
				}
				else
				{
					// Parent directories are created first because archives may list a file
					// before, or without, its directory entry.
					destFile.getParentFile().mkdirs();
					copyStreamToFile(zipFile.getInputStream(entry), destFile);
				}
			}
		}
	}

    /**
     * Check if the specified file is an ancestor (parent, grand-parent, etc.) of another one.
     */
    public static boolean isAncestor(File ancestor, File descendant) throws IOException
    {
        // Canonical paths resolve ".." and symbolic links, so /tmp/x/../../etc is compared as /etc
        // and is not under /tmp/x.
        ancestor = ancestor.getCanonicalFile();
        descendant = descendant.getCanonicalFile();
        if (ancestor.equals(descendant))
        {
            // a file is an ancestor of itself (!!!)
            return true;
        }
        File p = descendant;
        while ((p = p.getParentFile()) != null)
        {
            if (p.equals(ancestor))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * If the specified <code>descendant</code> is a descendant of the specified <code>parent</code> then return the "next-level" parent.
     * (example: getChildAncestor(/tmp, /tmp/A/B) ==> "/tmp/A").
     * If it's not descendant, then return <code>null</code>.
     */
    public static File getChildAncestor(File ancestor, File descendant) throws IOException
    {
        // Walks upward from the descendant, keeping the previous step, until the parent equals the
        // ancestor. Example: ancestor /tmp, descendant /tmp/A/B yields /tmp/A. Returns null when
        // both are the same file or they are unrelated.
        ancestor = ancestor.getCanonicalFile();
        descendant = descendant.getCanonicalFile();
        File p = descendant;
        File next;
        while ((next = p.getParentFile()) != null)
        {
            if (next.equals(ancestor))
            {
                return p;
            }
            p = next;
        }
        return null;
    }
    
    /**
     * Consumes the stream up to and including the first match of str, or to end of input if there
     * is none; bytes use the platform default charset.
     */
    private static void findString(InputStream is, String str) throws IOException
    {
    	byte[] strBytes = str.getBytes();
    	int c, i = 0;
    	while ((c = is.read()) != -1)
    	{
    		if (c == strBytes[i])
    		{
    			if (++i >= strBytes.length)
    			{
    				break;
    			}
    		}
    		else
    		{
    			i = 0;
    		}
    	}
    }
    
    /**
     * Same scan as the stream version, leaving the file pointer just after the match.
     */
    private static void findString(RandomAccessFile raf, String str) throws IOException
    {
    	byte[] strBytes = str.getBytes();
    	int c, i = 0;
    	while ((c = raf.read()) != -1)
    	{
    		if (c == strBytes[i])
    		{
    			if (++i >= strBytes.length)
    			{
    				break;
    			}
    		}
    		else
    		{
    			i = 0;
    		}
    	}
    }
    
    /**
     * Keeps dest's content up to and including fromStr, then replaces everything after it with
     * src's content following its own fromStr. If dest lacks the marker, src's tail is appended;
     * if src lacks it, dest is cut right after its marker.
     */
    public static void replaceFileContent(File src, File dest, String fromStr) throws IOException
    {
    	InputStream is = null;
    	RandomAccessFile raf = null;
    	try
    	{
    		is = new FileInputStream(src);
        	raf = new RandomAccessFile(dest, "rw");
        	
        	findString(is, fromStr);
        	findString(raf, fromStr);
        	
    		copyStreamToRAF(is, raf);
    		// Truncates at the pointer so leftover bytes from a longer old tail are removed.
    		raf.setLength(raf.getFilePointer());
    	}
		finally
		{
			if (is != null)
			{
				is.close();
			}
			if (raf != null)
			{
				raf.close();
			}
		}
    }
    
    /**
     * Callback used by safeSave; it must write the complete content to the given file and throw on
     * failure so the backup is restored.
     */
    public static interface ISafeSaver
    {
        void save(File file) throws IOException;
    }

    /**
     * Update occurrences of a file path.
     */
    public static class FileReferenceUpdater
    {
        private boolean caseSensitive;
        /**
         * Set by each replaceFileReferenceInternal call and read back through modified().
         */
        private boolean lastModified;

        public void setCaseSensitive(boolean caseSensitive)
        {
            this.caseSensitive = caseSensitive;
        }

        /**
         * Wraps the IOException that canonicalizing the paths can throw in an unchecked exception.
         */
        public String replaceFileReference(String s, File source, File target)
        {
            try
            {
                return replaceFileReferenceInternal(s, source, target);
            }
            catch (IOException ex)
            {
                throw new RuntimeException(ex);
            }
        }

        public String replaceFileReferenceInternal(String s, File source, File target) throws IOException
        {
            // Reset first so modified() only reports the most recent call.
            lastModified = false;

            // search
            Pattern pattern = createFilePattern(source.getCanonicalFile());
            Matcher matcher = pattern.matcher(s);
            if (matcher.find())
            {
                // replace
                String replacement = target.getCanonicalFile().getPath();
                // convert Windows path separators: \=>/
                replacement = replacement.replace("\\", "/");
                // quote $ (other special characters should be preserved)
                replacement = replacement.replace("$", "\\$");
                // Every occurrence is replaced, always written with '/' separators; backslashes
                // are gone by now, so only '$' needs escaping for replaceAll.
                s = matcher.replaceAll(replacement);
                lastModified = true;
            }
            return s;
        }

        /**
         * Quotes each path component literally and lets each separator match either '\' or '/'.
         * Example: C:\a\b becomes quoted "C:", separator group, quoted "a", separator group,
         * quoted "b", so it also matches C:/a/b.
         */
        private Pattern createFilePattern(File file)
        {
            StringBuilder pattern = new StringBuilder();
            StringBuilder component = new StringBuilder();
            String path = file.getPath();
            for (int idx = 0; idx < path.length(); idx++)
            {
                char c = path.charAt(idx);
                if (c == '/' || c == '\\')
                {
                    if (component.length() > 0)
                    {
                        pattern.append(Pattern.quote(component.toString()));
                        component = new StringBuilder();
                    }
                    // match either path separator
                    pattern.append("(\\\\|/)");
                }
                else
                {
                    component.append(c);
                }
            }
            if (component.length() > 0)
            {
                pattern.append(Pattern.quote(component.toString()));
                component = new StringBuilder();
            }
            int flags = 0;
            if (!caseSensitive)
            {
                flags = Pattern.CASE_INSENSITIVE;
            }
            return Pattern.compile(pattern.toString(), flags);
        }

        public boolean modified()
        {
            return lastModified;
        }
    }
}
