/*
 * Lets an administrator view and replace one repository configuration file, chosen by the portlet
 * preference "confFile", at project level or in the global "default" repository area. doView
 * resolves the file's location, reads its text inside a transaction and puts it into the Velocity
 * context, with the global default file alongside when a project is open. processAction sends a
 * multipart upload or the text of the "editArea" field to doUpload, which checks the content with
 * validate and then creates or overwrites the file in a transaction. On any rejection the
 * submitted text is kept in the portlet session under FILE_CONTENT, so the next doView shows it
 * once instead of the stored file.
 */
package com.cydevia.alm.administration.web.internal.server.portlets;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.core.util.EscapeChars;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.ooxml.wml.WmlDocument;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.jetspeed.context.CydeviaContext;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.portlet.PortletFileUpload;
import org.apache.log4j.Logger;
import org.apache.portals.bridges.velocity.GenericVelocityPortlet;
import org.apache.velocity.context.Context;

/**
 * Velocity portlet whose doView and processAction share state only through the portlet session
 * (messages and FILE_CONTENT) and the static platform services.
 */
public class FileConfigurationPortlet extends GenericVelocityPortlet {

	
	/**
	 * Keys for the Velocity context; FILE_CONTENT also names the session attribute that carries
	 * rejected edits from doUpload to the next doView.
	 */
	private static final String FILE_URL = "fileURL";
	private static final String GLOBAL_FILE_URL = "globalFileURL";
	private static final String FILE_CONTENT = "fileContent";
	private static final String GLOBAL_FILE_CONTENT = "globalFileContent";
	private static final String LINK_ROLE_URL = "linkRoleURL";
	public static final String ACTION_TITLE_KEY = "actionTitle";
	public static final String ACTION_NAME_KEY = "actionName";
	
	/**
	 * Services are looked up once when the class loads, so the platform must be running before
	 * this class is first used.
	 */
	protected static IProjectService projectService = 
			(IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
	private static IRepositoryService repositoryService = (IRepositoryService) PlatformContext
			.getPlatform().lookupService(IRepositoryService.class);
	private static ITransactionService transactionService = (ITransactionService) PlatformContext
			.getPlatform().lookupService(ITransactionService.class);

	private static Logger log = Logger.getLogger(FileConfigurationPortlet.class);

	/**
	 * Request parameter whose mere presence, with any value, selects the file-upload path in
	 * processAction.
	 */
	public static final String DO_UPLOAD = "doUpload"; //$NON-NLS-1$

	@Override
	public void init(PortletConfig config) throws PortletException {
		super.init(config);
	}
	
	/**
	 * Returns null when the stream is accepted for the given file name, otherwise a localized
	 * error text; the stream is read and cannot be reused afterwards.
	 */
	public static String validate(InputStream inputStream, String fileName) {
		String result;
		try {
			// An empty stream is rejected for every file type, before any parsing.
			if (inputStream.available() == 0) {
                return Localization.getString("administration.error.fileIsEmpty"); //$NON-NLS-1$
            }
			// An XML name that parses as UTF-8 falls through to the .docx check below, which it
			// fails, so it returns null.
			if (fileName.endsWith(".xml")) { //$NON-NLS-1$
				try {
					DOMHelper.parseDocument(inputStream, "UTF-8"); //$NON-NLS-1$
				} catch (Exception e) {
					return Localization.getString("administration.error.unableParseXML", e.getLocalizedMessage()); //$NON-NLS-1$
				}
			}
			// Names ending neither in .xml nor .docx are accepted without content checks, e.g.
			// "config.properties" returns null here.
			if (!fileName.endsWith(".docx")) {//$NON-NLS-1$
				return null;
			}
			// A .docx is accepted only if it loads as a Word document; any load failure becomes
			// one generic import error.
			try {
				WmlDocument.fromInputStream(inputStream);
				result = null;
			} catch (Exception e) {
				result = Localization.getString("dialog.import.importWordDocumentError");
			}
		} catch (Exception e) {
			log.warn("file invalid:" + e.getMessage(), e);
			result = e.getLocalizedMessage();
		}
		return result;
	}

	/**
	 * The main view.
	 */
	@Override
	public void doView(RenderRequest request, RenderResponse response)
    throws PortletException, IOException {

		Context context=this.getContext(request);
		context.put("localization", new com.cydevia.platform.i18n.Localization());

		CydeviaContext cydeviaContext = CydeviaContext.getCydeviaContext(request);
		 
		// Without a project id, project stays null and the page works on the global file;
		// AdministrationPolicy receives null in that case.
		IProject project = null;
		if (cydeviaContext.getProjectId() != null) {
			project = projectService.getProject(cydeviaContext.getProjectId());
			context.put("projectLevel", true);

		}
		// A non-null result is the denial message; the page is rendered with it and nothing about
		// the file is read.
		String securityCheckResult = AdministrationPolicy.checkSecurity("show this preference page", project, false);
		if (securityCheckResult != null) {
			context.put("message", securityCheckResult);
			super.doView(request, response);
			return;
		}

		AdministrationPolicy.forwardMessage(request.getPortletSession(), context);
		
		// The message parameter is HTML-escaped before it reaches the template.
		String message = request.getParameter("message");
		if (message != null) {
			context.put("message", EscapeChars.forHTMLTag(message, true));
		}
		context.put("canRead", Boolean.TRUE);
		// canChange is only set when true, so the template must treat a missing key as no change
		// access.
		boolean change = AdministrationPolicy.haveChangeAccess(project);
		
		if (change) {
			context.put("canChange", Boolean.TRUE);
		}
		
		// The noEdit preference is parsed with Boolean.valueOf, so any value other than "true"
		// (ignoring case) gives false.
		context.put("noEdit", Boolean.valueOf(request.getPreferences().getValue("noEdit","false")));
		
		String confFile = request.getPreferences().getValue("confFile","test");
		ILocation confFileLocation = null;
		
		// Project files live under the project location; otherwise the path is made absolute in
		// "default", e.g. confFile "a/b.xml" becomes "/a/b.xml".
		if(project!=null)
			confFileLocation = project.getLocation().append(confFile);
		else
			confFileLocation = Location.getLocation("default", "/"+confFile,null);			

		// The absolute browser URL goes under fileURL and the repository path under
		// fileURLRelative.
		String globalUrl = repositoryService.getAccessibleURLForLocation(confFileLocation).toString();
		context.put(FILE_URL, globalUrl);
		
		String projectConfUrl = confFileLocation.getLocationPath();
		context.put(FILE_URL+"Relative", projectConfUrl);
		
		// Final copy needed by the anonymous Runnable below, because confFileLocation is
		// reassigned in the global branch.
		final ILocation projectConfLocation = confFileLocation;
		
		// One read-only connection, opened for the project location, is reused for both existence
		// checks and both reads below.
		final IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection(confFileLocation);
		if (connection.exists(confFileLocation)) {
			context.put("exists_"+FILE_URL, Boolean.TRUE);
		}
		// Only for the tracker linking file, a link to the work item enumerations page is added,
		// scoped to the project or else the project group.
		if (".cydevia/tracker/linking.xml".equals(confFile)) {
			IScope scope;
			if (cydeviaContext.getProjectId() != null) {
				scope = new ProjectScope(cydeviaContext.getProjectId());
			} else {
				scope = new ProjectGroupScope(cydeviaContext.getProjectGroupId());
			}
			PortalSiteContext jsContext = new PortalSiteContext(false, null, "administration", null, scope, null);
			context.put(LINK_ROLE_URL, PortalService.getPortal().createUrlHash(jsContext, "workitems/enumerations", null));
		}
		
		// The global file is offered beside the project file only at project level and while the
		// linkDefault preference equals exactly "true".
		boolean showAlsoGlobal = project != null && request.getPreferences().getValue("linkDefault", "true").equals("true");
		if(showAlsoGlobal){
			// defaultConfFile may point at a different path than confFile; if unset, the same
			// relative path is looked up in "default".
			confFile = request.getPreferences().getValue("defaultConfFile",confFile);

			confFileLocation = Location.getLocation("default", "/"+confFile,null);

			context.put(GLOBAL_FILE_URL, repositoryService.getAccessibleURLForLocation(confFileLocation).toString());	
			context.put(GLOBAL_FILE_URL+"Relative", confFileLocation.getLocationPath());	
			if (connection.exists(confFileLocation)) {
				context.put("exists_"+GLOBAL_FILE_URL, Boolean.TRUE);
			}

		}
		// Holds the global location when showAlsoGlobal is true, otherwise still the project
		// location, which is why the read below also tests showAlsoGlobal.
		final ILocation globalConfLocation = confFileLocation;
				
		// Repository reads run inside a transaction; exceptions from either read are swallowed, so
		// the page still renders without that content.
		TransactionalExecuter.executeInTransaction(new Runnable() {
			@Override
			public void run() {
				// Lines are rejoined with "\n", so CRLF endings become LF and a trailing newline
				// is always present in the shown text.
				if (connection.exists(projectConfLocation)) {
					InputStream content= null;
					try {
						content = connection.getContent(projectConfLocation);
						
						BufferedReader in = new BufferedReader(new InputStreamReader(content, "UTF-8"));
						StringBuffer buffer = new StringBuffer();
						String line;
						try {
							while ((line = in.readLine()) != null) {
								buffer.append(line);
								buffer.append("\n");
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Pending edited text from a failed save wins over the stored content and
						// is removed from the session, so it is shown only once.
						String oldContent = (String) request.getPortletSession().getAttribute(FILE_CONTENT);
						if (oldContent != null) {
							context.put(FILE_CONTENT, EscapeChars.forHTMLTag(oldContent, true));
							request.getPortletSession().setAttribute(FILE_CONTENT, null);
						} else {
							context.put(FILE_CONTENT, EscapeChars.forHTMLTag(buffer.toString(), true));
						}
					} catch (Exception e) {
						//ignored
					} finally {
						if (content != null)
							try {
								content.close();
							} catch (IOException e) {}
						}
				}
				
				// The global text is escaped for a JavaScript string rather than HTML, because the
				// template embeds it in script.
				if (connection.exists(globalConfLocation) && showAlsoGlobal) {
					InputStream content= null;
					try {
						content = connection.getContent(globalConfLocation);
						
						BufferedReader in = new BufferedReader(new InputStreamReader(content, "UTF-8"));
						StringBuffer buffer = new StringBuffer();
						String line;
						try {
							while ((line = in.readLine()) != null) {
								buffer.append(line);
								buffer.append("\n");
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						context.put(GLOBAL_FILE_CONTENT, EscapeChars.forJavascriptString(buffer.toString()));
					} catch (Exception e) {
						//ignored
					} finally {
						if (content != null)
							try {
								content.close();
							} catch (IOException e) {}
						}
				}
				
				// Also shows pending edited text when the project file does not exist, clearing
				// the session attribute after use.
				String oldContent = (String) request.getPortletSession().getAttribute(FILE_CONTENT);
				if (oldContent != null) {
					context.put(FILE_CONTENT,EscapeChars.forHTMLTag(oldContent,true));
					request.getPortletSession().setAttribute(FILE_CONTENT, null);
				}	
			
		}
		});
		super.doView(request, response);
	}
	
	@Override
	public void processAction(ActionRequest request, ActionResponse actionResponse)
			throws PortletException, IOException {
		// An upload request is dispatched to doUpload with null data, which makes doUpload read
		// the multipart body.
		final String doUpload = request.getParameter(DO_UPLOAD);
		if (doUpload != null) {
			doUpload(request, actionResponse, null);
			super.processAction(request, actionResponse);
			return;
		}
		// In edit mode the textarea text is encoded as UTF-8 bytes and saved through the same path
		// as an upload.
		if ("edit".equals(request.getParameter("mode"))) {
			byte[] data = request.getParameter("editArea").getBytes("UTF-8");
			doUpload(request, actionResponse, data);
		} else {
			super.processAction(request, actionResponse);
		}
	}

	/**
	 * Saves either uploaded content (data null) or edited bytes; every outcome is reported through
	 * AdministrationPolicy.writeMessage, and each early return keeps the edited text via
	 * pasteNewConfiguration.
	 */
	public void doUpload(ActionRequest request, ActionResponse actionResponse, byte[] data) {
		CydeviaContext cydeviaContext = CydeviaContext.getCydeviaContext(request);
		IProject project = null;
		if (cydeviaContext.getProjectId() != null) {
			project = projectService.getProject(cydeviaContext.getProjectId());
		}

		PortletSession session = request.getPortletSession();

		// Unlike doView, this checkSecurity overload takes the session and returns a boolean;
		// false aborts before the request body is parsed.
		if (!AdministrationPolicy.checkSecurity("upload new configuration", session, project, true)) {
			pasteNewConfiguration(request);
			return;
		}

		// Edited bytes need no multipart body; an upload without one is answered with a prompt to
		// select a file.
		boolean isMultipartContent = PortletFileUpload.isMultipartContent(request);
		if (!isMultipartContent && data == null) {
			HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
			builder.text(builder.context().localization().getString("administration.message.pleaseSelectFileToUpload")); //$NON-NLS-1$
			AdministrationPolicy.writeMessage(builder, true, session);
			pasteNewConfiguration(request);
			return;
		}

		InputStream inputStream = null;
		FileItem fileItem = null;
		if (data == null) {
			// Upload parts are buffered in memory up to 10 * 1024 = 10240 bytes and larger parts
			// are written to "tmp" under the portalData directory.
			File temp = new File(new File(System.getProperty("portalData")), "tmp");
			temp.mkdirs();
			FileItemFactory fiFactory = new DiskFileItemFactory(10 * 1024, temp);
			PortletFileUpload upload = new PortletFileUpload(fiFactory);

			try {
				// The first part that is not a form field and has a file name is taken; any
				// further file parts are ignored.
				List items = upload.parseRequest(request);
				if (items.isEmpty()) {
					HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
					builder.text(builder.context().localization()
							.getString("administration.message.pleaseSelectFileToUpload")); //$NON-NLS-1$
					AdministrationPolicy.writeMessage(builder, true, session);
					pasteNewConfiguration(request);
					return;
				}
				Iterator iter = items.iterator();
				while (iter.hasNext()) {
					FileItem item = (FileItem) iter.next();

					if (!item.isFormField() && item.getName() != null) {
						fileItem = item;
						break;
					}
				}
			} catch (FileUploadException e) {
				log.error(e);
				HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
				SharedLocalization localization = builder.context().localization();
				builder.text(localization.getString("administration.message.errorWhileParsingFiles")); //$NON-NLS-1$
				builder.text(localization.getString("definition.colon")); //$NON-NLS-1$
				builder.text(e.getLocalizedMessage());
				AdministrationPolicy.writeMessage(builder, true, session);
				pasteNewConfiguration(request);
				return;
			}

			// A request with only form fields, or with parts lacking a name, ends here with the
			// select-file prompt.
			if (fileItem == null) {
				HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
				builder.text(builder.context().localization().getString("administration.message.pleaseSelectFileToUpload")); //$NON-NLS-1$
				AdministrationPolicy.writeMessage(builder, true, session);
				pasteNewConfiguration(request);
				return;
			}

			try {
				inputStream = fileItem.getInputStream();
			} catch (IOException e) {
				HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
				SharedLocalization localization = builder.context().localization();
				builder.text(localization.getString("administration.message.cannotReadFile"));
				builder.text(localization.getString("definition.colon") + " ");
				builder.text(fileItem.getName());
				builder.tag().br();
				builder.text(localization.getString("administration.cause") + " ");
				builder.text(e.getLocalizedMessage());
				AdministrationPolicy.writeMessage(builder, true, session);
				pasteNewConfiguration(request);
				return;
			}

			if (inputStream == null) {
				HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
				SharedLocalization localization = builder.context().localization();
				builder.text(localization.getString("administration.message.cannotReadFile"));
				builder.text(localization.getString("definition.colon") + " ");
				builder.text(fileItem.getName());
				builder.tag().br();
				builder.text(localization.getString("administration.message.causeCannotReadData"));
				AdministrationPolicy.writeMessage(builder, true, session);
				pasteNewConfiguration(request);
				return;
			}
		} else {
			// Edited content is wrapped in memory so validate reads it like an uploaded file.
			inputStream = new ByteArrayInputStream(data);
		}

		// Validation uses the configured file name, not the uploaded one, so the checks follow the
		// target extension, e.g. ".xml" triggers XML parsing whatever the upload was named.
		String confFile = request.getPreferences().getValue("confFile","test");
		
		String validationResult = validate(inputStream, confFile);
		if (validationResult != null) {
			// Upload errors name the uploaded file; edit errors have no file name and use the
			// configuration wording instead.
			if (data == null) {
				HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
				SharedLocalization localization = builder.context().localization();
				builder.text(localization.getString("administration.fileIsInvalid"));
				builder.text(localization.getString("definition.colon") + " ");
				builder.text(fileItem.getName());
				builder.tag().br();
				builder.text(localization.getString("administration.cause")); //$NON-NLS-1$
				builder.text(localization.getString("definition.colon") + " ");
				builder.text(validationResult);
				AdministrationPolicy.writeMessage(builder, true, session);
			} else {
				HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
				SharedLocalization localization = builder.context().localization();
				builder.text(localization.getString("administration.configurationIsInvalid"));
				builder.tag().br();
				builder.text(localization.getString("administration.cause")); //$NON-NLS-1$
				builder.text(localization.getString("definition.colon") + " ");
				builder.text(validationResult);
				AdministrationPolicy.writeMessage(builder, true, session);
			}
			pasteNewConfiguration(request);
			return;
			}
		
		// Resolved the same way as in doView so the save targets the file that page shows.
		ILocation confFileLocation = null;
		
		if(project!=null)
			confFileLocation = project.getLocation().append(confFile);
		else
			confFileLocation = Location.getLocation("default", "/"+confFile,null);			
		
		// Parent folder is created only when the file does not yet exist.
		ILocation fileFolder = confFileLocation.getParentLocation();
		
		// Stays true unless the write and the success message both complete, and is passed to
		// endTx in the finally block.
		boolean failed = true;
		transactionService.beginTx();
		try {
			IRepositoryConnection connection = repositoryService.getConnection(confFileLocation);
			// validate consumed the first stream, so the content is read again: a fresh
			// ByteArrayInputStream for edits, or a new stream from the FileItem.
			if (!connection.exists(confFileLocation)) {
				connection.makeFolders(fileFolder);
				connection.create(confFileLocation, data != null ? new ByteArrayInputStream(data) : fileItem.getInputStream());
			} else {
				connection.setContent(confFileLocation, data != null ? new ByteArrayInputStream(data) : fileItem.getInputStream());
			}
		
			failed = false;
			HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
			builder.text(builder.context().localization().getString("administration.fileWasSuccessfulyUploaded")); //$NON-NLS-1$
			AdministrationPolicy.writeMessage(builder, false, session);
		} catch (Exception e) {
			log.error(e.getLocalizedMessage(), e);
			Exception e2 = e;
			Throwable exception = e;
		    // Walks the cause chain and reports the first exception from the org.tmatesoft.svn
		    // package if there is one, otherwise the original exception.
		    while (exception != null) {
		        if (exception instanceof Exception && exception.getClass().getName().indexOf("org.tmatesoft.svn") != -1) {
		        	e2 = (Exception) exception;
		        	break;
		        } else {
		            exception = exception.getCause();
		        }
		    }
			if (data == null) {
				HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
				SharedLocalization localization = builder.context().localization();
				builder.text(localization.getString("administration.message.errorWhileSavingContent"));
				builder.text(localization.getString("definition.colon") + " ");
				builder.text(fileItem.getName());
				builder.tag().br();
				builder.text(localization.getString("administration.cause"));
				builder.text(localization.getString("definition.colon") + " ");
				builder.text(e2.getLocalizedMessage());
				AdministrationPolicy.writeMessage(builder, true, session);
			} else {
				HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
				SharedLocalization localization = builder.context().localization();
				builder.text(localization.getString("administration.message.errorWhileSavingConfiguration"));
				builder.tag().br();
				builder.text(localization.getString("administration.cause")); //$NON-NLS-1$
				builder.text(localization.getString("definition.colon") + " ");
				builder.text(e2.getLocalizedMessage());
				AdministrationPolicy.writeMessage(builder, true, session);
			}
			// The return still runs the finally block, so endTx is called with failed still true.
			pasteNewConfiguration(request);
			return;
			
		} finally {
			// A failure while ending the transaction is reported with the same messages as a write
			// failure, even after a success message was written.
			try {
				transactionService.endTx(failed);
			} catch (Exception e) {
				log.error(e.getLocalizedMessage(), e);
				Exception e2 = e;
				Throwable exception = e;
			    while (exception != null) {
			        if (exception instanceof Exception && exception.getClass().getName().indexOf("org.tmatesoft.svn") != -1) {
			        	e2 = (Exception) exception;
			        	break;
			        } else {
			            exception = exception.getCause();
			        }
			    }
				if (data == null) {
					HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
					SharedLocalization localization = builder.context().localization();
					builder.text(localization.getString("administration.message.errorWhileSavingContent"));
					builder.text(localization.getString("definition.colon") + " ");
					builder.text(fileItem.getName());
					builder.tag().br();
					builder.text(localization.getString("administration.cause"));
					builder.text(localization.getString("definition.colon") + " ");
					builder.text(e2.getLocalizedMessage());
					AdministrationPolicy.writeMessage(builder, true, session);
				} else {
					HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
					SharedLocalization localization = builder.context().localization();
					builder.text(localization.getString("administration.message.errorWhileSavingConfiguration"));
					builder.tag().br();
					builder.text(localization.getString("administration.cause")); //$NON-NLS-1$
					builder.text(localization.getString("definition.colon") + " ");
					builder.text(e2.getLocalizedMessage());
					AdministrationPolicy.writeMessage(builder, true, session);
				}
				pasteNewConfiguration(request);
			}
		}
	}

	
	/**
	 * Keeps the textarea text for the next render; does nothing for plain uploads, where editArea
	 * is absent.
	 */
	private void pasteNewConfiguration(ActionRequest request) {
		String newData = request.getParameter("editArea");
		if (newData == null) {
			return;
		}
		PortletSession session = request.getPortletSession();
		session.setAttribute(FILE_CONTENT, newData);
	}

}
