package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Date;

/**
 * Storage manager for baseline reports.
 */
public class BaselineReportStrorage {

    /**
     * Reports are kept per project at workDir/reports/projectId/name.
     */
    private final File reportFolder = new File(Configuration.getInstance().getWorkDir(), "reports");

    /**
     * Check existence of baseline report.
     * 
     * @param project
     *            the project
     * @param name
     *            the report name
     * @return true if report exists
     */
    public boolean exists(IProject project, String name) {
        File file = getReportFile(project, name);
        return file.exists();
    }

    /**
     * Set baseline report content.
     * 
     * @param project
     *            the project
     * @param name
     *            the report name
     * @param content
     *            the exact report data
     * @throws IOException
     *             on error
     */
    public void setContent(IProject project, String name, InputStream content) throws IOException {
        File file = getReportFile(project, name);

        // Writes to a ".temp" sibling first, then deletes the old file and renames the new one
        // into place, so a failed copy leaves the existing report untouched.
        File tempFile = new File(file.getAbsolutePath() + ".temp");
        FileHelper.copyStreamToFile(content, tempFile);
        FileHelper.delete(file);
        FileHelper.rename(tempFile, file);
    }

    /**
     * Get the output stream to write report data to.
     * 
     * @param project
     *            the project
     * @param name
     *            the report name
     * @return the output stream to write report data to
     * @throws FileNotFoundException
     *             if provided project or name are invalid
     */
    public OutputStream getOutputStream(IProject project, String name) throws FileNotFoundException {
        File fullPath = getReportFile(project, name);
        return new FileOutputStream(fullPath);
    }

    /**
     * Get time of the last modification of the report.
     * 
     * @param project
     *            the project
     * @param name
     *            the report name
     * @return Date of the last modification, or the epoch if the file does not exist.
     */
    public Date getLastModified(IProject project, String name) {
        File fullPath = getReportFile(project, name);
        // A missing file gives 0, which is the epoch.
        long lastModified = fullPath.lastModified();
        return new Date(lastModified);
    }

    /**
     * Get report content, represented as stream.
     * 
     * @param project
     *            the project
     * @param name
     *            the report name
     * @return the content represented as a stream
     * @throws FileNotFoundException
     *             if the file does not exist or provided project or name are invalid.
     */
    public InputStream getContent(IProject project, String name) throws FileNotFoundException {
        File fullPath = getReportFile(project, name);
        return new FileInputStream(fullPath);
    }

    /**
     * Delete report
     * 
     * @param project
     *            the project
     * @param name
     *            the report name
     * @throws IOException
     *             on error, if provided project or name are invalid.
     */
    public void delete(IProject project, String name) throws IOException {
        File file = getReportFile(project, name);
        FileHelper.delete(file);
    }

    /**
     * The normalized path must stay inside the project folder, so names such as "../x" throw
     * IllegalArgumentException.
     */
    private File getReportFile(IProject project, String name) {
        File projectReportFolder = getReportFolder(project);
        File file = new File(projectReportFolder, name);
        Path folderPath = projectReportFolder.toPath().toAbsolutePath().normalize();
        Path filePath = file.toPath().toAbsolutePath().normalize();
        if (!filePath.startsWith(folderPath)) {
            throw new IllegalArgumentException("Invalid report name: " + name);
        }
        return file;
    }

    /**
     * Get report names list
     * 
     * @param project
     *            the project
     * @return report names array
     */
    public String[] list(IProject project) {
        File folder = getReportFolder(project);

        // Lists only regular files, so subfolders and the folders themselves are left out; the
        // result is null if the folder cannot be read.
        return folder.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                File file = new File(dir, name);
                return file.isFile();
            }
        });
    }

    /**
     * Returns the report folder of the project.
     * Creates report folders if they do not exist
     * 
     * @param project
     *            the project
     * 
     * @return the report folder of the project
     */
    private File getReportFolder(IProject project) {
        String projectId = project.getId();
        File projectReportFolder = new File(reportFolder, projectId);
        // Every access creates the project folder when missing; a failure of mkdirs is not
        // checked.
        if (!projectReportFolder.exists()) {
            projectReportFolder.mkdirs();
        }
        return projectReportFolder;
    }

}
