/*
 * Streams one attachment of a document into the HTTP response as a download. It splits the path
 * info into a project id and a document path, resolves the document's location at the requested
 * revision, sets the headers, then copies the attachment stream to the output. Both streams are
 * closed in all cases, and errors while closing are ignored.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.tracker.IDocumentsManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.core.util.FileHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.location.ILocation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import javax.servlet.http.HttpServletResponse;

import org.apache.jetspeed.pipeline.PipelineException;
import org.apache.jetspeed.pipeline.valve.AbstractValve;
import org.apache.jetspeed.pipeline.valve.ValveContext;
import org.apache.jetspeed.request.RequestContext;

/**
 * The livedoc attachment valve. Streams a document attachment to the response.
 * The path info is <i>/projectId/documentPath</i>; the attachment is selected by the
 * <i>attachmentName</i> and <i>attachmentRevision</i> request parameters.
 */
public class LivedocAttValve extends AbstractValve {
	protected static ITrackerService trackerService= (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
	
	private static final String ATTACHMENT_REVISION = "attachmentRevision";
	private static final String ATTACHMENT_NAME = "attachmentName";
	/**
	 * Fixed far-future instant computed once at class load, used as the value of the date header
	 * written in setHeader.
	 */
	private static long expireTime;
	static {
		Calendar cal = Calendar.getInstance();
		cal.set(2100,0,1,0,0,0);
		expireTime = cal.getTimeInMillis();
	}

	/**
	 * The path info, for example "/p1/docs/spec", yields project p1 and path "docs/spec". A path
	 * such as "/p1" or "/p1/", with nothing after the project id, writes nothing and the valve
	 * returns.
	 */
	public void invoke(RequestContext request, ValveContext context) throws PipelineException {
		HttpServletResponse response = request.getResponse();
		String path = request.getRequest().getPathInfo();
		path = path.substring(1);
		int index = path.indexOf('/');
		if (index >= 0 && index + 1 < path.length()) {
			String projectId = path.substring(0, index);
			path = path.substring(index + 1);
		
			String revision = request.getRequest().getParameter(ATTACHMENT_REVISION);
			String name = request.getRequest().getParameter(ATTACHMENT_NAME);

			// Headers are set before the output stream is opened, so they are in place before any
			// body bytes are written.
			setHeader(response, name);
		
			final IDocumentsManager documentsManager = trackerService.getDocumentsManager();
	        final ILocation location = documentsManager.getDocumentLocation(projectId, path, revision);
	        
			InputStream in = null;
			OutputStream out = null;
			try {
				response.setIntHeader("Content-Length", documentsManager.getAttachmentSize(location, name));
				out = response.getOutputStream();
				
				try {
					in = documentsManager.getAttachmentDataStream(location, name);
					// When the attachment stream is null the body stays empty, although
					// Content-Length has already been set.
					if (in != null) {
						FileHelper.copyStreams(in, out);
					}
				} finally {
					try {
						if (in != null) {
							in.close();
						}
					} catch (IOException e) {
						// ignore
					}
				}
			} catch (IOException e) {
				// IO failures while sizing or copying the attachment surface as a
				// PipelineException.
				throw new PipelineException(e);
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}
	
	/**
	 * A null filename sets no headers. When the name has a dot followed by at least one character,
	 * the content type becomes "image/" plus the extension, so "chart.png" gives "image/png" while
	 * "README" and "file." get no content type.
	 */
	private static void setHeader(HttpServletResponse response, String filename) {
		if (filename == null) {
			return;
		}
		int index = filename.lastIndexOf('.');
		if (index >= 0 && index + 1 < filename.length()) {
			String extension = filename.substring(index + 1, filename.length());
			response.setContentType("image/" + extension);
		}
		response.addHeader("content-disposition", "attachment; filename=" + filename);
		response.setDateHeader(Localization.getString("form.document.label.expires"), expireTime);
	}
	

}
