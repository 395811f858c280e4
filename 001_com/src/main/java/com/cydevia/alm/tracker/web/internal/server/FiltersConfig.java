/*
 * Picks the SourceFiltering to apply for a workflow status or a workflow action, using two maps
 * keyed by refId that FiltersDataHandler builds. A miss in either lookup falls back to that map's
 * "_default" entry. A null status or action means item creation and reads the "_create" entry of
 * the action map.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.portal.web.shared.layouts.sections.SourceFiltering;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkflowAction;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class FiltersConfig {
    
    private static final Logger logger = Logger.getLogger(FiltersConfig.class);
    
    private static final String _CREATE = "_create"; 
    private static final String _DEFAULT = "_default";
    
    private Map actionMap =  new HashMap();
    private Map statusMap =  new HashMap();
    
    /**
     * FiltersDataHandler passes null for both maps when there is no configuration document. A null
     * status map makes the status lookup return null, and a null action map makes the action
     * lookup return null.
     */
    public FiltersConfig(Map actions, Map states) {
        this.actionMap = actions;
        this.statusMap = states;
    }

    public SourceFiltering getFilterFor(IStatusOpt status) {
        if(statusMap == null) {
            return null;
        }
        SourceFiltering result;
        // Creation has no status yet, so even the status lookup reads its filter from the action
        // map. For example, a status id that is not in the map gets the status map's "_default"
        // entry, or null if that entry is absent too.
        if(status == null) {
            result = (SourceFiltering)actionMap.get(_CREATE);
        } else {
            result = (SourceFiltering) statusMap.get(status.getId());
        }
        if(result == null) {
            result = (SourceFiltering)statusMap.get(_DEFAULT);
        }

        return result;
    }

    public SourceFiltering getFilterFor(JSWorkflowAction action) {
        if(actionMap == null) {
            return null;
        }
        SourceFiltering result = null;
        if(action == null) {
            result = (SourceFiltering)actionMap.get(_CREATE);
        } else {
          result = (SourceFiltering)actionMap.get(action.nativeActionId);
          // A miss is only logged here, and the "_default" fallback below supplies the result.
          // Actions that represent a status are exempt from the null id assertion.
          if(result == null) {
              if (!action.isStatus()) {
                  logger.assertLog(action.nativeActionId != null, "Null nativeActionId for wf action="+action);
              }
              if (logger.isDebugEnabled()) {
                  logger.debug("Using '"+_DEFAULT+"' filter for action '"+action+"', because id '"+action.nativeActionId+"' is not in actions filters ids '"+actionMap.keySet().toString()+"'");
              }
          }
        }
        if(result == null) {
            result = (SourceFiltering)actionMap.get(_DEFAULT);
        }

        return result;
    }
    
    public Map getActionMap() {
        return actionMap;
    }

    public Map getStatusMap() {
        return statusMap;
    }
}
