/*
 * Shows saved links as rows, one row for each group of links that share the target's work item
 * type and the link's role and direction. setLinks sorts each link into a Key bucket of an
 * insertion-ordered map and redraws. getUiProxy builds the container lazily and draws it once.
 * Each row shows the role label, the type icon and a button counting the links. Its tooltip lists
 * each target as a navigation button, or as a plain label for temporary ids.
 */
package com.cydevia.alm.shared.tracker.linking;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedTooltip;
import com.cydevia.alm.shared.widget.simple.SharedImage;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSRevisionObjectId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LinksWidget implements HasUiProxy {

	private UiContext context;
	private SharedPanel container;

	/**
	 * Map key that puts links with the same target type, role and direction into one bucket, so
	 * they collapse into a single row.
	 */
	private static class Key{
		private final LinkingModel.Link link;

		public Key(LinkingModel.Link linkData) {
			link=linkData;
		}

		@Override
		public int hashCode() {
			JSEnumOption type = link.getTargetWorkItem().getType();
			String typeId = type.getId();
			String typeName = type.getLabel();
			String typeIcon = type.getIconUrl();

			String roleId = link.getRole().getId();
			String roleLabel = link.getRole().getLabel();
		
			boolean backlink = link.isBacklink();

			
			// Adds up the null-safe string hashes and adds 1 for a backlink, so two links that
			// differ only in direction get hashes one apart.
			return hashCode(typeId)+
					hashCode(typeName)+
					hashCode(typeIcon)+
					hashCode(roleId)+
					hashCode(roleLabel)+
					(backlink?1:0);
		}

		private int hashCode(String s){
			return s!=null ? s.hashCode() : 0;
		}
		
		private boolean equals(String a, String b){
			return a!=null?a.equals(b):b==null;
		}
		
		@Override
		public boolean equals(Object obj) {
			if(!(obj instanceof Key)){
				return false;
			}
			LinkingModel.Link o = ((Key)obj).link;
			JSEnumOption oType = o.getTargetWorkItem().getType();
			JSEnumOption endType = link.getTargetWorkItem().getType();
			if(
					equals(endType.getId(),oType.getId())&&
					equals(endType.getLabel(), oType.getLabel())&&
					equals(endType.getIconUrl(), oType.getIconUrl())&&
					
					equals(link.getRole().getId(), o.getRole().getId())&&
					equals(link.getRole().getIconUrl(), o.getRole().getIconUrl())&&
					
					link.isBacklink()==o.isBacklink()
					){
				return true;
			}
			
			return false;
		}
	}

	/**
	 * Fills the given tooltip with one line per link and returns that same tooltip. A JSWorkItem
	 * is built from the target's id, type and title so that its icon URL and portal link can be
	 * derived. Its own tooltip is suppressed by returning null.
	 */
	static SharedTooltip createTooltip(final UiContext context, List<LinkingModel.Link> links, final SharedTooltip tooltip) {
		SharedPanel tooltipContent = context.create().composite().verticalPanel();

		for(LinkingModel.Link link:links){
			JSRevisionObjectId targetId = link.getTargetWorkItem().getId();

			String title = link.getTargetWorkItem().getTitle();
			Map vals = new HashMap();
			vals.put("id", targetId.getId());
			vals.put("type", link.getTargetWorkItem().getType());
			vals.put("title", title);
			final JSWorkItem jswi = new JSWorkItem(JSWorkItem.getSubteraURI(targetId), vals){
				@Override
				public String getTooltip() {
					return null;
				}
			}; 

			jswi.projectId=targetId.getProjectId();
			jswi.localId=targetId.getId();
			jswi.revision=targetId.getRevision();

			//Creating the part
			SharedPanel horizontalPanel = context.create().composite().horizontalPanel();
			horizontalPanel.verticalAlignment().middle();
			SharedImage wiIcon = context.create().simple().image(jswi.getIconUrl());
			wiIcon.setStyleProperty("marginRight", "3px");
			horizontalPanel.add(wiIcon);
			// The label starts with the id resolved through ExtemporaryIdsManager and adds the
			// title only when it is non-empty: id "12" with title "Login" gives "12 - Login".
			String labelString = ExtemporaryIdsManager.getLocalId(targetId).getJSObjectId().getId();
			if(title != null && !title.equals("")){
				labelString += " - " + title;
			}
			// Temporary targets get a plain label with no click handler; only non-temporary
			// targets get a navigable button.
			if(!targetId.isTemporary()){
				final PortalLink pLink = jswi.linkCreator(context).create();
				final SharedButton wiButton = context.create().button().plain().setLabel(labelString);
				wiButton.addStyleName("cydevia-PortalLink");
				wiButton.addClickHandler(new SharedEventHandler() {
					@Override
					public void handle(@Nullable SharedEvent event) {
						// A null link makes the click do nothing and leaves the tooltip open.
						if (pLink == null) {
							return;
						}
						context.browserProxy().navigateTo(pLink, true);
						tooltip.hide();
					}
				});

				horizontalPanel.add(wiButton);		
			}else{
				SharedLabel wiLabel = context.create().simple().label(labelString);
				horizontalPanel.add(wiLabel);
			}

			tooltipContent.add(horizontalPanel);

		}

		tooltip.setContent(tooltipContent);
		return tooltip;
	}

	/**
	 * Insertion-ordered, so rows appear in the order each group's first link arrived.
	 */
	private Map<Key,List<LinkingModel.Link> > linksData = new LinkedHashMap<Key, List<LinkingModel.Link> >();

	@Override
	@NotNull
	public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
		// Built only once; later calls return the cached container and ignore the context passed
		// in.
		if(container==null){
			this.context=context;
			container=context.create().composite().verticalPanel().setStylePrimaryName("cydevia-LinkPanel-savedLinksContainer");
			update();
		}
		return container;
	}

	/**
	 * Replaces all groups. update uses container and context, so getUiProxy must have run before
	 * this is called.
	 */
	public void setLinks(List<LinkingModel.Link> links){
		linksData.clear();
		for(LinkingModel.Link link: links){
			add(link);
		}
		update();
	}

	/**
	 * Creates the bucket the first time a key is seen, so every list in linksData holds at least
	 * one link.
	 */
	private void add(LinkingModel.Link link){
		Key key = new Key(link);
		List<LinkingModel.Link> list = linksData.get(key);
		if(list==null){
			linksData.put(key, list=new ArrayList<LinkingModel.Link>());
		}
		list.add(link);
	}

	private void update(){
		container.setVisible(!linksData.isEmpty());
		container.removeAll();
		for(Map.Entry<Key,List<LinkingModel.Link> > entry: linksData.entrySet()){
			container.add(createLinksRow(entry.getValue()));
		}

	}

	private SharedWidget createLinksRow(List<LinkingModel.Link> links){
		SharedPanel row = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-LinkPanel-savedLinksPanel");

		// All links in a group share role, direction and target type, so the first one stands for
		// the whole row.
		LinkingModel.Link link = links.get(0);
		
		row.add(context.create().simple().label(link.isBacklink()?link.getRole().getOpositeLabel():link.getRole().getLabel()));
		row.add(context.create().simple().image(LinkWidget.getTypeIcon(link.getTargetWorkItem().getType())).setStylePrimaryName("cydevia-LinkPanel-savedLinksTypeIcon"));

		
		SharedButton linkButton = context.create().button().plain();
		linkButton.setStylePrimaryName("cydevia-LinkPanel-targetLink");
		// The button text is a localized string filled with the group size, for example 3 for
		// three links.
		linkButton.setLabel(context.localization().getString("linking.linkPanel.multipleItemsLink", new String[]{String.valueOf(links.size())}));
	
		
		
		SharedTooltip tooltip = context.create().composite().richTooltip();
		tooltip = createTooltip(context, links, tooltip);
		tooltip.setPosition(SharedTooltip.Position.ABOVE_LEFT).attachTo(linkButton);
		
		
		row.add(linkButton);
		return row;
	}
}
