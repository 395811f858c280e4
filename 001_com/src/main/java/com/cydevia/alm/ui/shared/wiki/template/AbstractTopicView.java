/*
 * Base for the topic views of a template browser. Each view supplies a label button, a content
 * widget, a progress display, item selection and an id check. Views report to the
 * TopicViewListener given at construction and share a ProjectsDataService proxy and a lazily
 * injected CSS bundle. selected marks the active view: onHide clears it and returns true, and
 * subclasses set it.
 */
package com.cydevia.alm.ui.shared.wiki.template;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.ui.client.projects.ProjectsDataService;
import com.cydevia.alm.ui.client.projects.ProjectsDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;

public abstract class AbstractTopicView implements com.cydevia.alm.ui.shared.wiki.template.HTMLTopicViewItem.IHTMLTopicViewItemListener {

	private static CssBundle CSSB;

	/**
	 * Creates and injects the stylesheet on the first call only; later calls return the cached
	 * bundle, so injection happens once.
	 */
	public static final CSS css() {
		if (CSSB == null) {
			CSSB = GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}

	public static final String TOPIC_ICO_OPEN = "/cydevia/ria/images/documents/template_topic_open.gif";
	public static final String TOPIC_ICO_CLOSED = "/cydevia/ria/images/documents/template_topic_closed.gif";
	protected static final String PROGRESS_HTML = "<img src='/cydevia/ria/images/progress.gif'/>";
	protected final ProjectsDataServiceAsync service = (ProjectsDataServiceAsync) CydeviaRPCRB
			.setTo((GWT.create(ProjectsDataService.class)));
	protected TopicViewListener listener;

	public AbstractTopicView(TopicViewListener listener) {
		this.listener = listener;
	}

	public interface TopicViewListener {
		void topicSelected(AbstractTopicView view);

		void onItemSelected(HTMLTopicViewItem item);

		void onViewLoaded(AbstractTopicView view);
	}

	public abstract JButton getTopicLabel();

	protected boolean selected;
	/**
	 * Set by subclasses to the last template data received from the service.
	 */
	ProjectTemplatesDTO dto;

	public boolean onHide() {
		selected = false;
		return true;
	}

	public abstract void onShow();

	public abstract IHTMLJsWidget getContentWidget();

	public boolean isSelected() {
		return selected;
	}

	public abstract void selectItem(HTMLTopicViewItem item);

	public abstract void showProgress();

	/**
	 * By default no item enables the edit button; subclasses override this.
	 */
	public boolean enableEditButton(HTMLTopicViewItem item) {
		return false;
	}

	public abstract boolean validateID(String id);

	public interface CSS extends CssResource {
		String topicSelected();

		String POPLink();

		String height30px();

		String viewLabel();

		String topic();
	}

	protected interface CssBundle extends ClientBundle {
		@Source("AbstractTopicView.css")
		CSS css();
	}

}
