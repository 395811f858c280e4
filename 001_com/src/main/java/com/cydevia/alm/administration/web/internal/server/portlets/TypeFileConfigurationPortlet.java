/*
 * Serves an administration page that lists XML configuration files from a repository folder and
 * lets users upload, edit or delete them. processAction picks one action from the request
 * parameters, and each action first checks access through AdministrationPolicy. Upload and edit
 * validate the file name and the XML, then write the file inside a platform transaction. Each
 * action records its result as a message in the portlet session. After a save or delete, CfgFile
 * parses the file name into enumeration and type ids so the index refresh service can react.
 * doView reads the values left by the last action once and groups the listed files by work item
 * type for the Velocity template.
 */
package com.cydevia.alm.administration.web.internal.server.portlets;

import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.qcentre.util.ProjectUtils;
import com.cydevia.alm.reindexer.IIndexRefreshService;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.ui.server.wiki.macro.configuration.EnumConfig;
import com.cydevia.alm.ui.server.wiki.macro.configuration.EnumConfigurationProvider;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.jetspeed.context.CydeviaContext;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Portlet for handling file based configurations
 * 
 */
public class TypeFileConfigurationPortlet extends GenericVelocityPortlet {
    
    /**
     * Shared logger; the isInfoEnabled and isWarnEnabled guards below avoid building message
     * strings when those levels are off.
     */
    private static Logger log = Logger.getLogger(TypeFileConfigurationPortlet.class);
  
    /**
     * Request parameter names that select an action in processAction; only the presence of the
     * parameter counts, and its value is never read.
     */
    public static final String DO_UPLOAD = "doUpload";
    public static final String DO_REMOVE = "doRemove";
    public static final String DO_RELOAD = "doReload";
    public static final String DO_EDIT = "doEdit";
    public static final String DO_CLEAR_CACHES = "doClearCaches";
    
    public static final String ACTION_TITLE_KEY = "actionTitle";
    public static final String ACTION_NAME_KEY = "actionName";
    
    /**
     * Looked up once when the class loads and shared by all instances; refreshIndexAfterCfgChange
     * sends enumeration and custom-field changes to it.
     */
    private static final IIndexRefreshService indexRefreshService= PlatformContext.getPlatform().lookupService(IIndexRefreshService.class);
    
    /**
     * Returns null when the content passes, otherwise the message to show. Checks run in order:
     * empty stream, then the file name against the confMatch regular expression and isFileName,
     * then a full XML parse, so a bad name is reported before any parsing. String.matches needs
     * the whole name to match: with the default ".*\\.xml", "types.xml" passes and "types.xml.bak"
     * fails. The parse reads the stream, so callers must not reuse it for writing.
     */
    private String validate(InputStream stream , String fileName, String confMatch, String notMatchMessage ){
        // check empty file
        try {
            // For the ByteArrayInputStream built in doEdit, available() is the byte count, so an
            // empty edit area gives 0 and the "no file selected" message.
            if (stream.available() == 0) {
                return Localization.getString("administration.noFileSelected");
            }
        } catch (IOException e) {
            return "no file selected";
        }
        if(!fileName.matches(confMatch) || !isFileName(fileName)){
            return notMatchMessage;
        }
        try {
            // Only parsing matters here; the parsed document is discarded, and any parser
            // exception becomes the returned message through its localized text.
            DOMHelper.parseDocument(stream, null);
        } catch (Exception e) {
            if(log.isWarnEnabled()){
                log.warn( new StringBuilder("conf file invalid:").append(e.getMessage()).toString(), e);
            }
            return e.getLocalizedMessage();
        }
        return null; // validate() ok
    }

    /**
     * Accepts only a single path component: any forward slash or backslash, and the names "." and
     * "..", are rejected, so appending the name to the configuration folder location adds exactly
     * one segment. Example: "a.xml" passes, while "../a.xml" and "sub\\a.xml" fail.
     */
    private static boolean isFileName(String name) {
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && !name.equals(".") && !name.equals("..");
    }

    /**
     * Handles at most one action per request, tested in the fixed order upload, remove, reload,
     * edit, clear caches; the first parameter present wins even if others are also sent. Every
     * path, including the one with no action parameter, ends in super.processAction.
     */
    @Override
    public void processAction(ActionRequest request, ActionResponse actionResponse)  throws PortletException, IOException {
        // process actions
        String doUpload = request.getParameter( DO_UPLOAD );
        if( doUpload != null ){
            doUpload( request, actionResponse );
            super.processAction(request, actionResponse);
            return;
        }

        String doRemove = request.getParameter( DO_REMOVE );
        if( doRemove != null ){
            doRemove( request, actionResponse );
            super.processAction(request, actionResponse);
            return;
        }

        String doReload = request.getParameter( DO_RELOAD );
        if( doReload != null ){
            doReload( request, actionResponse );
            super.processAction(request, actionResponse);
            return;
        }
        
        String doEdit = request.getParameter( DO_EDIT );
        if( doEdit != null ){
            doEdit( request, actionResponse );
            super.processAction(request, actionResponse);
            return;
        }
        
        String doClearCaches = request.getParameter( DO_CLEAR_CACHES );
        if( doClearCaches != null ){
            doClearCaches( request, actionResponse );
            super.processAction(request, actionResponse);
            return;
        }
        
        super.processAction(request, actionResponse);
    }

    /**
     * Saves text typed in the edit area as the file named by "enum-file". The three values go into
     * the session before the access check so doView can show the submitted content and name again
     * once, whether the save succeeds or not. Then come the access check, the null content check,
     * validation, the folder preference, the location, and finally the write and index refresh
     * inside one transaction.
     */
    private void doEdit(ActionRequest request, ActionResponse actionResponse) {
        if(log.isInfoEnabled()){
            log.info("doEdit");
        }
        
        String newData = request.getParameter("editArea");
        String fileName = request.getParameter("enum-file");
        String mode = request.getParameter("mode");
        PortletSession session = request.getPortletSession();
        session.setAttribute("lastContent", newData);
        session.setAttribute("lastFileName", fileName);
        session.setAttribute("mode", mode);
        CydeviaContext cydeviaContext=CydeviaContext.getCydeviaContext(request);
        
        IProject project=getProject(cydeviaContext);
        // On refusal the action returns without touching the repository; the session values stored
        // above stay for the next render.
        if (!AdministrationPolicy.checkSecurity( "upload new configuration", session, project, true)) {
            return; // forbidden
        }
        
        // A null edit area means the form sent no content field; an empty string continues on and
        // is rejected by validate as an empty stream.
        if(newData == null ){
            HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
            builder.text(builder.context().localization().getString("administration.message.pleaseSelectFileToUpload"));
            AdministrationPolicy.writeMessage(builder,true, session);
            
            return;
        }
        
        // Preferences supply the file name rule and its message; without a confMatch preference,
        // only names ending in ".xml" pass.
        String confMatch=request.getPreferences().getValue("confMatch", ".*\\.xml");
        String notMatchMessage=request.getPreferences().getValue("notMatchMessage", Localization.getString("administration.message.fileNameShouldHasXmlSufix"));
        // validate consumes this stream, which is why a separate ByteArrayInputStream of the same
        // text is built for each write below.
        String valid = validate( new ByteArrayInputStream(newData.getBytes()), fileName , confMatch , notMatchMessage);
        if(valid!=null){
            HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
            SharedLocalization localization=builder.context().localization();
            builder.text(localization.getString("administration.configurationIsInvalid"));
            builder.tag().br();
            builder.text(localization.getString("administration.cause"));
            builder.text(localization.getString("definition.colon")+" ");
            builder.text(valid);
            AdministrationPolicy.writeMessage(builder,true, session);
            return;
        }       
        
        // A missing confFolder preference is a setup error, so it throws instead of writing a user
        // message.
        String confFolder=request.getPreferences().getValue("confFolder", null);
        if(confFolder==null){
            throw new RuntimeException("portlet not configured properly"); 
        }
        
        ILocation fileFolder = null;
        
        // With a project, the folder is relative to the project location; otherwise the location
        // is built from "default" and "/" plus confFolder, so confFolder "cfg" gives "/cfg".
        if(project!=null){
            fileFolder= project.getLocation().append(confFolder);
        }
        else{
            fileFolder=Location.getLocation("default", "/"+ confFolder, null);
        }
        ILocation confFileLocation=fileFolder.append(fileName);
        
        // failed stays true unless the write and the index refresh both finish, so endTx in the
        // finally block gets true after any exception and false only on success. The return inside
        // the try still passes through finally.
        boolean failed = true;
        ITransactionService transactionService = getTxService();
        IRepositoryService repositoryService=getRepositoryService();
        
        transactionService.beginTx();
        try {
            IRepositoryConnection connection=repositoryService.getConnection(confFileLocation);
            
            // A new file needs its folder created first by makeFolders; an existing file keeps its
            // location and only its content is replaced.
            if( ! connection.exists(confFileLocation)){
                connection.makeFolders(fileFolder);
                
                connection.create(confFileLocation, new ByteArrayInputStream(newData.getBytes()) );
            
            } else {
                connection.setContent(confFileLocation, new ByteArrayInputStream(newData.getBytes()) );
            }
            // Runs inside the same transaction and after the write, so an exception here also
            // leaves failed true.
            refreshIndexAfterCfgChange(confFileLocation, cydeviaContext);
            
            failed = false;
            {
                HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
                builder.text(builder.context().localization().getString("administration.configurationUpdated"));
                AdministrationPolicy.writeMessage(builder,false, session);
                return;

            }
            
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
            {
                HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
                SharedLocalization localization=builder.context().localization();
                builder.text(localization.getString("administration.message.errorWhileSavingConfiguration"));
                builder.tag().br();
                builder.text(localization.getString("administration.cause"));
                builder.text(localization.getString("definition.colon")+" ");
                builder.text(e.getLocalizedMessage());
                AdministrationPolicy.writeMessage(builder,true, session);
            }
        } finally {
            // endTx can throw as well; its error is logged and written as another session message
            // instead of leaving the action.
            try {
                transactionService.endTx(failed);
            } catch (Exception e) {
                log.error(e.getLocalizedMessage(), e);
                HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
                SharedLocalization localization=builder.context().localization();
                builder.text(localization.getString("administration.message.errorWhileSavingConfiguration"));
                builder.tag().br();
                builder.text(localization.getString("administration.cause"));
                builder.text(localization.getString("definition.colon")+" ");
                builder.text(e.getLocalizedMessage());
                AdministrationPolicy.writeMessage(builder,true, session);
                
            }

        }        
    }

    public void doReload(ActionRequest request, ActionResponse actionResponse) {
	    // not implemented
        PortletSession session = request.getPortletSession();
        CydeviaContext cydeviaContext=CydeviaContext.getCydeviaContext(request);
         
        IProject project=getProject(cydeviaContext);

        if (!AdministrationPolicy.checkSecurity( "reload", session, project, true)) {
            return; // forbidden
        }
        
        {
            HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
            builder.text("doReload - TO BE IMPLEMENTED");
            AdministrationPolicy.writeMessage(builder,false, session);
        }
	}
    
    /**
     * Clears the tracker data service caches after the "clear caches" access check, then writes a
     * success message; no repository file is touched.
     */
    public void doClearCaches(ActionRequest request, ActionResponse actionResponse) {
        PortletSession session = request.getPortletSession();
        CydeviaContext cydeviaContext = CydeviaContext.getCydeviaContext(request);

        IProject project = getProject(cydeviaContext);

        if (!AdministrationPolicy.checkSecurity("clear caches", session, project, true)) {
            return; // forbidden
        }

        getTrackerService().getDataService().clearCaches();
        HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
        builder.text(builder.context().localization().getString("administration.workItems.clearedCaches"));
        AdministrationPolicy.writeMessage(builder, false, session);
    }

    /**
     * Stores an uploaded file in the configuration folder. The steps are the access check, the
     * multipart check, request parsing, picking the file item, opening its stream, name cleanup
     * and validation, and then the transactional write and index refresh. Each failing step writes
     * a session message and returns.
     */
    public void doUpload(ActionRequest request, ActionResponse actionResponse) {
        if(log.isInfoEnabled()){
           log.info("doUpload");
        }
        
        PortletSession session = request.getPortletSession();
        CydeviaContext cydeviaContext = CydeviaContext.getCydeviaContext(request);
        
        IProject project=getProject(cydeviaContext);
        if (!AdministrationPolicy.checkSecurity( "upload new configuration", session, project, true)) {
            return; // forbidden
        }
        
        // Check that we have a file upload request
        boolean isMultipart = PortletFileUpload.isMultipartContent(request);
        // A request that is not multipart carries no file, so it gets the same "please select a
        // file" message as an empty upload.
        if(!isMultipart){
            {
                HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
                builder.text(builder.context().localization().getString("administration.message.pleaseSelectFileToUpload"));
                AdministrationPolicy.writeMessage(builder,true, session);
            
                return;
            }
        }

        // Uploaded items up to 10 KB (10*1024 bytes) stay in memory; larger ones are buffered as
        // temporary files in the java.io.tmpdir folder.
        FileItemFactory fiFactory= new DiskFileItemFactory(10*1024, new File(System.getProperty("java.io.tmpdir")));
        // Create a new file upload handler
        PortletFileUpload upload = new PortletFileUpload(fiFactory);
        
        List items;
        FileItem fileItem = null;
        
        // Parse the request
        try {
            items = upload.parseRequest(request);
            if(items.isEmpty()){
                {
                    HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
                    builder.text(builder.context().localization().getString("administration.message.pleaseSelectFileToUpload"));
                    AdministrationPolicy.writeMessage(builder,true, session);
                
                    return;
                }
            }
                
            // Process the uploaded items
            Iterator iter = items.iterator();
            // Takes the first part that is a file field with a name; ordinary form fields and any
            // later files are ignored. If none qualifies, fileItem stays null and the check after
            // the try block reports it.
            while (iter.hasNext()) {
                FileItem item = (FileItem) iter.next();
                
                if (!item.isFormField() && item.getName()!=null) {
                    fileItem = item;
                    break;
                }
            }
            
        } catch (FileUploadException e) {            
            log.error( e);
            
            {
                HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
                SharedLocalization localization=builder.context().localization();
                builder.text(localization.getString("administration.message.errorWhileParsingFiles"));
                builder.text(localization.getString("definition.colon")+" ");
                builder.text(e.getLocalizedMessage());
                AdministrationPolicy.writeMessage(builder,true, session);
            }
            return;
            
        }
        
        if(fileItem==null){
            {
                HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
                builder.text(builder.context().localization().getString("administration.message.pleaseSelectFileToUpload"));
                AdministrationPolicy.writeMessage(builder,true, session);
            
                return;
            } 
        }
        
        InputStream inputStream=null;
        try {
            inputStream=fileItem.getInputStream();
        } catch (IOException e) {
            {
                HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
                SharedLocalization localization=builder.context().localization();
                builder.text(localization.getString("administration.message.cannotReadFile"));
                builder.text(localization.getString("definition.colon")+" ");
                builder.text(fileItem.getName());
                builder.tag().br();
                builder.text(localization.getString("administration.cause"));
                builder.text(localization.getString("definition.colon")+" ");
                builder.text(e.getLocalizedMessage());
                AdministrationPolicy.writeMessage(builder,true, session);
               
            }
            return;

        }
        // A file item that yields a null stream gets its own "cannot read data" cause rather than
        // an exception text.
        if(inputStream==null){
            HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
            SharedLocalization localization=builder.context().localization();
            builder.text(localization.getString("administration.message.cannotReadFile"));
            builder.text(localization.getString("definition.colon")+" ");
            builder.text(fileItem.getName());
            builder.tag().br();
            builder.text(localization.getString("administration.message.causeCannotReadData"));
            AdministrationPolicy.writeMessage(builder,true, session);
            
            return;
        }
        
        // Some browsers send the full Windows client path; keep only the file name
        String fileName=fileItem.getName().substring(  fileItem.getName().lastIndexOf("\\") +1);
        
        // Same name rule and default as doEdit. The checked name is the part after the last
        // backslash, so "C:\\cfg\\types.xml" becomes "types.xml". A name with no backslash is kept
        // whole, because lastIndexOf gives -1 and the substring starts at 0. Forward slashes are
        // kept and then rejected by isFileName inside validate.
        String confMatch=request.getPreferences().getValue("confMatch", ".*\\.xml");
        String notMatchMessage=request.getPreferences().getValue("notMatchMessage",Localization.getString("administration.message.fileNameShouldHasXmlSufix"));
        // validate reads inputStream while parsing, so the write below asks fileItem for new
        // streams.
        String valid = validate( inputStream, fileName , confMatch , notMatchMessage);
        if(valid!=null){
            HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();

            SharedLocalization localization=builder.context().localization();
            builder.text(localization.getString("administration.fileIsInvalid"));
            builder.text(localization.getString("definition.colon")+" ");
            builder.text(fileItem.getName());
            builder.tag().br();
            
            builder.text(localization.getString("administration.cause"));
            builder.text(localization.getString("definition.colon")+" ");
            builder.text(valid);
            AdministrationPolicy.writeMessage(builder,true, session);
            return;
        }
        
        // copy file from request to conf folder
        
        
        String confFolder=request.getPreferences().getValue("confFolder", null);
        if(confFolder==null){
            throw new RuntimeException("portlet not configured properly"); 
        }
        
        // Same folder rule as doEdit: the project location plus confFolder, or "/" plus confFolder
        // when no project is open.
        ILocation fileFolder = null;
        if(project!=null){
            fileFolder= project.getLocation().append(confFolder);
        }
        else{
            fileFolder=Location.getLocation("default", "/"+ confFolder, null);
        }
        ILocation confFileLocation=fileFolder.append(fileName);
        
        boolean failed = true;
        ITransactionService transactionService = getTxService();
        IRepositoryService repositoryService=getRepositoryService();
        
        transactionService.beginTx();
        try {
            IRepositoryConnection connection=repositoryService.getConnection(confFileLocation);
            
            if(! connection.exists(confFileLocation)){
                connection.makeFolders(fileFolder);
                
                // fileItem.getInputStream() is called again here because inputStream was already
                // read by validate.
                connection.create(confFileLocation, fileItem.getInputStream());
            
            } else {
                connection.setContent(confFileLocation, fileItem.getInputStream());
            }
            refreshIndexAfterCfgChange(confFileLocation, cydeviaContext);
            
            failed = false;
            {
                HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
                // Unlike doEdit, the success message gets the file name as an argument.
                builder.text(builder.context().localization().getString("administration.configurationUpdated", fileName));
                AdministrationPolicy.writeMessage(builder,false, session);

                return;
            }
            
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
            {
                HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
                SharedLocalization localization=builder.context().localization();
                builder.text(localization.getString("administration.message.errorWhileSavingContent"));
                builder.text(localization.getString("definition.colon")+" ");
                builder.text(fileItem.getName());
                builder.tag().br();
                builder.text(localization.getString("administration.cause"));
                builder.text(localization.getString("definition.colon")+" ");
                builder.text(e.getLocalizedMessage());
                AdministrationPolicy.writeMessage(builder,true, session);
            }
        } finally {
            try {
                transactionService.endTx(failed);
            } catch (Exception e) {
                log.error(e.getLocalizedMessage(), e);
                HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
                SharedLocalization localization=builder.context().localization();
                builder.text(localization.getString("administration.message.errorWhileSavingContent"));
                builder.text(localization.getString("definition.colon")+" ");
                builder.text(fileItem.getName());
                builder.tag().br();
                builder.text(localization.getString("administration.cause"));
                builder.text(localization.getString("definition.colon")+" ");
                builder.text(e.getLocalizedMessage());
                AdministrationPolicy.writeMessage(builder,true, session);
            }
        }        
    }

    /**
     * Derives the change from the file name alone. Names CfgFile cannot parse are ignored.
     * Enumeration files go to handleEnumerationChange, and type custom-field files go to
     * handleCustomFieldChange with a null first argument. Example: "task-priority-enum.xml" sends
     * enumeration "priority" for type "task", and "defect-custom-fields.xml" sends type "defect".
     */
    private void refreshIndexAfterCfgChange(ILocation confFileLocation, CydeviaContext cydeviaContext) {
        String fileName = confFileLocation.getLastComponent();
        CfgFile cfg = CfgFile.fromFileName(fileName);
        if (cfg != null) {
            IContextId contextId = getContextId(cydeviaContext);
            if (cfg.isEnumChange()) {
                indexRefreshService.handleEnumerationChange(cfg.getEnumId(), cfg.getTypeId(), contextId);
            } else if (cfg.isCustomFieldChange()) {
                indexRefreshService.handleCustomFieldChange(null, cfg.getTypeId(), contextId);
            }
        }
    }

    /**
     * Picks the context in order: the open project, else the open project group, else the root
     * group "/". Returns null if the lookup finds no entity.
     */
    private IContextId getContextId(CydeviaContext cydeviaContext) {
        IGroupEntity groupEntity = null;
        if (cydeviaContext.getProjectId() != null) {
            groupEntity = ProjectUtils.getProject(cydeviaContext.getProjectId());
        } else if (cydeviaContext.getProjectGroupId() != null) {
            groupEntity = ProjectUtils.getProjectGroup(cydeviaContext.getProjectGroupId());
        } else {
            // Without a project or project group, the default project group "/" is used.
            groupEntity = ProjectUtils.getProjectGroup("/");
        }
        return (groupEntity != null) ? groupEntity.getContextId() : null;
    }

    /**
     * Deletes the file named by the "enum-file" parameter, the file currently shown on the page.
     * The name check follows the access check, so an empty or path-like name is reported only to
     * users who pass it.
     */
    public void doRemove(ActionRequest request, ActionResponse actionResponse) {
        String enumeration=request.getParameter("enum-file"); //remove should delete current visible file
        if(log.isInfoEnabled()){
           log.info(new StringBuilder("doRemove:").append(enumeration).toString());
        }
        
        PortletSession session = request.getPortletSession();
        CydeviaContext cydeviaContext=CydeviaContext.getCydeviaContext(request);
        
        IProject project=getProject(cydeviaContext);
        if (!AdministrationPolicy.checkSecurity( new StringBuilder("remove configuration <code> ").append(enumeration).append(" </code>").toString(), session, project, true)) {
            return; // forbidden
        }
        
        // Rejects null names, blank names and any name isFileName refuses, such as "../x.xml",
        // before any location is built.
        if(enumeration==null || enumeration.trim().equals("") || !isFileName(enumeration)){
            HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
            builder.text(builder.context().localization().getString("administration.message.specifyFileForRemoval"));
            
            AdministrationPolicy.writeMessage(builder,true, session);
            return;
        }
        
        String confFolder=request.getPreferences().getValue("confFolder", null);
        if(confFolder==null){
            throw new RuntimeException("portlet not configured properly"); 
        }
        
        ILocation fileFolder=null;
        if(project!=null){
            fileFolder = project.getLocation().append(confFolder);
        }
        else{
            fileFolder=Location.getLocation("default", "/"+ confFolder,null);
        }
        
        ILocation confFileLocation=fileFolder.append(enumeration);
        
        boolean failed = true;
        ITransactionService transactionService=getTxService();
        IRepositoryService repoS=getRepositoryService();
        // Same transaction pattern as the save actions: failed becomes false only after the
        // existence check and any delete and refresh have finished.
        transactionService.beginTx();

        try {
            IRepositoryConnection connection=repoS.getConnection(confFileLocation);
            
            // A missing file is reported as information, not as an error, and failed is still set
            // to false below, so the transaction ends normally.
            if(!connection.exists(confFileLocation)){
                HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
                // The name comes from the request and is put into HTML through builder.html, so it
                // is escaped first; "a<b.xml" is shown as "a&lt;b.xml".
                builder.html(builder.context().localization().getString("administration.message.configurationNotFoundNotRemoved", "<code>"+escapeHtml(enumeration)+"</code>"));
                AdministrationPolicy.writeMessage(builder,false, session);
            } else {
                
                connection.delete(confFileLocation);
                // The index refresh uses the deleted file's name, the same way as after a save.
                refreshIndexAfterCfgChange(confFileLocation, cydeviaContext);
                HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
                builder.html(builder.context().localization().getString("administration.configurationDeleted", "<code>"+escapeHtml(enumeration)+"</code>"));
                AdministrationPolicy.writeMessage(builder,false, session);
                
            }
            
            failed = false;
            
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(),e);
            {
                HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
                SharedLocalization localization=builder.context().localization();
                builder.text(localization.getString("administration.message.errorWhileRemoving"));
                builder.text(localization.getString("definition.colon")+" ");
                builder.text(confFileLocation.toString());
                builder.tag().br();
                builder.text(localization.getString("administration.cause"));
                builder.text(localization.getString("definition.colon")+" ");
                builder.text(e.getLocalizedMessage());
                AdministrationPolicy.writeMessage(builder,true, session);
                
            }
            
            
        } finally {
            try {
                
                transactionService.endTx(failed); 
                
            } catch (Exception e) {
                log.error(e.getLocalizedMessage(),e);
                {
                    HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
                    SharedLocalization localization=builder.context().localization();
                    builder.text(localization.getString("administration.message.errorWhileRemoving"));
                    builder.text(localization.getString("definition.colon")+" ");
                    builder.text(confFileLocation.toString());
                    builder.tag().br();
                    builder.text(localization.getString("administration.cause"));
                    builder.text(localization.getString("definition.colon")+" ");
                    builder.text(e.getLocalizedMessage());
                    AdministrationPolicy.writeMessage(builder,true, session);
                    
                }
                
            }
        }
    }

    /**
     * Escapes HTML special characters of a request value put into an HTML message.
     */
    private static String escapeHtml(String value) {
        // "&" is replaced first so the entities made by later replacements are not escaped again;
        // done last, it would turn "&lt;" into "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Builds the Velocity context for the page. Without access it renders through super.doView at
     * once, with no file list. Otherwise it adds the access flags, the one-time values left by
     * doEdit and the session message. It also adds the preference texts and the configuration
     * files grouped by work item type.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException {
        
        Context context = getContext(request);
        PortletSession session = request.getPortletSession();
        CydeviaContext cydeviaContext = CydeviaContext.getCydeviaContext(request);
        ITrackerProject project = getProject(cydeviaContext);

        // Check security
        if (!AdministrationPolicy.checkSecurity("show this preference page", context, project, true)) {
            super.doView(request, response);
            return;
        }

        // canChange is only added when true, so for read-only users the template finds it absent
        // rather than false.
        context.put("canRead", Boolean.TRUE); // anyway we have access
        boolean change = AdministrationPolicy.haveChangeAccess(project);
        if (change) {
            context.put("canChange", Boolean.TRUE);
        }

        boolean lastCon = false;
        // Session values from doEdit are removed after being copied, so they appear on the next
        // render only.
        if (session.getAttribute("lastContent") != null) {
            context.put("lastContent", session.getAttribute("lastContent"));
            session.removeAttribute("lastContent");
            lastCon = true;
        }

        if (session.getAttribute("lastFileName") != null) {
            context.put("lastFileName", session.getAttribute("lastFileName"));
            session.removeAttribute("lastFileName");
        }

        // When the edit was for a new file and the content was kept, the shown name is replaced by
        // "newConfig".
        if (lastCon && session.getAttribute("mode") != null) {
            if (session.getAttribute("mode").equals("newFile")) {
                context.put("lastFileName", "newConfig");
            }
        }

        // AdministrationPolicy.forwardMessage gets both the session and the context, so the
        // message written by the last action can reach the template.
        AdministrationPolicy.forwardMessage(session, context);

        context.put("currentProjectId", cydeviaContext.getProjectId());
        // True only when the render URL contains "enumerations.psml", which tells the template
        // which page it runs on.
        context.put("enums", response.createRenderURL().toString().contains("enumerations.psml"));

        String confFolder = request.getPreferences().getValue("confFolder", null);
        if (confFolder == null) {
            throw new RuntimeException("portlet not configured properly");
        }

        String confMatch = request.getPreferences().getValue("confMatch", ".*\\.xml");

        String configurationsTitle = request.getPreferences().getValue("configurationsTitle",
                Localization.getString("administration.configurations"));
        String uploadConfigurationTitle = request.getPreferences().getValue("uploadConfigurationTitle",
                Localization.getString("definition.configuration"));
        String uploadDescription = request.getPreferences().getValue("uploadDescription",
                Localization.getString("administration.uploadNewConfigurationFile"));

        // workflow is false unless the preference is "true" in any letter case, because
        // Boolean.valueOf maps null and other text to false; multi stays null when unset.
        String multi = request.getPreferences().getValue("multi", null);
        Boolean workflow = Boolean.valueOf(request.getPreferences().getValue("workflow", null));

        context.put("localization", new com.cydevia.platform.i18n.Localization());
        context.put("configurationsTitle", configurationsTitle);
        context.put("uploadConfigurationTitle", uploadConfigurationTitle);
        context.put("uploadDescription", uploadDescription);
        context.put("multi", multi);
        context.put("workflow", workflow);

        List<EnumConfig> configs = new ArrayList<EnumConfig>();
        // Only the values of the map from EnumConfigurationProvider are used; they are copied into
        // a list for grouping.
        configs.addAll(EnumConfigurationProvider.getEnumConfigs(project, confFolder, confMatch).values());

        // types
        IContextId contextId;
        // Without a project, the work item types come from the root project group "/".
        if (project != null) {
            contextId = project.getContextId();
        } else {
            contextId = ProjectUtils.getProjectGroup("/").getContextId();
        }
        // The WorkItem "type" enumeration for this context supplies both the type list shown and
        // the options the files are grouped under.
        IEnumeration enumeration = getTrackerService().getDataService().getEnumerationForKey("WorkItem", "type", contextId);
        List<IEnumOption> types = enumeration.getAllOptions();
        context.put("types", types);

        // Indexes the type options by id so each file's type prefix is resolved with one lookup.
        Map<String, IEnumOption> typesMap = new HashMap<String, IEnumOption>();
        for (Iterator<IEnumOption> i = types.iterator(); i.hasNext();) {
            IEnumOption option = i.next();
            typesMap.put(option.getId(), option);
        }

        // group configs by their type
        Map<IEnumOption, List<EnumConfig>> configsMap = new HashMap<IEnumOption, List<EnumConfig>>();
        // Files whose names CfgFile cannot parse are left out of the map. Files with no type
        // prefix, or with a prefix that is not a known type id, go under the null key, which
        // HashMap allows. Example: "task-priority-enum.xml" is grouped under the "task" option
        // when that type exists.
        for (Iterator<EnumConfig> iter = configs.iterator(); iter.hasNext();) {
            EnumConfig config = iter.next();
            String fileName = config.getFileName();
            CfgFile cfgFile = CfgFile.fromFileName(fileName);
            if (cfgFile != null) {
                String typeId = cfgFile.getTypeId();
                IEnumOption type = (typeId != null) ? typesMap.get(typeId) : null;
                // CfgFile reads "custom-fields.xml" as type "custom", since its only dash follows
                // "custom"; this check moves the file into the null group even when a "custom"
                // type exists.
                if (type != null && "custom".equals(type.getId()) && "custom-fields.xml".equals(fileName)) {
                    type = null; // 'custom-fields.xml' is not specific to a type
                }
                List<EnumConfig> list = configsMap.get(type);
                if (list == null) {
                    list = new LinkedList<EnumConfig>();
                    configsMap.put(type, list);
                }
                list.add(config);
            }
        }
        // Each group is sorted by EnumConfig's own ordering before it reaches the template.
        for (Iterator<List<EnumConfig>> iter = configsMap.values().iterator(); iter.hasNext();) {
            List<EnumConfig> list = iter.next();
            if (list != null) {
                Collections.sort(list);
            }
        }
        context.put("enumConfigs", configsMap);
        super.doView(request, response);
    }
    
    /**
     * Each call looks the service up again from the platform; nothing is kept in the instance.
     */
    private IRepositoryService getRepositoryService(){
        IRepositoryService repositoryService = PlatformContext.getPlatform().lookupService(IRepositoryService.class);
        return repositoryService;
    }
    
    private ITrackerService getTrackerService(){
        ITrackerService trackerService = PlatformContext.getPlatform().lookupService(ITrackerService.class);
        return trackerService;
    }
    
    
    private ITransactionService getTxService(){
        ITransactionService transactionService = PlatformContext.getPlatform().lookupService(ITransactionService.class);
        return transactionService;
    }
    
    /**
     * Returns null when no project is open, which makes the actions use the "/" plus confFolder
     * location and doView use the root group's types.
     */
    private ITrackerProject getProject( CydeviaContext cydeviaContext){
        
        ITrackerProject project = (cydeviaContext.getProjectId()!=null)?ProjectUtils.getProject(cydeviaContext.getProjectId()):null;
        return project;
    }
    
    /**
     * Parses a configuration file name into an optional enumeration id, an optional work item type
     * id and a custom-fields flag. getEnumFileName builds enumeration file names in the other
     * direction.
     */
    public static class CfgFile {
        
        /**
         * File name pattern.
         */
        private static Pattern FILE_NAME_PATTERN = Pattern.compile("(.*).xml");
        
        /**
         * Enumeration file name pattern.
         */
        private static Pattern ENUM_FILE_NAME_PATTERN = Pattern.compile("(.*)-enum.xml");
        
        /**
         * Custom fields file name pattern.
         */
        private static Pattern CUSTOM_FIELDS_FILE_NAME_PATTERN = Pattern.compile("(.*)-custom-fields.xml");
        
        /**
         * Configuration files whose dashes do not separate a type id.
         */
        private static Collection<String> CONFIG_NAMES_WITH_DASHES = Arrays.asList(
                "hyperlink-role-enum.xml",
                "workitem-link-role-enum.xml",
                "workitem-type-enum.xml",
                "work-record-type-enum.xml"
                );
        
        /**
         * enumId is set only for "-enum.xml" names; typeId is null when the name carries no type
         * prefix.
         */
        private final String enumId;
        private final String typeId;
        private final boolean customFieldChange;
        
        private CfgFile(String enumId, String typeId, boolean customFieldChange) {
            super();
            this.enumId = enumId;
            this.typeId = typeId;
            this.customFieldChange = customFieldChange;
        }

        public String getEnumId() {
            return enumId;
        }
        
        public String getTypeId() {
            return typeId;
        }
        
        /**
         * A file counts as an enumeration change exactly when an enumeration id was parsed.
         */
        public boolean isEnumChange() {
            if (enumId != null) {
                return true;
            }
            return false;
        }
        
        public boolean isCustomFieldChange() {
            return customFieldChange;
        }
        
        /**
         * Returns null for names the base pattern rejects. The enum and custom-fields patterns
         * then narrow the base name. Unless the name is listed in CONFIG_NAMES_WITH_DASHES, the
         * text before the first dash becomes the type id and, for enum files, the rest becomes the
         * enum id. Example: "task-priority-enum.xml" gives base "task-priority", then type "task"
         * and enum "priority"; "status-enum.xml" gives enum "status" and no type.
         */
        public static CfgFile fromFileName(String fileName) {
            Matcher cfgFileMatcher = FILE_NAME_PATTERN.matcher(fileName);
            if (!cfgFileMatcher.matches()) {
                return null;
            }
            String typeId = null;
            String enumId = null;
            String fileNameBase = cfgFileMatcher.group(1);
            boolean enumCfg = false;
            boolean customCfg = false;
            Matcher enumCfgFileMatcher = ENUM_FILE_NAME_PATTERN.matcher(fileName);
            if (enumCfgFileMatcher.matches()) {
                enumCfg = true;
                fileNameBase = enumCfgFileMatcher.group(1);
                enumId = fileNameBase;
            }
            Matcher cfCfgFileMatcher = CUSTOM_FIELDS_FILE_NAME_PATTERN.matcher(fileName);
            // "defect-custom-fields.xml" sets customCfg and base "defect", which becomes the type
            // id; having no dash, it is kept by the split below.
            if (cfCfgFileMatcher.matches()) {
                customCfg = true;
                fileNameBase = cfCfgFileMatcher.group(1);
                typeId = fileNameBase;
            }
            
            // Listed names keep their whole base as the enum id and get no type:
            // "workitem-type-enum.xml" gives enumId "workitem-type" and typeId null.
            if (!CONFIG_NAMES_WITH_DASHES.contains(fileName)) {
                // Splitting at the first dash means a type id never contains a dash:
                // "a-b-c-enum.xml" gives type "a" and enum "b-c".
                int idx = fileNameBase.indexOf('-');
                if (idx >= 0) {
                    typeId = fileNameBase.substring(0, idx);
                    if (enumCfg) {
                        enumId = fileNameBase.substring(idx + 1, fileNameBase.length());
                    }
                }
            }
            return new CfgFile(enumId, typeId, customCfg);
        }
        
        /**
         * Builds the enumeration file name from the ids: ("priority", "task") gives
         * "task-priority-enum.xml" and ("status", null) gives "status-enum.xml". fromFileName
         * parses these back into the same ids when neither id contains a dash.
         */
        @NotNull
        public static String getEnumFileName(@NotNull String enumId, @Nullable String typeId) {
            StringBuilder result = new StringBuilder();
            if (typeId != null) {
                result.append(typeId).append("-"); //$NON-NLS-1$
            }
            result.append(enumId).append("-enum.xml"); //$NON-NLS-1$
            return result.toString();
        }

    }

}
