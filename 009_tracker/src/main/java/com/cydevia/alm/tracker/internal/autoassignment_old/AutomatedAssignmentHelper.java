/*
 * Applies automatic assignee rules to a work item. autoAssign obtains an XML configuration
 * document, either the one given at construction or the project's stored configuration, and
 * processRules walks each rule element under the autoassignment root. For every rule that has both
 * a condition and an assignee child, processRule parses the condition into an ICondition and
 * checks it against the work item. On a match it adds the project lead, the current user and any
 * listed users as assignees. Matching rules add to each other, because processing does not stop
 * after the first match.
 */
package com.cydevia.alm.tracker.internal.autoassignment_old;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.repository.config.IRepositoryConfigService;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AutomatedAssignmentHelper {

    private static Logger log = Logger.getLogger(AutomatedAssignmentHelper.class);
    
    private IRepositoryConfigService configService;
    private IProjectService projectService;
    /**
     * When set, this document is used in place of the repository configuration lookup in
     * autoAssign; only the second constructor sets it.
     */
    private Document testCfgDoc;
    
    private static final String CONFIG_ID = "com.cydevia.alm.tracker.autoassignment";
    private static final String EL_AUTOASSIGNMENT = "autoassignment";
    private static final String EL_RULE = "rule";
    private static final String EL_CONDITION = "condition";
    private static final String EL_ASSIGNEE = "assignee";
    private static final String EL_USER = "user";
    private static final String EL_PROJECT_LEAD = "project-lead";
    private static final String EL_CURRENT_USER = "current-user";
    private static final String ATTR_ID = "id";
    
    /**
     * Constructor 
     *  */
    public AutomatedAssignmentHelper( IRepositoryConfigService configService, IProjectService projectService ) {

        this.configService = configService;
        this.projectService = projectService;
    }

    /**
     * Constructor
     *  */
    public AutomatedAssignmentHelper( Document testCfgDoc, IRepositoryConfigService configService, IProjectService projectService)
    {
        this( configService, projectService );
        
        this.testCfgDoc = testCfgDoc;
    }

    /**
     * Performs the workitem automated assignment, if it is configured
     *  */
    public void autoAssign( IWorkItem workItem ) {
        
        // A null work item is ignored. Exceptions thrown inside the try block, for example from
        // the configuration lookup or from rule processing, are logged at debug level and
        // swallowed rather than passed to the caller.
        if ( workItem != null ) {
            
            IProject project = workItem.getProject();
            
            try {
                
                Document cfgDoc = testCfgDoc;
                
                if ( cfgDoc == null ) {            
                    // The stored configuration is read for the project's context under CONFIG_ID,
                    // and its data is cast to a DOM Document. Any other type raises a
                    // ClassCastException, which the catch below handles.
                    cfgDoc = (Document)configService.getReadConfiguration( CONFIG_ID, project.getContextId() ).getData();
                }
                
                if ( cfgDoc != null ) {
                    processRules( workItem, cfgDoc );
                }
                else {
                    log.debug("Unable to determine autoassignment settings." );
                }
            }
            catch (Exception e) {
            
                log.debug(new StringBuilder().append("Unable to determine autoassignment settings.").append(e.getMessage()).toString());
            }
        }
    }
    
    private void processRules( IWorkItem workItem, Document cfgDoc ) {
        
        // Rule elements are looked up only under the autoassignment child of the document; without
        // that child no rule runs.
        Element rootElement = DOMHelper.getContainedElement(cfgDoc, EL_AUTOASSIGNMENT );
        
        if ( rootElement != null ) {
            
            Collection rules = DOMHelper.getContainedElements(rootElement, EL_RULE );
            
            Iterator iter = rules.iterator();
            
            while ( iter.hasNext() ) {
              
                Element rule = (Element)iter.next();
                
                Element condition = DOMHelper.getContainedElement( rule, EL_CONDITION );
                Element assignee = DOMHelper.getContainedElement( rule, EL_ASSIGNEE );
                
                // A rule that lacks either its condition or its assignee part is skipped without
                // logging. Rules run in document order.
                if ( condition != null && assignee != null ) {
                    processRule( workItem, condition, assignee );
                }
            }
        }
        else {
            log.debug("Unable to determine autoassignment settings.");
        }
    }
    
    private void processRule( IWorkItem workItem,  Element condition, Element assignee ) {
        
        // The condition is parsed again on every call; nothing is cached between work items.
        ICondition cond = ConditionXMLParser.getInstance().parse( condition );
        
        if ( cond != null ) {
            
            if ( cond.check( workItem ) ) {
               
                //1. project-lead criterion
                if ( DOMHelper.getContainedElement( assignee, EL_PROJECT_LEAD ) != null) {
                    
                    // The project lead is added without checking the work item's allowed
                    // assignees.
                    IProject project = workItem.getProject();
                    workItem.addAssignee( project.getLead() );
                }
                
                //2. current-user criterion
                if ( DOMHelper.getContainedElement( assignee, EL_CURRENT_USER ) != null ) {
                    
                    // The current user arrives from the work item's security service as an id and
                    // is resolved through the project service. It is added only when it appears
                    // among the work item's allowed assignees.
                    String currentUserId = workItem.getDataSvc().getSecurityService().getCurrentUser();
                    IUser currentUser = projectService.getUser( currentUserId );                
                    
                    if ( workItem.getAllowedAssignees().contains( currentUser ) ) {
                        workItem.addAssignee( currentUser );
                    }
                }
                
                //3. user criterion
                List users = DOMHelper.getContainedElements( assignee, EL_USER );
                
                for ( Iterator userIter = users.iterator(); userIter.hasNext(); ) {
                    
                    Element user = (Element)userIter.next();
                    // Each user element names an assignee by its id attribute, which is trimmed. A
                    // blank id is skipped, so id=" u1 " adds user u1 and id="  " adds nobody.
                    // Listed users bypass the allowed-assignee check.
                    String assigneName = user.getAttribute(ATTR_ID);

                    if ( assigneName != null ) {
                        
                        assigneName = assigneName.trim();
                        
                        if ( ! assigneName.equals("") ) {
                            workItem.addAssignee( projectService.getUser( assigneName ) );
                        }
                    }
                }
            }
        }
    }    
}
