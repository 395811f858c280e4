package com.cydevia.alm.qcentre.util;

import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.IReportsRepository;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Stores reports in the builder reports repository and reads them back.
 */
public class ReportUtils {

	private ReportUtils() {
		
	}
	
	/**
	 * Files found directly in the folder are stored under path by file name; with recurse, each
	 * subfolder adds its name to path. A folder that does not exist is ignored.
	 */
	public static void setReports(ILocation path, final File prefixPrj, final boolean recurse, final FileFilter filter) throws Exception {
		if (!prefixPrj.exists()) {
			return;
		}
		// The filter applies only to files; subfolders are always walked when recursing.
		File[] files = prefixPrj.listFiles(filter);
		for (File file : files) {
			if (file.isFile()) {
				ReportUtils.setReport(file, path, Location.getLocation(file.getName()));
			}
		}
		if (recurse) {
			File[] dirs = prefixPrj.listFiles(new FileFilter() {
				public boolean accept(File file) {
					return file.isDirectory();
				}});
			for (File dir : dirs) {
				ReportUtils.setReports(path.append(dir.getName()), dir, recurse, filter);
			}
		}
	}

	/**
	 * A folder is stored entry by entry, each under path plus the entry name, going down into
	 * nested folders.
	 */
	public static void setReport(final File file, final ILocation path) throws ReportsException, FileNotFoundException {
		if (!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath());
		} else if (!file.isFile()) {
			File[] subfiles = file.listFiles();
			for (File subfile : subfiles) {
				ILocation subreportId = path.append(subfile.getName());
				setReport(subfile, subreportId);
			}
		} else {
			// The stream is passed on to the repository and is not closed here.
			InputStream is = new FileInputStream(file);
			ReportUtils.setReport(is, path);
		}
	}
	
	/**
	 * Same as the two argument form, but nested names are added to reportId and the group is kept
	 * apart.
	 */
	public static void setReport(final File file, final ILocation group, final ILocation reportId) throws ReportsException, FileNotFoundException {
		if (!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath());
		} else if (!file.isFile()) {
			File[] subfiles = file.listFiles();
			for (File subfile : subfiles) {
				ILocation subreportId = reportId.append(subfile.getName());
				setReport(subfile, group, subreportId);
			}
		} else {
			InputStream is = new FileInputStream(file);
			ReportUtils.setReport(is, group, reportId);
		}
	}
	
	public static void setReport(InputStream is, final ILocation group, final ILocation reportId) throws ReportsException {
		// The report is stored under the group location with reportId appended.
		setReport(is, group.append(reportId));
	}
	
	public static void setReport(InputStream is, final ILocation fileId) throws ReportsException {
		try {
			ReportUtils.getReportsRepository().writeFile(fileId, is);
		} catch (IOException e) {
			throw new ReportsException(e);
		}
	}
	
	/**
	 * Serializes the document and stores it under the group location appended with the report id.
	 */
	public static void setReport(Document report, final ILocation group, final ILocation reportId) throws ReportsException {
		// The whole document is written to memory first, so a failed serialization stores nothing.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			DOMHelper.writeDocument(report, baos);
		} catch (IOException e) {
			throw new ReportsException(e);
		} catch (TransformerException e) {
			throw new ReportsException(e);
		}
		InputStream is = new ByteArrayInputStream(baos.toByteArray());
		setReport(is, group, reportId);
	}

	/**
	 * Returns null when no report exists; a report that exists but cannot be read raises
	 * ReportParseException.
	 */
	public static Document getReport(final ILocation group, String reportId) throws ReportsException {
		return getReport(group, Location.getLocation(reportId));
	}
	
	public static Document getReport(final ILocation group, ILocation reportId) throws ReportsException {
		final ILocation fileId = group.append(reportId);
		if (!(ReportUtils.getReportsRepository().exists(fileId))) {
			return null;
		}
		try {
			// Stored reports are always read as UTF-8.
			return DOMHelper.parseDocument(ReportUtils.getReportsRepository().readFile(fileId), "UTF-8");
		} catch (IOException e) {
			throw new ReportParseException(group, reportId, e);
		} catch (ParserConfigurationException e) {
			throw new ReportParseException(group, reportId, e);
		} catch (SAXException e) {
			throw new ReportParseException(group, reportId, e);
		}
	}
	
	/**
	 * Returns null when the report does not exist.
	 */
	public static Date getTimestamp(final ILocation group, final ILocation reportId) {
		if (!(ReportUtils.getReportsRepository().exists(group.append(reportId)))) {
			return null;
		}
		return new Date(ReportUtils.getReportsRepository().getLastModificationTime(group.append(reportId)));
	}
	
	public static IBuilderService getBuilderService() {
		return (IBuilderService) PlatformContext.getPlatform().lookupService(IBuilderService.class);
	}
	
	public static IReportsRepository getReportsRepository() {
		return getBuilderService().getReportsRepository();
	}
	
}
