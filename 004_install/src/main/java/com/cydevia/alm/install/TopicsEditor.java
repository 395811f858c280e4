/*
 * Edits a topics XML document by renaming a topic id or inserting a missing topic element. Both
 * public methods first run checkFormat, which hands any projects child of the root to
 * DOMHelper.skipElement and marks the document dirty. addTopic uses the order in TOPICS to put a
 * new topic right after the last existing topic that TOPICS lists before it.
 */
package com.cydevia.alm.install;

import com.cydevia.alm.install.utils.DOMHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TopicsEditor extends AbstractXMLEditor {
	
	private static final String TOPICS_EL = "topics";
	private static final String PROJECTS = "projects";
	private static final String TOPIC = "topic";
	private static final String ID = "id";
	public static final String TOPIC_DOCUMENTS = "documents";
	public static final String TOPIC_REPOSITORY = "repository_browser";
	public static final String TOPIC_GLOBAL_SHORTCUTS = "global_shortcuts";
	public static final String TOPIC_PROJECT_SHORTCUTS = "project_shortcuts";
	public static final String TOPIC_USER_SHORTCUTS = "user_shortcuts";
	/**
	 * Insertion order for addTopic; a topic not listed here has no preceding ids, so it is
	 * appended after all topics.
	 */
	private static final List<String> TOPICS = Arrays.asList("home", "dashboard", "workitems", "modules", TOPIC_DOCUMENTS,
			"baselines", "wiki", "builds", "quality", "reports", "monitor", TOPIC_REPOSITORY, 
            TOPIC_GLOBAL_SHORTCUTS, TOPIC_PROJECT_SHORTCUTS, TOPIC_USER_SHORTCUTS);
	
	public TopicsEditor() {		
		super(TOPICS_EL);
	}
	
	private void checkFormat() throws Exception {
		Document doc = getDoc();
		Element rootEl = doc.getDocumentElement();
		Element projectsEl = DOMHelper.getContainedElement(rootEl, PROJECTS);
		if (projectsEl!=null) {
			DOMHelper.skipElement(projectsEl);
			setDirty();
		}
	}
	
	public void renameTopic(String topicOld, String topicNew) throws Exception {
		checkFormat();
		Document doc = getDoc();
		Element rootEl = doc.getDocumentElement();
		List<Element> topicEls = DOMHelper.getContainedElements(rootEl, TOPIC);
		for (Element topicEl : topicEls) {
			String topicId = DOMHelper.getAttributeValue(topicEl, ID);
			// Only the first topic carrying the old id is renamed; with no match the topics stay
			// as they were.
			if (topicOld.equals(topicId)) {
				topicEl.setAttribute(ID, topicNew);
				setDirty();
				break;
			}
		}		
	}
	
	public void addTopic(String topic) throws Exception {
		checkFormat();
		Document doc = getDoc();
		Element rootEl = doc.getDocumentElement();
		List<Element> topicEls = DOMHelper.getContainedElements(rootEl, TOPIC);
		boolean present = false;
		
		List<String> precedingTopicIds = new ArrayList<String>();
		int topicIndex = TOPICS.indexOf(topic);
		if (topicIndex>=0) {
			precedingTopicIds.addAll(TOPICS.subList(0, topicIndex));
		}

		Element preTopic = null;
		// Example: adding wiki (index 6) to home, dashboard, builds picks dashboard as preTopic,
		// because only home and dashboard precede wiki in TOPICS; builds then becomes postTopic
		// and wiki is placed before it.
		for (Element topicEl : topicEls) {
			String topicId = DOMHelper.getAttributeValue(topicEl, ID);
			if (topic.equals(topicId)) {
				present = true;
				break;
			}
			if (precedingTopicIds.contains(topicId)) {
				preTopic = topicEl;
			}
		}
		
		if (!present) {
			Element postTopic = null;
			if (preTopic!=null) {
				int idx = topicEls.indexOf(preTopic)+1;
				if (idx < topicEls.size()) {
					postTopic = topicEls.get(idx);
				}
			}
			
			Element newTopic = doc.createElement(TOPIC);
			newTopic.setAttribute(ID, topic);
			// With postTopic null, because no preceding topic exists or preTopic is last,
			// insertBefore appends the new topic at the end of the root.
			rootEl.insertBefore(newTopic,postTopic);
			setDirty();
		}
		
	}		
}
