/*
 * Carries a type's workflow for editing: its actions, signature policies, transitions and states,
 * the function and condition names, and the lists of messages for entries that were not
 * recognized. The flags tell whether this is the project's configuration, whether it already
 * exists, whether it has its own status configuration and whether it may be changed.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.portal.shared.statusdesigner.EnumerationInfo;
import com.cydevia.portal.shared.workflowdesigner.WFActionInfo;
import com.cydevia.portal.shared.workflowdesigner.WFOperation;
import com.cydevia.portal.shared.workflowdesigner.WFTransitionInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class WorkflowData implements Serializable {
    private static final long serialVersionUID = 1L;

    public ArrayList<WFActionInfo> actions; 

    public ArrayList<WFOperation> signaturePolicies; 
    
    public ArrayList<WFTransitionInfo> transitions;
    
    /**
     * The wildcard accepts a list of any EnumerationInfo subtype, but nothing except null can be
     * added through this field.
     */
    public ArrayList<? extends EnumerationInfo> states;
    
    public String typeId;
    public boolean hasOwnStatusConfiguration;
    public ArrayList<String> functions; 
    public ArrayList<String> conditions;
    public ArrayList<String> notRecognizedConditionsMessages;
    public ArrayList<String> notRecognizedFunctionsMessages;
    public ArrayList<String> notRecognizedSignaturePolicyMesssages;
    
    public boolean isProjectConfiguration;
    public boolean isExistingConfiguration;
    public boolean canModify;

    
}
