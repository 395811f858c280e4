/*
 * Shows a documents folder page: a header with the folder path and its URL above a sortable table
 * of the folder's documents, plus a toolbar button that opens the new document wizard.
 * setParameters starts a folder info request for a new context. Its reply stores the folder data,
 * updates the button and renders the header, and then a second request loads the document list,
 * which becomes flat rows under the table's root. Column sorting re-sorts those rows in place, and
 * selecting a row navigates to the document's page under the scope path. The toolbar, header and
 * table are assembled once in the constructor and rendered through mainComposite.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSLiveDoc;
import com.cydevia.alm.tracker.web.internal.shared.JSLiveDocFolderData;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.tracker.LiveDocDataService;
import com.cydevia.alm.ui.client.tracker.LiveDocDataServiceAsync;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.wizards.newdocument.NewDocumentWizard;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnsModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTable;
import com.cydevia.reina.web.js.widgets.wizard.IWizard;
import com.cydevia.reina.web.js.widgets.wizard.WizardContainer;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("nls")
public class LiveDocFolderOverview extends JSPageWidget {

	/**
	 * Column ids; sort compares against them to pick which document property to order by.
	 */
	private static final String ICON = "icon";
	private static final String NAME = "name";
	private static final String FORMAT = "format";
	
	/**
	 * Style bundle created lazily by css() and shared by all instances.
	 */
	private static CssBundle CSSB;
	
	private PortalSiteContext context;
	private JTreeModel model;
	private JSTreeTable table;
	private JSToolbar toolbar;
	private ToolbarButton newDocumentButton; 
	
	private HTMLComposite mainComposite;
	private HTMLComposite topComposite;
	private HTMLContainer container;
	private Dialog pWindow;
	/**
	 * Folder info from the last reply; null until folderInfoLoaded runs, which makes canCreate
	 * return false.
	 */
	protected JSLiveDocFolderData data;
	private JSTableColumnsModel cModel;
	/**
	 * Context of the last folder info request, used to skip repeat requests for an equal context.
	 */
	private PortalSiteContext requestSentForContext;

   /**
    * Creates the bundle on first use and injects its styles once; later calls reuse the same
    * instance.
    */
   public static final CSS css(){
        if (CSSB == null){
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }
    
     public interface CSS extends CssResource {
        String DataTitle();

        String DataCell();

        String Title();

        String DataTable();

        String TitleImage();
    }
    
    protected interface CssBundle extends ClientBundle {

        @Source(value = {"LiveDocFolderOverview.css"})
        CSS css();
    }

	private final LiveDocDataServiceAsync service = (LiveDocDataServiceAsync) CydeviaRPCRB
			.setTo(GWT.create(LiveDocDataService.class));

	public LiveDocFolderOverview(JSPageWidgetEnum widgetEnum) {
		super(widgetEnum);

		// The toolbar and table are built first because the layouts below add them as children.
		createToolbar();
		createTable();

		container = new HTMLContainer();
		topComposite = new HTMLComposite();
		topComposite.setLayout(new JSBorderLayout(null,null));
		topComposite.addChild(toolbar, new BorderLayout.Data("top"));
		// The middle region of the header holds the folder title and URL markup filled in by
		// folderInfoLoaded.
		topComposite.addChild(container, new BorderLayout.Data("middle",null,"height:100px"));
		

		mainComposite = new HTMLComposite();
		registerChild(mainComposite);

		mainComposite.setLayout(new JSBorderLayout(null,null));

		// The header area is fixed at 130px, and the table fills the remaining middle region.
		mainComposite.addChild(topComposite, new BorderLayout.Data("top", null, "height:130px"));
		mainComposite.addChild(table, new BorderLayout.Data("middle"));

	}

	private void createTable() {
		// The root node is a placeholder; document rows are set as its direct children, so the
		// table is flat.
		model = new JTreeModel(new JTreeModelNode<JSLiveDoc>("", null, null, true, null, true, null, null));

		cModel = new JSTableColumnsModel();
		// The icon column has no header text; it draws a 16px image whose title is the document
		// format.
		cModel.columns().add(new JSTableColumnModel(cModel,true,true,true,30,false,"left") {
			@Override
			public String getId() {
				return ICON;
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder builder) {
			}

			@Override
			public void renderColumnValue(IHTMLJsBuilder builder, Object data, IHTMLJsContainerWidget container) {
				JSLiveDoc doc = (JSLiveDoc) data;

				builder.appendImage(doc.getIconUrl(), null, "height:16px;width:16px;vertical-align:middle", doc.getDocumentFormat(),
						false, null);
			}

		});

		JSTableColumnModel nameColumnModel = new JSTableColumnModel(cModel,true,true,true,150,false,"left") {
			@Override
			public String getId() {
				return NAME;
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder builder) {
				builder.appendText(Localization.getString("definition.name"));
			}

			@Override
			public void renderColumnValue(IHTMLJsBuilder builder, Object data, IHTMLJsContainerWidget container) {
				JSLiveDoc doc = (JSLiveDoc) data;
				
				builder.appendText(doc.getId());
			}

		};
		cModel.columns().add(nameColumnModel);

		cModel.columns().add(new JSTableColumnModel(cModel,true,true,true,150,false,"left") {
			@Override
			public String getId() {
				return FORMAT;
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder builder) {
				builder.appendText(Localization.getString("definition.format"));
			}

			@Override
			public void renderColumnValue(IHTMLJsBuilder builder, Object data, IHTMLJsContainerWidget container) {
				JSLiveDoc doc = (JSLiveDoc) data;
				
				builder.appendText(doc.getDocumentFormat());
			}

		});
		
		
		// Selecting a row opens that document as a page.
		model.addModelListener(new JTreeModel.DefaultTreeModelListener() {

			

         
			@Override
            public void nodesSelected(Set nodes) {
				
				// Only the first node of the selection is used.
				JSLiveDoc doc = ((JTreeModelNode<JSLiveDoc>)nodes.iterator().next()).getData();
				String dsPath = getDSPath();
				
				// Example: a scope path "documents" and a document id "Spec" give the target
				// "page:documents/Spec".
				dsPath+="/"+doc.getId();
				
				NavigationControler.getInstance().navigate("page:"+dsPath);
            }
		});
		
		// Any change to the sort columns re-sorts the current rows.
		cModel.addModelSortingListener(new JSTableColumnsModel.DefaultTableColumnSortingListener<JTreeModelNode<JSLiveDoc>>() {
            @Override
            public void sortingChanged() {
            	handleSortingChanged();
            }
		});

		table = new JSTreeTable(model, null, cModel, false, true);
    }

	/**
	 * Copies the root's children, sorts the copy and sets the result back as the new child list.
	 */
	private void handleSortingChanged() {
		JTreeModelNode<JSLiveDoc> rootNode = model.getRootNode();
		List<JTreeModelNode<JSLiveDoc>> nodes = new ArrayList<JTreeModelNode<JSLiveDoc>>();
		
		nodes.addAll( rootNode.getChildren() );
		
		List<JTreeModelNode<JSLiveDoc>> result = sort(nodes);
		
		if (result!=null) {
			rootNode.setChildren(result);
		}
   }

	/**
	 * Returns the list sorted by the first sorting column only; with no sorting column, or an
	 * unknown column id, the input list is returned unchanged.
	 */
	private List<JTreeModelNode<JSLiveDoc>> sort(List<JTreeModelNode<JSLiveDoc>> nodes) {
		List<JSTableColumnModel<JSLiveDoc>> sortingColumns = cModel.sortingColumns();
		if (sortingColumns.size()==0) {
			return nodes;
		}
		
		JSTableColumnModel<JSLiveDoc> sortColumn = sortingColumns.get(0);
		// Read once, so both comparators capture the direction as a final value.
		final boolean ascending = sortColumn.isAscendingSort();
		String id = sortColumn.getId();
		Comparator<JTreeModelNode<JSLiveDoc>> comparator;
		
		if (NAME.equals(id)) {
			comparator = new Comparator<JTreeModelNode<JSLiveDoc>>() {

				@Override
				public int compare(JTreeModelNode<JSLiveDoc> o1, JTreeModelNode<JSLiveDoc> o2) {
					// Swapping the arguments reverses the result: with labels "A" and "B" in
					// descending order, the comparison becomes "B".compareTo("A") > 0, which puts
					// B first.
					if (!ascending) {
						//swap order if not ascending requested.
						JTreeModelNode<JSLiveDoc> o3 = o1;
						o1 = o2;
						o2 = o3;
					}
					return o1.getData().getLabel().compareTo(o2.getData().getLabel());
				}
			};
		} else if (ICON.equals(id) || FORMAT.equals(id)) {
			// The icon column has no value of its own to compare, so it sorts by format, like the
			// format column.
			comparator = new Comparator<JTreeModelNode<JSLiveDoc>>() {

				@Override
				public int compare(JTreeModelNode<JSLiveDoc> o1, JTreeModelNode<JSLiveDoc> o2) {
					if (!ascending) {
						//swap order if not ascending requested.
						JTreeModelNode<JSLiveDoc> o3 = o1;
						o1 = o2;
						o2 = o3;
					}
					return o1.getData().getDocumentFormat().compareTo(o2.getData().getDocumentFormat());
				}
			};
		} else {
			return nodes;
		}
		
		// Sorting a copy leaves the caller's list untouched; Collections.sort is stable, so equal
		// keys keep their order.
		List<JTreeModelNode<JSLiveDoc>> copy = new ArrayList<JTreeModelNode<JSLiveDoc>>(nodes);
		
		Collections.sort(copy,comparator);
		
	   return copy;
   }

	/**
	 * Creation needs both the workbench-wide flag and the folder's own permission; before any
	 * folder data arrives it is false.
	 */
	private boolean canCreate() {
		if (Workbench.getInstance().getInitData().canUseLiveDocButtons &&
				data!=null && data.canCreate) {
			return true;
		}
		
		return false;
	}

	private void createToolbar() {
		toolbar = new JSToolbar();

		
		// At construction data is still null, so the button starts disabled until folderInfoLoaded
		// re-evaluates it.
		newDocumentButton = new ToolbarButton(Localization.getString("form.documentsAndWiki.button.newDocument"),
				"/cydevia/ria/images/actions/newdocument.gif", null, new IJSEventHandler() {

			public void handleEvent(Event event, Node target) {
				showWizard();
			}
		}, !canCreate());

		toolbar.addControl(newDocumentButton);
		

		registerChild(toolbar);
	}

	
	/**
	 * The context is stored before the check, so navigation and the wizard use the latest context
	 * even when the request is skipped.
	 */
	public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
		this.context = context;
		if (JSSharedUtil.areEqual(context,requestSentForContext)) {
			return;
		}
		requestSentForContext=context;
		// Old rows are cleared and progress is shown while the new folder's data is fetched.
		model.getRootNode().removeAllChildren();
		table.startProgress();
		service.getLiveDocFolderInfo(context, new RPCCallback<JSLiveDocFolderData>() {

			@Override
			public void callback(JSLiveDocFolderData data) {
				folderInfoLoaded(data);
         }
		});
	}

	protected void folderInfoLoaded(JSLiveDocFolderData folderData) {
		this.data = folderData;
		// Re-evaluated now that the folder's permission is known.
		newDocumentButton.setDisabled(!canCreate());
		
		IHTMLJsBuilder builder = new HTMLBuilder();
		
		renderTitle(builder);
		renderUrl(builder);
		container.setHTMLContent(builder.toString());
      // The header height changes with the new markup, so the parent layout is told to resize.
      container.getParent().sizeChanged();
		
		// Documents are requested only after the folder info arrives, so the header is rendered
		// before rows appear.
		service.loadLiveDocsByContext(context, new RPCCallback<ArrayList<JSLiveDoc>>() {

			public void callback(ArrayList<JSLiveDoc> data) {
					updatePage(data);
            }
		});
   }

	/**
	 * Builds one leaf node per document and replaces the root's children with them; each node uses
	 * the document id as its id, the icon URL for both icon arguments and the document as its
	 * data.
	 */
	private void updatePage(List<JSLiveDoc> docs) {
		
		List<JTreeModelNode<JSLiveDoc>> children = new ArrayList<JTreeModelNode<JSLiveDoc>>();
		for (JSLiveDoc doc: docs) {
         JTreeModelNode<JSLiveDoc> node = new JTreeModelNode<JSLiveDoc>(doc.getId(), 
        		 doc.getIconUrl(), 
        		 doc.getIconUrl(), 
        		 true, 
        		 null, 
        		 true, doc, null);
         children.add(node);
      }
		
		model.getRootNode().setChildren(children);
	}

	public Node getJDOM() {
		return null;
	}

	@Override
   public void render(IHTMLJsBuilder builder) {
		mainComposite.render(builder);
	}
	
	/**
	 * Writes a padded one-row table with the URL label and a link that opens the folder URL in a
	 * new window.
	 */
	private void renderUrl(IHTMLJsBuilder builder) {
      builder.appendElementStart("div", null, "padding:10px;", null);
      
      builder.appendTable("1", "2", css().DataTable(), null);
      builder.appendElementStart("tr", null, null, null);
      builder.appendElementStart("td", css().DataTitle(), null, null);
      builder.appendText(Localization.getString("definition.url")+Localization.getString("definition.colon"));
      builder.appendElementEnd("td");
      
      builder.appendElementStart("td", css().DataCell(), null, null);
      
		builder.appendHyperlinkStart(data.SVNUrl, "_blank", null, null);
      builder.appendText(data.SVNUrl);
		builder.appendElementEnd("a");
		
      builder.appendElementEnd("td");
      
      builder.appendElementEnd("tr");
      
      
      builder.appendElementEnd("table");
      builder.appendElementEnd("div");
	}

	
	/**
	 * Writes the title block: a large folder image beside the scope path, aligned to the bottom of
	 * the cell.
	 */
	private void renderTitle(IHTMLJsBuilder builder) {
		builder.appendElementStart("div", css().Title(), null, null);
		
		builder.appendTable(null, "2", null, "width:100%;height:100%");
		builder.appendElementStart("tr", null, null, null);
		builder.appendElementStart("td", null, null, null);
		builder.appendImage("/cydevia/ria/images/documents/type_big_folder.gif", css().TitleImage(),null,null);
		builder.appendElementEnd("td");

		builder.appendElementStart("td", null, "width:100%;white-space:nowrap;vertical-align:bottom;padding-bottom:7px", null);

		builder.appendText(getDSPath());
		builder.appendElementEnd("td");

		builder.appendElementEnd("tr");
		builder.appendElementEnd("table");
		
		builder.appendElementEnd("div");
   }

	/**
	 * Opens the new document wizard in a dialog bound to the current context.
	 */
	protected void showWizard() {
	   
	   // A previous dialog is unregistered before a new one replaces it, so repeated clicks do not
	   // leave old dialogs registered as children.
	   if (pWindow!=null) {
	   	unRegisterChild(pWindow);
	   }

		NewDocumentWizard newDocumentWizard = new NewDocumentWizard();
	   newDocumentWizard.setContext(context);
		WizardContainer wizard = new WizardContainer(newDocumentWizard, null);
		pWindow = new Dialog(wizard, Localization.getString("dialog.document.newDocumentWizard"), false);
		
		// Finishing the wizard closes the dialog held in pWindow.
		newDocumentWizard.addListener(new IWizard.Listener() {
			
			@Override
			public void finnished() {
				pWindow.close();
			}
		});
		registerChild(pWindow);
		pWindow.setWidth(640);
		pWindow.show();
   }
	
	/**
	 * Falls back to "documents" when the scope path is null or empty, so navigation and the title
	 * always have a prefix.
	 */
	private String getDSPath() {
	   String dsPath = context.getScope().getDSPath();
		if (dsPath==null || dsPath.length()==0) {
			dsPath = "documents";
		}
	   return dsPath;
   }

	@Override
	public String getShortcutIcon() {
		return "/cydevia/ria/images/topicIcons/project.png";
	}

}
