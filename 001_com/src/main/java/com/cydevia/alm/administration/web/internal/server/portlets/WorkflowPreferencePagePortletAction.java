/*
 * Lists, uploads and deletes XML configuration files in a repository folder, either under the
 * current project or in a global location. processAction chooses the upload, remove or reload
 * handler by request parameter. Each handler first asks AdministrationPolicy.checkSecurity for
 * access, then reports its outcome through AdministrationPolicy.writeMessage with the portlet
 * session. Upload and remove change the repository inside a transaction. doView then forwards the
 * session message into the Velocity context, together with the matching files from the project and
 * global folders grouped by work item type. The folder name, the file name pattern and the page
 * texts come from portlet preferences.
 */
package com.cydevia.alm.administration.web.internal.server.portlets;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.qcentre.util.ProjectUtils;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.jetspeed.context.CydeviaContext;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.portlet.PortletFileUpload;
import org.apache.portals.bridges.velocity.GenericVelocityPortlet;
import org.apache.velocity.context.Context;

/**
 * Works as a Velocity portlet: the action handlers run before rendering, and doView fills the
 * template context that super.doView renders.
 */
public class WorkflowPreferencePagePortletAction extends GenericVelocityPortlet {

    private static Logger log = Logger.getLogger(WorkflowPreferencePagePortletAction.class);
    /**
     * Request parameter names for the three actions; only whether the parameter is present
     * matters, never its value.
     */
    public static final String DO_UPLOAD = "doUpload";
    public static final String DO_REMOVE = "doRemove";
    public static final String DO_RELOAD = "doReload";

    /**
     * Exact file names that contain two or more dashes but must not be grouped by work item type.
     * Without this list, doView would read their text before the first dash as a type id, such as
     * "workitem" or "hyperlink".
     */
    private static final Collection CONFIG_NAMES_WITH_DASHES = Arrays.asList(new String[] { //
    "hyperlink-role-enum.xml", "workitem-link-role-enum.xml", "workitem-type-enum.xml" //
    });

    /**
     * Returns null when the upload is acceptable, otherwise the message to show. Checks run in a
     * set order: the stream must not be empty, the name must be one path component that matches
     * the confMatch regex as a whole, and the content must parse as XML.
     */
    private String validate(InputStream inputStream, String fileName, String confMatch, String notMatchMessage) {
        try {
            // An IOException from available() is reported the same way as an empty stream, but
            // with a fixed English text instead of a localized one.
            if (inputStream.available() == 0) {
                return Localization.getString("administration.noFileSelected");
            }
        } catch (IOException e) {
            return "no file selected";
        }

        // String.matches needs the whole name to match. With the default ".*\\.xml", "a.xml"
        // passes, while "a.xml.bak" and "a.XML" fail.
        if (!isFileName(fileName) || !fileName.matches(confMatch)) {
            return notMatchMessage;
        }

        // Parsing reads through this stream, so the caller must not reuse it for storing the
        // content.
        try {
            DOMHelper.parseDocument(inputStream, null);
        } catch (Exception e) {
            if (log.isWarnEnabled()) {
                log.warn("conf file invalid:" + e.getMessage(), e);
            }
            // The parser's own message becomes the cause shown to the user.
            return e.getLocalizedMessage();
        }
        return null;
    }

    /**
     * At most one action runs per request, checked in the order upload, remove, reload. The
     * superclass action processing runs afterwards in every case, including when no action
     * parameter is present.
     */
    @Override
    public void processAction(ActionRequest request, ActionResponse actionResponse) throws PortletException, IOException {
        String doUpload = request.getParameter(DO_UPLOAD);
        if (doUpload != null) {
            doUpload(request, actionResponse);
            super.processAction(request, actionResponse);
            return;
        }
        String doRemove = request.getParameter(DO_REMOVE);
        if (doRemove != null) {
            doRemove(request, actionResponse);
            super.processAction(request, actionResponse);
            return;
        }
        String doReload = request.getParameter(DO_RELOAD);
        if (doReload != null) {
            doReload(request, actionResponse);
            super.processAction(request, actionResponse);
            return;
        }
        super.processAction(request, actionResponse);
    }

    /**
     * After the access check, it only writes a non-error message to the session.
     */
    public void doReload(ActionRequest request, ActionResponse actionResponse) {
        PortletSession session = request.getPortletSession();

        CydeviaContext cydeviaContext = CydeviaContext.getCydeviaContext(request);
        IProject project = getProject(cydeviaContext);

        // The final true is passed to checkSecurity the same way by every handler and by doView.
        if (!AdministrationPolicy.checkSecurity("reload", session, project, true)) {
            return;
        }

        HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
        builder.text("doReload - TO BE IMPLEMENTED");
        AdministrationPolicy.writeMessage(builder, false, session);
    }

    /**
     * Stores one uploaded file in the configuration folder. A message is written to the session at
     * each failure point: no multipart request, no file part, an unreadable stream, a failed
     * validation, or a save error. On success a message naming the file is written. A missing
     * confFolder preference is the one case that throws instead of writing a message.
     */
    public void doUpload(ActionRequest request, ActionResponse actionResponse) {

        if (log.isInfoEnabled()) {
            log.info("doUpload");
        }
        PortletSession session = request.getPortletSession();

        CydeviaContext cydeviaContext = CydeviaContext.getCydeviaContext(request);
        IProject project = getProject(cydeviaContext);

        if (!AdministrationPolicy.checkSecurity("upload new configuration", session, project, true)) {
            return;
        }

        // A form that is not multipart cannot carry a file, so it is treated as if no file was
        // chosen.
        boolean isMultipart = PortletFileUpload.isMultipartContent(request);
        if (!isMultipart) {
            HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
            builder.text(builder.context().localization().getString("administration.message.pleaseSelectFileToUpload"));
            AdministrationPolicy.writeMessage(builder, true, session);
            return;
        }

        // Create a new file upload handler
        FileItemFactory fiFactory = new DiskFileItemFactory(10240, new File(System.getProperty("java.io.tmpdir")));
        // The factory given to this handler keeps items of up to 10240 bytes in memory and writes
        // larger ones to the JVM temp directory.
        PortletFileUpload upload = new PortletFileUpload(fiFactory);

        FileItem fileItem = null;
        try {
            // Parses every part of the request, form fields included.
            List items = upload.parseRequest(request);

            if (items.isEmpty()) {
                HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
                builder.text(builder.context().localization().getString("administration.message.pleaseSelectFileToUpload"));
                AdministrationPolicy.writeMessage(builder, true, session);
                return;
            }

            // Process the uploaded items
            Iterator iter = items.iterator();
            // Takes the first part that is a file and has a name. Any later file parts are
            // ignored.
            while (iter.hasNext()) {
                FileItem l_fileItem = (FileItem) iter.next();
                if (!l_fileItem.isFormField() && l_fileItem.getName() != null) {
                    fileItem = l_fileItem;
                    break;
                }
            }

        } catch (FileUploadException e) {
            log.error(e);
            HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
            SharedLocalization localization = builder.context().localization();
            builder.text(localization.getString("administration.message.errorWhileParsingFiles"));
            builder.text(localization.getString("definition.colon") + " ");
            builder.text(e.getLocalizedMessage());
            AdministrationPolicy.writeMessage(builder, true, session);
            return;
        }

        // Reached when the request had parts but none of them was a file.
        if (fileItem == null) {
            HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
            builder.text(builder.context().localization().getString("administration.message.pleaseSelectFileToUpload"));
            AdministrationPolicy.writeMessage(builder, true, session);
            return;
        }

        InputStream inputStream = null;
        try {
            inputStream = fileItem.getInputStream();
        } catch (IOException e) {
            HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
            SharedLocalization localization = builder.context().localization();
            builder.text(localization.getString("administration.message.cannotReadFile"));
            builder.text(localization.getString("definition.colon") + " ");
            builder.text(fileItem.getName());
            builder.tag().br();
            builder.text(localization.getString("administration.cause"));
            builder.text(localization.getString("definition.colon") + " ");
            builder.text(e.getLocalizedMessage());
            AdministrationPolicy.writeMessage(builder, true, session);
            return;
        }

        // Guards a null stream separately from the IOException path so that a distinct cause text
        // is shown.
        if (inputStream == null) {
            HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
            SharedLocalization localization = builder.context().localization();
            builder.text(localization.getString("administration.message.cannotReadFile"));
            builder.text(localization.getString("definition.colon") + " ");
            builder.text(fileItem.getName());
            builder.tag().br();
            builder.text(localization.getString("administration.message.causeCannotReadData"));
            AdministrationPolicy.writeMessage(builder, true, session);
            return;
        }

        // Strips any client path from the name, whichever separator it uses. For
        // "C:\conf\workitem-type-enum.xml" the last backslash is at index 7 and there is no slash,
        // so max(7, -1) + 1 = 8 gives "workitem-type-enum.xml". With no separator, max(-1, -1) + 1
        // = 0 keeps the whole name.
        String fileName = fileItem.getName().substring(Math.max(fileItem.getName().lastIndexOf("\\"), fileItem.getName().lastIndexOf("/")) + 1);
        // Both values can be set per portlet instance. The defaults accept any name ending in
        // ".xml" and show the localized xml-suffix message.
        String confMatch = request.getPreferences().getValue("confMatch", ".*\\.xml");
        String notMatchMessage = request.getPreferences().getValue("notMatchMessage", Localization.getString("administration.message.fileNameShouldHasXmlSufix"));

        // Validation uses the stream obtained above, which it reads while parsing.
        String valid = validate(inputStream, fileName, confMatch, notMatchMessage);
        if (valid != null) {
            HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
            SharedLocalization localization = builder.context().localization();
            builder.text(localization.getString("administration.fileIsInvalid"));
            builder.text(localization.getString("definition.colon") + " ");
            builder.text(fileItem.getName());
            builder.tag().br();
            builder.text(localization.getString("administration.cause"));
            builder.text(localization.getString("definition.colon") + " ");
            builder.text(valid);
            AdministrationPolicy.writeMessage(builder, true, session);
            return;
        }

        // Checked only after validation, so a portlet without this preference still reports
        // invalid files before it throws.
        String confFolder = request.getPreferences().getValue("confFolder", null);

        if (confFolder == null) {
            throw new RuntimeException("portlet not configured properly");
        }

        // A project's files live under its own location. Without a project, the location is built
        // from "default" and "/" plus the folder name.
        ILocation fileFolder = null;
        if (project != null) {
            fileFolder = project.getLocation().append(confFolder);
        } else { // global
            fileFolder = Location.getLocation("default", "/" + confFolder, null);
        }

        // fileName has already passed isFileName in validate, so the target always sits directly
        // inside fileFolder.
        ILocation confFileLocation = fileFolder.append(fileName);

        // Stays true unless the write completes, so endTx gets true for every exception thrown
        // inside the try block.
        boolean failed = true;
        ITransactionService transactionService = getTxService();
        IRepositoryService repositoryService = getRepositoryService();
        transactionService.beginTx();
        try {
            IRepositoryConnection connection = repositoryService.getConnection(confFileLocation);
            // A new file needs its folder chain created first. An existing file is overwritten in
            // place.
            if (!connection.exists(confFileLocation)) {
                connection.makeFolders(fileFolder);
                // Asks the item for a new stream, because validate has already read through the
                // first one while parsing.
                connection.create(confFileLocation, fileItem.getInputStream());
            } else {
                connection.setContent(confFileLocation, fileItem.getInputStream());
            }
            failed = false;

            // The success message is written before the transaction ends. If endTx then throws, an
            // error message is also written in the finally block.
            HtmlContentBuilder messageBuilder = AdministrationPolicy.createHtmlBuilder();
            messageBuilder.text(messageBuilder.context().localization().getString("administration.configurationUpdated", new String[] { fileName }));
            AdministrationPolicy.writeMessage(messageBuilder, false, session);

        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
            HtmlContentBuilder messageBuilder = AdministrationPolicy.createHtmlBuilder();
            SharedLocalization localization = messageBuilder.context().localization();
            messageBuilder.text(localization.getString("administration.message.errorWhileSavingContent"));
            messageBuilder.text(localization.getString("definition.colon") + " ");
            messageBuilder.text(fileItem.getName());
            messageBuilder.tag().br();
            messageBuilder.text(localization.getString("administration.cause"));
            messageBuilder.text(localization.getString("definition.colon") + " ");
            messageBuilder.text(e.getLocalizedMessage());
            AdministrationPolicy.writeMessage(messageBuilder, true, session);
        } finally {
            // A failure while ending the transaction is logged and reported like a save error, so
            // it does not escape the action.
            try {
                transactionService.endTx(failed);
            } catch (Exception e) {
                log.error(e.getLocalizedMessage(), e);
                HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
                SharedLocalization localization = builder.context().localization();
                builder.text(localization.getString("administration.message.errorWhileSavingContent"));
                builder.text(localization.getString("definition.colon") + " ");
                builder.text(fileItem.getName());
                builder.tag().br();
                builder.text(localization.getString("administration.cause"));
                builder.text(localization.getString("definition.colon") + " ");
                builder.text(e.getLocalizedMessage());
                AdministrationPolicy.writeMessage(builder, true, session);
            }
        }
    }

    /**
     * Deletes the configuration file named by the "enum-file" parameter from the same folder that
     * upload writes to. A file that does not exist is reported as a normal message, not as an
     * error, and the transaction still ends with failed set to false.
     */
    public void doRemove(ActionRequest request, ActionResponse actionResponse) {

        String enumeration = request.getParameter("enum-file");

        if (log.isInfoEnabled()) {
            log.info("doRemove:" + enumeration);
        }
        PortletSession session = request.getPortletSession();

        CydeviaContext cydeviaContext = CydeviaContext.getCydeviaContext(request);
        IProject project = getProject(cydeviaContext);

        if (!AdministrationPolicy.checkSecurity("remove configuration<code>" + enumeration + " </code>", session, project, true)) {
            return;
        }

        // Rejects a missing or blank name, and any name that is not a single path component. This
        // keeps the delete inside the configuration folder.
        if (enumeration == null || enumeration.trim().equals("") || !isFileName(enumeration)) {
            HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
            builder.text(builder.context().localization().getString("administration.message.specifyFileForRemoval"));
            AdministrationPolicy.writeMessage(builder, true, session);
            return;
        }

        // Resolves the folder the same way as doUpload, so a file uploaded from a portlet instance
        // is removed from the same place.
        String confFolder = request.getPreferences().getValue("confFolder", null);

        if (confFolder == null) {
            throw new RuntimeException("portlet not configured properly");
        }

        ILocation fileFolder = null;
        if (project != null) {
            fileFolder = project.getLocation().append(confFolder);
        } else { // global
            fileFolder = Location.getLocation("default", "/" + confFolder, null);
        }

        ILocation confFileLocation = fileFolder.append(enumeration);

        boolean failed = true;
        ITransactionService transactionService = getTxService();
        IRepositoryService repositoryService = getRepositoryService();
        transactionService.beginTx();
        try {
            IRepositoryConnection connection = repositoryService.getConnection(confFileLocation);
            // Only this file location is deleted; its folder is left in place.
            if (connection.exists(confFileLocation)) {
                connection.delete(confFileLocation);
                HtmlContentBuilder messageBuilder = AdministrationPolicy.createHtmlBuilder();
                // The message is added as HTML so that the code tag renders. The user's text
                // inside it is escaped first.
                messageBuilder.html(messageBuilder.context().localization().getString("administration.configurationDeleted", new String[] { "<code>" + escapeHtml(enumeration) + "</code>" }));
                AdministrationPolicy.writeMessage(messageBuilder, false, session);
            } else {
                HtmlContentBuilder messageBuilder = AdministrationPolicy.createHtmlBuilder();
                messageBuilder.html(messageBuilder.context().localization().getString("administration.message.configurationNotFoundNotRemoved", new String[] { "<code>" + escapeHtml(enumeration) + "</code>" }));
                AdministrationPolicy.writeMessage(messageBuilder, false, session);
            }
            // Both branches count as success; only an exception leaves failed true.
            failed = false;
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);

            HtmlContentBuilder messageBuilder = AdministrationPolicy.createHtmlBuilder();
            SharedLocalization localization = messageBuilder.context().localization();
            messageBuilder.text(localization.getString("administration.message.errorWhileRemoving"));
            messageBuilder.text(localization.getString("definition.colon") + " ");
            messageBuilder.text(confFileLocation.toString());
            messageBuilder.tag().br();
            messageBuilder.text(localization.getString("administration.cause"));
            messageBuilder.text(localization.getString("definition.colon") + " ");
            messageBuilder.text(e.getLocalizedMessage());
            AdministrationPolicy.writeMessage(messageBuilder, true, session);

        } finally {
            // As in doUpload, a failure at transaction end becomes a session message instead of an
            // exception.
            try {
                transactionService.endTx(failed);
            } catch (Exception e) {
                log.error(e.getLocalizedMessage(), e);
                HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
                SharedLocalization localization = builder.context().localization();
                builder.text(localization.getString("administration.message.errorWhileRemoving"));
                builder.text(localization.getString("definition.colon") + " ");
                builder.text(confFileLocation.toString());
                builder.tag().br();
                builder.text(localization.getString("administration.cause"));
                builder.text(localization.getString("definition.colon") + " ");
                builder.text(e.getLocalizedMessage());
                AdministrationPolicy.writeMessage(builder, true, session);
            }
        }
    }

    // A configuration file name is a single component directly inside the configuration folder
    private static boolean isFileName(String name) {
        // Only separators and the two dot names are rejected. For example, "a/b.xml", "..\\b.xml"
        // and ".." fail, while "b.xml" passes.
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && !name.equals(".") && !name.equals("..");
    }

    // Escapes user supplied text before it is embedded into an HTML message
    private static String escapeHtml(String text) {
        // The ampersand must be replaced first. Otherwise the ampersands that the later
        // replacements add would be escaped again. For example, "<a&b>" becomes "&lt;a&amp;b&gt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Fills the Velocity context for the page. When the access check fails, the template is
     * rendered without any of the values below.
     */
    @Override
    public void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException {
        Context context = getContext(request);

        CydeviaContext cydeviaContext = CydeviaContext.getCydeviaContext(request);
        ITrackerProject project = getProject(cydeviaContext);

        // This overload of checkSecurity takes the Velocity context instead of the session.
        if (!AdministrationPolicy.checkSecurity("show this preference page", context, project, true)) {
            super.doView(request, response);
            return;
        }

        context.put("canRead", Boolean.TRUE);

        // canChange is only put when access is granted. A missing key, not FALSE, means no change
        // rights.
        boolean change = AdministrationPolicy.haveChangeAccess(project);
        if (change) {
            context.put("canChange", Boolean.TRUE);
        }

        PortletSession session = request.getPortletSession();
        // Moves the message that an action handler left in the session into the context for this
        // render.
        AdministrationPolicy.forwardMessage(session, context);

        context.put("currentProjectId", cydeviaContext.getProjectId());

        // The same preference as the actions use, checked here before the configuration files are
        // read.
        String confFolder = request.getPreferences().getValue("confFolder", null);
        if (confFolder == null) {
            throw new RuntimeException("portlet not configured properly");
        }

        String confMatch = request.getPreferences().getValue("confMatch", ".*\\.xml");

        String configurationsTitle = request.getPreferences().getValue("configurationsTitle", Localization.getString("administration.configurations"));
        String uploadConfigurationTitle = request.getPreferences().getValue("uploadConfigurationTitle", Localization.getString("definition.configuration"));
        String uploadDescription = request.getPreferences().getValue("uploadDescription", Localization.getString("administration.uploadNewConfigurationFile"));
        // Passed to the template as is; a null value means the preference is not set.
        String multi = request.getPreferences().getValue("multi", null);

        context.put("localization", new com.cydevia.platform.i18n.Localization());

        context.put("configurationsTitle", configurationsTitle);
        context.put("uploadConfigurationTitle", uploadConfigurationTitle);
        context.put("uploadDescription", uploadDescription);
        context.put("multi", multi);

        // The values are EnumConfig objects keyed by file name, with project files taking
        // precedence over global ones.
        List configs = new ArrayList(getEnumConfigs(project, confFolder, confMatch).values());

        // Without a project, type options are looked up in the context of the project group
        // returned for "/".
        IContextId contextId;
        if (project != null) {
            contextId = project.getContextId();
        } else {
            contextId = ProjectUtils.getProjectGroup("/").getContextId();
        }

        // The options of the WorkItem "type" enumeration decide which file name prefixes count as
        // types.
        IEnumeration enumeration = getTrackerService().getDataService().getEnumerationForKey("WorkItem", "type", contextId);
        List types = enumeration.getAllOptions();
        context.put("types", types);

        // Indexes the type options by id, so that the text before the first dash in a file name
        // can be looked up.
        Map typesMap = new HashMap();
        Iterator iterator = types.iterator();
        while (iterator.hasNext()) {
            IEnumOption option = (IEnumOption) iterator.next();
            typesMap.put(option.getId(), option);
        }

        // Groups the configurations by IEnumOption type. Files with no matching type share the
        // null key, which HashMap allows.
        Map configsMap = new HashMap();

        Iterator iter = configs.iterator();
        while (iter.hasNext()) {
            EnumConfig config = (EnumConfig) iter.next();

            String fileName = config.getFileName();

            IEnumOption type = null;

            // A name is grouped by type only when it has at least two dashes and the first one is
            // not at index 0. For "defect-status-enum.xml", the dashes at 6 and 13 give the prefix
            // "defect". That prefix maps to an option only if a type has that id.
            // "status-enum.xml" has one dash (first equals last), so it goes under null.
            if (!CONFIG_NAMES_WITH_DASHES.contains(fileName)) {
                int idxFirstDash = fileName.indexOf('-');
                if (idxFirstDash > 0) {
                    int idxLastDash = fileName.lastIndexOf('-');
                    if (idxFirstDash < idxLastDash) {
                        String firstPart = fileName.substring(0, idxFirstDash);
                        type = (IEnumOption) typesMap.get(firstPart);
                    }
                }
            }

            List list = (List) configsMap.get(type);
            if (list == null) {
                list = new LinkedList();
                configsMap.put(type, list);
            }

            list.add(config);
        }

        // Each group is sorted by file name with the EnumConfig collator before it is put into the
        // context.
        Iterator configsIter = configsMap.values().iterator();
        while (configsIter.hasNext()) {
            List list = (List) configsIter.next();
            if (list != null) {
                Collections.sort(list);
            }
        }

        context.put("enumConfigs", configsMap);

        super.doView(request, response);
    }

    /**
     * Reads the project folder first and the global folder second. Because readConfigs never
     * replaces an existing key, a project file hides a global file of the same name. Without a
     * project, only the global folder is read.
     */
    private Map getEnumConfigs(IProject project, String confFolder, String confMatch) {
        Map configs = new HashMap();

        readConfigs(project, configs, confFolder, confMatch);

        if (project != null) {
            readConfigs(null, configs, confFolder, confMatch);
        }
        return configs;
    }

    /**
     * Adds each direct child of the folder whose last component fully matches confMatch. A folder
     * that does not exist adds nothing.
     */
    private void readConfigs(IProject project, Map configs, String confFolder, String confMatch) {
        ILocation fileFolder = null;
        if (project != null) {
            fileFolder = project.getLocation().append(confFolder);
        } else { // global
            fileFolder = Location.getLocation("default", "/" + confFolder, null);
        }

        // Listing only needs a read-only connection, and no transaction is started here.
        IRepositoryReadOnlyConnection connection = getRepositoryService().getReadOnlyConnection(fileFolder);
        if (connection.exists(fileFolder)) {
            Collection children = connection.getSubLocations(fileFolder, false);
            Iterator childrenIter = children.iterator();
            while (childrenIter.hasNext()) {
                ILocation child = (ILocation) childrenIter.next();

                String fileName = child.getLastComponent();
                if (fileName.matches(confMatch)) {
                    // The first entry stored for a name is kept. The projectLevel flag records
                    // whether it came from the project folder.
                    if (!configs.containsKey(fileName)) {
                        configs.put(fileName, new EnumConfig(fileName, child.getLocationPath(), project != null));
                    }
                }
            }
        }
    }

    /**
     * A matching configuration file as shown on the page: its name, its repository path, and
     * whether it belongs to the project or to the global folder.
     */
    public static class EnumConfig implements Comparable {

        /**
         * Uses the collator for the default locale, so names are sorted by locale rules, not by
         * raw char codes.
         */
        private static Collator collator = Collator.getInstance();

        private String fileName;
        private String file;
        private boolean projectLevel;

        public EnumConfig(String fileName, String file, boolean projectLevel) {
            this.fileName = fileName;
            this.file = file;
            this.projectLevel = projectLevel;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFile() {
            return file;
        }

        public boolean isProjectLevel() {
            return projectLevel;
        }

        /**
         * Accepts only EnumConfig arguments; any other type fails the cast.
         */
        @Override
        public int compareTo(Object o) {
            EnumConfig cfg = (EnumConfig) o;
            return collator.compare(this.getFileName(), cfg.getFileName());
        }

    }

    /**
     * Each helper below looks its service up from the platform on every call, so nothing is cached
     * in the portlet.
     */
    private IRepositoryService getRepositoryService() {
        IRepositoryService repositoryService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
        return repositoryService;
    }

    private ITrackerService getTrackerService() {
        ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
        return trackerService;
    }

    private ITransactionService getTxService() {
        ITransactionService transactionService = (ITransactionService) PlatformContext.getPlatform().lookupService(ITransactionService.class);
        return transactionService;
    }

    /**
     * Returns null when the context has no project id. Every caller treats null as the global
     * scope.
     */
    private ITrackerProject getProject(CydeviaContext cydeviaContext) {
        ITrackerProject project = cydeviaContext.getProjectId() != null ? ProjectUtils.getProject(cydeviaContext.getProjectId()) : null;
        return project;
    }
}
