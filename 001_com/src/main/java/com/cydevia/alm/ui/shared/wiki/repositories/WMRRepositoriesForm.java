/*
 * Renders the repository list of a wiki macro as a table of name and action cells, with buttons to
 * view or edit, remove, add below and reorder entries. render takes the RepositoriesData from the
 * macro, and initTable rebuilds the grid from the current data. The remove and move buttons call
 * the wiki data service; each callback replaces data with the server's result and calls initTable
 * again, so the table redraws in place. The edit and add-below buttons navigate by URL hash
 * instead.
 */
package com.cydevia.alm.ui.shared.wiki.repositories;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

public class WMRRepositoriesForm extends DefaultWikiMacroRenderer{

	/**
	 * Built once in the constructor and reused; initTable empties and refills it on every rebuild,
	 * adding cells in pairs of name cell then actions cell.
	 */
	private HTMLComposite composite;

	private WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));
	
	/**
	 * Replaced wholesale by the server result after each remove or move.
	 */
	private RepositoriesData data;
	
	private HTMLContainer tableHolder;
	
	public WMRRepositoriesForm() {
		composite = new HTMLComposite();
		composite.setLayout(new GridLayout(2, "0", css().Table(), "width:60%;margin:auto;", false)); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	public void render(IHTMLBuilder builder, WikiMacro macro) {
		// macro.data must be a RepositoriesData, or this cast throws ClassCastException.
		data = (RepositoriesData)macro.data;
		
		tableHolder = new HTMLContainer();
		tableHolder.setStyles("height:auto;");  //$NON-NLS-1$
		initTable();
		
		builder.getParentWidget().registerChild(tableHolder);
        tableHolder.render(builder);
	}
	
	private void initTable() {
		// Required because initTable runs again after every remove or move on the same composite;
		// otherwise old rows would pile up.
		composite.removeAllChildren();

		GridLayout.Data layouData = new GridLayout.Data(css().TableHeaderCell());
		composite.addChild(new HTMLTextWidget(Localization.getString("definition.name") + " (id)"), layouData); //$NON-NLS-1$ //$NON-NLS-2$
		composite.addChild(new HTMLTextWidget(Localization.getString("definition.actions")), layouData); //$NON-NLS-1$

		layouData = new GridLayout.Data(css().TableCell());
		
		if (!data.repositories.isEmpty()) {
			for (int i = 0; i < data.repositories.size(); i++) {
				final RepositoryInfo info = data.repositories.get(i);
				// A null name shows only the id; otherwise, for example, name "Main" and id "git1"
				// give "Main (git1)". The first and last flags come from the index: with 3
				// repositories, i=0 is first and i=2 is last.
				composite.addChild(createNameWidget(info.name == null ? info.id : info.name + " (" + info.id + ")"), layouData); //$NON-NLS-1$ //$NON-NLS-2$
				composite.addChild(createActionsWidget(info, i == 0, i == data.repositories.size() - 1), layouData);
			}
		} else {
			composite.addChild(new HTMLTextWidget(Localization
					.getString("administration.repositories.noFound")), layouData); //$NON-NLS-1$

			// A fresh RepositoryInfo has a null id, so its add button builds the hash
			// "#page:repository?id=null&addBelow=true".
			composite.addChild(createActionsWidget(new RepositoryInfo(), true, true), layouData);
		}
		
		layouData = new GridLayout.Data(css().TableHeaderCellNoBorder());
		// Footer row: an empty left cell, and a right cell that holds the repository browser link
		// only when a configuration exists, or empty text otherwise.
		composite.addChild(new HTMLTextWidget(""), layouData); //$NON-NLS-1$
		
		if (data.configurationExists) {
			HTMLContainer repoLinkContainer = new HTMLContainer();
			repoLinkContainer.setStyles("height: 15px;font-weight: normal;"); //$NON-NLS-1$
			repoLinkContainer.setHTMLContent(createRepoLinkHTML());
			composite.addChild(repoLinkContainer, layouData);
		} else {
			composite.addChild(new HTMLTextWidget(""), layouData); //$NON-NLS-1$
		}
		
		tableHolder.setContent(composite);
	}

	private String createRepoLinkHTML() {
		// With project id "p1", the href becomes
		// "/cydevia/#/project/p1/repository/browser/.cydevia/repositories/repositories.xml?tab=fileContent";
		// without a project id, the "/project/..." part is left out.
		StringBuffer sb = new StringBuffer("<a href='/cydevia/#"); //$NON-NLS-1$
		String projectId = getProjectId();
		if (projectId != null) {
			sb.append("/project/").append(projectId);			 //$NON-NLS-1$
		}
		sb.append("/repository/browser/.cydevia/repositories/repositories.xml?tab=fileContent' " +  //$NON-NLS-1$
				"style='cursor: pointer; float: right;'>") //$NON-NLS-1$
				.append(Localization.getString("administration.navigateRepoBrowser")) //$NON-NLS-1$
				.append("</a>");		 //$NON-NLS-1$
		return sb.toString();
	}

	private HTMLComposite createNameWidget(final String name) {
		HTMLComposite nameHolder = new HTMLComposite();
		nameHolder.setLayout(new RowLayout(true, "5", null, null)); //$NON-NLS-1$
		nameHolder.addChild(new HTMLTextWidget(name), null);
		return nameHolder;
	}

	/**
	 * Lays out a row of buttons at full width, followed by optional up and down arrows. The first
	 * branch serves a real repository row; the else branch serves the placeholder row shown when
	 * the list is empty.
	 */
	private HTMLComposite createActionsWidget(final RepositoryInfo info, final boolean first, final boolean last) {
		HTMLComposite mainComposite = new HTMLComposite();
		mainComposite.setLayout(new RowLayout("2", null, null, false)); //$NON-NLS-1$
		HTMLComposite composite = new HTMLComposite();
		composite.setLayout(new RowLayout("5", null, null, false)); //$NON-NLS-1$
		mainComposite.addChild(composite, new RowLayout.Data(null, "width:100%")); //$NON-NLS-1$

		if (!data.repositories.isEmpty()) {
			// The default repository gets no edit button but still gets remove and add-below.
			if (!info.isDefault()) {
				// Only the label depends on permission; unlike the other action buttons, this one
				// receives false rather than the permission flag.
				JButton editButton = new JButton(
						data.hasModifyPermission? Localization.getString("definition.edit") : Localization.getString("definition.view"), //$NON-NLS-1$ //$NON-NLS-2$
						"/cydevia/ria/images/actions/edit.gif", null, new IJSEventHandler() { //$NON-NLS-1$

					@Override
					public void handleEvent(Event event, Node currentTarget) {
						String urlHash = "#page:repository?id=" + info.id; //$NON-NLS-1$
						NavigationControler.getInstance().navigate(urlHash);
					}

				}, false, null);

				composite.addChild(editButton, null);
			}

			JButton removeButton = new JButton(Localization.getString("definition.remove"), //$NON-NLS-1$
					"/cydevia/ria/images/actions/delete.gif", null, new IJSEventHandler() { //$NON-NLS-1$

				@Override
				public void handleEvent(Event event, Node currentTarget) {
					boolean confirm = JSSharedUtil.confirm(Localization.getString("administration.repositories.message.confirmDelete"), //$NON-NLS-1$
							true);
					// Cancelling the prompt returns before any service call.
					if (! confirm) {
						return;
					}
					
					service.removeRepository(info.id,  getProjectId(), new RPCRegisteredCallback<RepositoriesData>() {
						@Override
						public void callback(RepositoriesData result) {
							data = result;
							initTable();
						}
					});
				}
			}, !data.hasModifyPermission, null);
			
			composite.addChild(removeButton, null);

			// In this branch the list is never empty, so the label is always the add-below text.
			JButton addBelowButton = new JButton(
					data.repositories.isEmpty() ? Localization.getString("administration.repositories.addNewRepo") : Localization.getString("definition.addBelow"),  //$NON-NLS-1$ //$NON-NLS-2$
					"/cydevia/ria/images/actions/duplicate.gif", null, new IJSEventHandler() { //$NON-NLS-1$

				@Override
				public void handleEvent(Event event, Node currentTarget) {
					String urlHash = "#page:repository?id=" + info.id + "&addBelow=true"; //$NON-NLS-1$ //$NON-NLS-2$
					NavigationControler.getInstance().navigate(urlHash);
				}

			}, !data.hasModifyPermission, null);

			composite.addChild(addBelowButton, null);

			// The first row gets no up arrow and the last row gets no down arrow; moveRepository
			// receives true for up and false for down.
			if (! first) {
				JButton cursorUpButton = new JButton("", "/cydevia/ria/images/control/arrow_up.gif", //$NON-NLS-1$ //$NON-NLS-2$
						null, new IJSEventHandler() {

							@Override
							public void handleEvent(Event event, Node currentTarget) {
								service.moveRepository(info.id, getProjectId(), true, new RPCRegisteredCallback<RepositoriesData>() {

									@Override
									public void callback(RepositoriesData result) {
										data = result;
										initTable();
									}
									
								});
							}
									
				}, !data.hasModifyPermission, null);
				
				mainComposite.addChild(cursorUpButton, new RowLayout.Data(null, "padding-top:5px;")); //$NON-NLS-1$
			}
			
			if (! last) {
				JButton cursorUpButton = new JButton("", "/cydevia/ria/images/control/arrow_down.gif", //$NON-NLS-1$ //$NON-NLS-2$
						null, new IJSEventHandler() {

							@Override
							public void handleEvent(Event event, Node currentTarget) {
								service.moveRepository(info.id, getProjectId(), false, new RPCRegisteredCallback<RepositoriesData>() {

									@Override
									public void callback(RepositoriesData result) {
										data = result;
										initTable();
									}
									
								});
							}
									
				}, !data.hasModifyPermission, null);
				
				mainComposite.addChild(cursorUpButton, new RowLayout.Data(null, "padding-top:5px;")); //$NON-NLS-1$
			}
			
			//spacer in place of the missing down arrow to keep the rows aligned
			if (last && data.repositories.size() > 2) {
				// With 3 repositories, row 0 has only a down arrow, row 1 has both arrows, and row
				// 2 has an up arrow plus this spacer; with 2 repositories, neither row gets a
				// spacer.
				HTMLContainer widget = new HTMLContainer();
				widget.setHTMLContent("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"); //$NON-NLS-1$
				mainComposite.addChild(widget, new RowLayout.Data(null, "width:22px;")); //$NON-NLS-1$
			}
		}
		else {
			// Reached only when the list is empty, so the label is always the add-new-repository
			// text.
			JButton addBelowButton = new JButton(
					data.repositories.isEmpty() ? Localization.getString("administration.repositories.addNewRepo") : Localization.getString("definition.addBelow"),  //$NON-NLS-1$ //$NON-NLS-2$
					"/cydevia/ria/images/actions/duplicate.gif", null, new IJSEventHandler() { //$NON-NLS-1$

				@Override
				public void handleEvent(Event event, Node currentTarget) {
					String urlHash = "#page:repository?id=" + info.id + "&addBelow=true"; //$NON-NLS-1$ //$NON-NLS-2$
					NavigationControler.getInstance().navigate(urlHash);
				}

			}, !data.hasModifyPermission, null);

			composite.addChild(addBelowButton, null);
		}
		
		return mainComposite;
	}
}
