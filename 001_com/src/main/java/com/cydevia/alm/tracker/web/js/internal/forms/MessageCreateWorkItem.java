/*
 * Carries the project, type, module path and document path for creating a work item, and publishes
 * itself on the client message handler under TOPIC.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.cydevia.reina.web.js.util.JSClientMessageHandler;

public class MessageCreateWorkItem {
    
    /**
     * Subscribers must listen on this exact topic string to receive the message.
     */
    public static final String TOPIC = "create workitem";
    
    public String projectId;
    
    public String typeId;

    public String moduleDSPath;
    
    public String liveDocPath;
    
    public MessageCreateWorkItem(String projectId, String moduleDSPath, String liveDocPath, String typeId){
        this.projectId = projectId;
        this.moduleDSPath = moduleDSPath;
        this.liveDocPath = liveDocPath;
        this.typeId = typeId;
    }
    
    public void publish() {
        JSClientMessageHandler.getInstance().publish(TOPIC, this);
    }

    
}
