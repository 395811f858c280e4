/*
 * A time-point selector for the query panel: a combo box flanked by previous and next arrow icons,
 * filled per scope from a server call. setScope starts the load and shows a loading item; the
 * callback builds the item list, restores the selection requested through the URL hash, fires the
 * search callback once and only then attaches a selection listener. Each item's value is query
 * text, read through getQuery, while its data is the token kept in the URL hash. The arrows step
 * between individual time points and show only when such a neighbour exists.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSTimePoint;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.TimePointsDataService;
import com.cydevia.alm.ui.client.tracker.TimePointsDataServiceAsync;
import com.cydevia.portal.shared.JSTimePointsData;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QPComponentTimePoint extends HTMLJsContainerWidget  implements IQPComponent {

	private JComboBox<String> combo;
	/**
	 * Scope whose time points are loaded or being loaded; compared in setScope and in the RPC
	 * callback to skip repeat loads and stale responses.
	 */
	private IScope loadedForScope;
	private IJSCallback callBack;
	private JSTimePointsData data;
	private JIconAction prevIcon, nextIcon;
	/**
	 * False from setScope until the data arrives; while false getURLHashParam returns hashValue,
	 * since the combo holds only the loading item.
	 */
	private boolean dataLoaded;
	/**
	 * Last token passed to setURLHashParam, kept so it can be reapplied once the real items exist.
	 */
	private String hashValue;
	/**
	 * Held so setScope can detach it before replacing the items with the loading list.
	 */
	private JComboBox.Listener listener;
	
	public static String TIME_POINT_INDEX="timePoint.id";
	
	private final TimePointsDataServiceAsync service = (TimePointsDataServiceAsync)CydeviaRPCRB.setTo(GWT.create(TimePointsDataService.class));
	
	public QPComponentTimePoint() {
		combo = new JComboBox<String>("timePoints", createStandartItems(), 200, false, false);
		registerChild(combo);
		
		prevIcon = new JIconAction("/cydevia/ria/images/actions/previous.gif", new IJSEventHandler() {
			@Override
			public void handleEvent(Event event, Node target) {
				selectPrev();
			}
		}, null, Localization.getString("form.query.previousTimePoint"), true);
		registerChild(prevIcon);
		
		nextIcon = new JIconAction("/cydevia/ria/images/actions/next.gif", new IJSEventHandler() {
			@Override
			public void handleEvent(Event event, Node target) {
				selectNext();
			}
		}, null, Localization.getString("form.query.nextTimePoint"), true);
		registerChild(nextIcon);
		
		prevIcon.setVisible(false);
		nextIcon.setVisible(false);
	}
	
	protected void selectNext() {
		JComboBox.ComboBoxItem<String> selectedItem = combo.getSelectedItem();
		// Moves one index along the list; updateButtons shows this icon only when the next item is
		// also a TPID_ item, so the step stays inside the same open or closed group.
		int selectedIndex = combo.getItemIndex(selectedItem);
		combo.select(selectedIndex + 1);
	}

	protected void selectPrev() {
		JComboBox.ComboBoxItem<String> selectedItem = combo.getSelectedItem();
		int selectedIndex = combo.getItemIndex(selectedItem);
		combo.select(selectedIndex - 1);
	}

	protected void updateButtons() {
		JComboBox.ComboBoxItem<String> selectedItem = combo.getSelectedItem();
		// Only individual time points (data prefixed TPID_) get navigation; group and filter items
		// hide both arrows.
		if (selectedItem!=null && selectedItem.getData().startsWith("TPID_")) {
			// navigation buttons needed 
			int selectedIndex = combo.getItemIndex(selectedItem);
			List<? extends JComboBox.Item<String>> items = combo.getItems();
			// Every TPID_ item has the open or closed header before it and at least the all item
			// after it, so both neighbour indexes lie within the list.
			JComboBox.ComboBoxItem<String> prev = items!=null ? (JComboBox.ComboBoxItem<String>) items.get(selectedIndex-1) : null;
			JComboBox.ComboBoxItem<String> next = items!=null ? (JComboBox.ComboBoxItem<String>) items.get(selectedIndex+1) : null;
			if (prev!=null && prev.getData().startsWith("TPID_")) {
				prevIcon.setVisible(true);
			} else {
				prevIcon.setVisible(false);
			}
			if (next!=null && next.getData().startsWith("TPID_")) {
				nextIcon.setVisible(true);
			} else {
				nextIcon.setVisible(false);
			}
		} else {
			prevIcon.setVisible(false);
			nextIcon.setVisible(false);
		}
	}

	@Override
	public void addQueryParts(List<String> queryParts) {
	}

	/**
	 * Returns the selected item's query text, e.g. timePoint.id:5 for a single time point or
	 * HAS_VALUE:timePoint.id for the scheduled item.
	 */
	public String getQuery() {
		return combo.getSelectedItem().getValue();
	}
	
	@Override
	public String getURLHashParam() {
		if (dataLoaded) {
			return combo.getSelectedItem().getData();
		} else {
			return hashValue;
		}
	}
	
	@Override
	public void setURLHashParam(String param) {
		// Stored even before loading so dataLoaded can reapply it; an unknown or empty token
		// selects index 0.
		hashValue = param;
		if (param==null || param.length()==0) {
			combo.select(0);
		} else {
			if (!combo.select(param)) {
				combo.select(0);
			}
		}
	}
	
	@Override
	public void render(IHTMLJsBuilder builder) {
		builder.appendTable("0", "0", null, null);
		builder.appendHTML("<tr><td>");
		prevIcon.render(builder);
		builder.appendHTML("</td><td>");
		combo.render(builder);
		builder.appendHTML("</td><td>");
		nextIcon.render(builder);
		builder.appendHTML("</td></tr></table>");
	}

	public void setScope(final IScope scope) {
		if (JSSharedUtil.areEqual(loadedForScope, scope)) {
			// Same scope: items and pending request stay as they are.
			return;
		}
		if (listener != null) {
			combo.removeListener(listener);
		}
		
		dataLoaded = false;
		loadedForScope = scope;
		List<JComboBox.ComboBoxItem<String>> items = createStandartItems();
		items.add(new JComboBox.ComboBoxItem<String>(Localization.getString("definition.loading"), "", null, null, null, null));
		combo.setItems(items);
		service.getTimePointsByScope(scope, false, new RPCRegisteredCallback<JSTimePointsData>() {
			@Override
			public void callback(JSTimePointsData d) {
				// Drops the response when the widget has left its parents or a later setScope call
				// changed the scope meanwhile.
				if (!isRegisteredWithParents()) {
					return;
				}
				if (JSSharedUtil.areEqual(loadedForScope, scope)) {
					dataLoaded(d);
				}
			}
		});
	}

	private void dataLoaded(JSTimePointsData data) {
		this.data = data;
		// Still unloaded here, so this returns the stored hashValue, the token to restore after
		// the items are rebuilt.
		String role = getURLHashParam();
		
		List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
		// List order: current, open header and its time points, closed header and its time points,
		// then all, scheduled and unscheduled; index 0 is the current item when a nearest time
		// point exists.
		if (data.nearest != null) {
			items.add(new JComboBox.ComboBoxItem<String>(Localization.getString("form.query.current", " " + data.nearest.getLabel()), 
					TIME_POINT_INDEX + ":" + data.nearest.getId(), null, null, "current", null));
		}
		if(data.openedTimePoints.size()>0) {
			items.add(new JComboBox.ComboBoxItem<String>(Localization.getString("form.query.openTimePoints"), 
					getTPSQuery(data.openedTimePoints), null, null, "open", null));
			for(JSTimePoint tp: data.openedTimePoints) {
				items.add(new JComboBox.ComboBoxItem<String>(tp.getLabel(), 
						TIME_POINT_INDEX + ":" + tp.getId(), null, null, "TPID_" + tp.getId(), null));
			}
		}
		if(data.closedTimePoints.size()>0) {
			items.add(new JComboBox.ComboBoxItem<String>(Localization.getString("form.query.closedTimePoints"), 
					getTPSQuery(data.closedTimePoints), null, null, "closed", null));
			for(JSTimePoint tp: data.closedTimePoints) {
				items.add(new JComboBox.ComboBoxItem<String>(tp.getLabel(), TIME_POINT_INDEX + ":" + tp.getId(), null, null, "TPID_" + tp.getId(), null));
			}
		}
		items.add(new JComboBox.ComboBoxItem<String>(Localization.getString("form.query.all"), "", null, null, "all", null));
		items.add(new JComboBox.ComboBoxItem<String>(Localization.getString("form.query.scheduled"), 
				"HAS_VALUE:" + TIME_POINT_INDEX, null, null, "scheduled", null));
		items.add(new JComboBox.ComboBoxItem<String>(Localization.getString("form.query.unscheduled"), 
				"NOT HAS_VALUE:" + TIME_POINT_INDEX, null, null, "unscheduled", null));
		combo.setItems(items);
		// Restores the selection before the listener exists, so only the explicit
		// fireSearchCallBack below announces the loaded state.
		setURLHashParam(role);
		dataLoaded=true;
		fireSearchCallBack();
		listener = new JComboBox.Listener() {
			@Override
			public void selectionChanged() {
				fireSearchCallBack();
				updateButtons();
			}
			@Override
			public void openChanged() {
				
			}
		};
		combo.addListener(listener);
		updateButtons();
	}

	private void fireSearchCallBack() {
		if (callBack!=null) {
			callBack.callBack();
		}
	}
	
	/**
	 * Joins the ids into an OR group, e.g. ids 5 and 7 give (timePoint.id:5 OR timePoint.id:7); an
	 * empty list gives an empty string.
	 */
	private String getTPSQuery(List<JSTimePoint> data) {
		String query="";
		if (data.size()>0) {
			query = "(";
			boolean first=true;
			Iterator<JSTimePoint> iter = data.iterator();
			while(iter.hasNext()) {
				JSTimePoint tp = iter.next();
				if (first) {
					first=false;
				} else {
					query+=" OR ";
				}
				query+=TIME_POINT_INDEX + ":" + tp.getId();
			}
			query+=")";
			return query;
		} else {
			return query;
		}
	}

	@Override
	public Element getJDOM() {
		return combo.getJDOM();
	}

	/**
	 * Starts as an empty list; setScope appends the loading item to it.
	 */
	private List<JComboBox.ComboBoxItem<String>> createStandartItems() {
		List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
		return items;
	}

	public void setSearchCallBack(IJSCallback callback) {
		this.callBack = callback;
	}
}
