/*
 * Builds the HTML announcement for an event on a user object. createAnnouncement checks the data
 * type, picks the affected user, and resolves the event author to a display name for the subject.
 * It then converts the user and the author to JSUser and hands them to renderUser, which writes
 * the page. The page is a title link, a header with avatar, name, id and e-mail, then either the
 * description (create or delete) or the field changes (update), and a footer. The data and project
 * services are static, looked up once at class initialization, and shared by all instances.
 */
package com.cydevia.alm.administration.web.server;

import com.cydevia.alm.builder.web.server.BuildNotificationRenderer;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.web.internal.server.NotificationRenderer;
import com.cydevia.alm.tracker.web.internal.shared.JSFieldDiff;
import com.cydevia.platform.announce.Announcement;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.NotificationHTMLBuilder;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.renderers.PreviewBox;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.psvn.core.notifications.INotificationData;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.INotificationRenderer;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import org.apache.log4j.Logger;

public class UserNotificationRenderer implements INotificationRenderer {
	
    private static final Logger log = Logger.getLogger(BuildNotificationRenderer.class);

    private static IDataService dataService = (IDataService)PlatformContext.getPlatform().lookupService(IDataService.class);
    private static IProjectService projectService = (IProjectService)PlatformContext.getPlatform().lookupService(IProjectService.class);
	
	@Override
	public Announcement createAnnouncement(INotificationEvent notifEvent,
			String targetUserId) throws Exception {
		return createAnnouncement(notifEvent);
	}

	@Override
	public Announcement createAnnouncement(INotificationEvent notifEvent) throws Exception {
		if (log.isDebugEnabled()) {
	         log.debug("Processing event: " + notifEvent);
	      }
		INotificationData nData = notifEvent.getNotificationData();
	      // Any other kind of notification data is rejected with a checked Exception rather than
	      // returning null.
	      if ( ! (nData instanceof IPObjectNotificationData) ) {
	         throw new Exception("Invaid notification event, ignoring: "+notifEvent);
	      }
		
	      IPObjectNotificationData data = (IPObjectNotificationData) nData;
	      
	      // When an after state exists, the target object is used; otherwise the before state is
	      // used, as for a deleted user. Both are cast to IUser.
	      IUser user = data.getAfter() != null ? (IUser)data.getTargetObject() : (IUser)data.getBefore();
	      
	      // The author lookup may yield null, which the code below handles by keeping the
	      // localized "no user" text. An unresolvable author is named by its local id's object
	      // name instead of getName.
	      IUser author = projectService.getUser(notifEvent.getUserId());
	      
	      String byName = Localization.getString("definition.noUser");
	      if (author != null) {
	         if (author.isUnresolvable()) {
	            byName = author.getLocalId().getObjectName();
	         } else {
	            byName = author.getName();
	         }
	      }

	      // With event name E, user name U, author name A and "by" as the localized text, the
	      // subject is "E: U [by A]".
	      String subject = notifEvent.getName() + ": " + user.getName() + " [" + Localization.getString("notifications.by") + " " + byName + "]";
	      
	      JSUser jsUser = (JSUser)PObjectDataProvider.transformInstance(user, null, false, null, null, true, true, null);
	      JSUser jsAuthor = (JSUser)PObjectDataProvider.transformInstance(author, null, false, null, null, true, true, null);
	      Announcement ann = new Announcement();
	      ann.setSubject(subject);
	      ann.setContentType("text/html; charset=utf-8");
	      ann.setContent(renderUser(jsUser, data, jsAuthor));
	      return ann;
	}

	   public static String renderUser(JSUser user, IPObjectNotificationData data, JSUser author) {
	      IPObject before = data.getBefore();
	      IPObject after = data.getAfter();
	      // Create means only an after state and delete means only a before state. Every other
	      // combination is treated as an update and shows diffs.
	      boolean isCreate = before == null && after != null; 
	      boolean isDelete = before != null && after == null;
	      NotificationHTMLBuilder builder = new NotificationHTMLBuilder();
	      NotificationRenderer.getInstance().renderPageStart(builder, NotificationRenderer.RenderMode.NOTIFICATION, null);
	      // user title and header: avatar, name, id, e-mail
	      builder.appendTable("0", "0", null, "height:60%;width:100%;");
	      builder.appendElementStart("tr", null, null, null);
	      builder.appendElementStart("td", null, "width:100%;vertical-align:top;padding:10px", null);
	      renderUserTitle(user, builder);
	      renderUserHeader(user, builder);
	      builder.appendHTML("</td></tr>");
	      builder.appendElementStart("tr", null, null, null);
	      builder.appendCellStart("2", null, null, "top", null, "height:100%;padding:10px;padding-top:0px");
	
	      // created or deleted users show their description, updated ones their changes
	      if (isCreate || isDelete) {
	         // The description panel appears only when the user has a description value; otherwise
	         // the content cell stays empty.
	         if (user.getValue("description") != null) {
	            NotificationRenderer.getInstance().renderPanelStart(Localization.getString("definition.description"), builder);
	               JSRendererFactory.getInstance().render(builder, user.getValue("description"), false, true);
	            NotificationRenderer.getInstance().renderPanelEnd(builder);               
	         }
	
	      } else {
	         // Each diff is converted with transformers for the before and after objects, so
	         // values render as they were on each side. A transformer is null when its side is
	         // absent. A null or empty diff array renders no change panel.
	         IFieldDiff[] diffs = data.getChange().getDiffs();
	         if (diffs != null && diffs.length > 0) {
	            IJSObjectTransformer transformerBefore = data.getBefore() == null ? null : (IJSObjectTransformer)data.getBefore().adapt(IJSObjectTransformer.class);
	            IJSObjectTransformer transformerAfter = data.getAfter() == null ? null : (IJSObjectTransformer)data.getAfter().adapt(IJSObjectTransformer.class);
	            JSFieldDiff[] diffJS = new JSFieldDiff[diffs.length]; 
	            for (int i = 0; i < diffs.length; i++) {
	               diffJS[i] = PObjectDataProvider.transformDiffToJS(diffs[i], transformerBefore, transformerAfter);
	            }
	            NotificationRenderer.getInstance().renderChanges(author, diffJS, builder);
	         }         
	      }            
	
	      builder.appendHTML("</td></tr><tr>");
	      // The footer cell spans two columns, like the content cell above it.
	      builder.appendCellStart("2", null, "top", null, null, null);
	      NotificationRenderer.getInstance().renderFooter(builder);
	      builder.appendHTML("</td></tr></table>");
	      NotificationRenderer.getInstance().renderPageEnd(builder, false);
	      return builder.toString();
	   }

	   /**
	    * The nested braces mirror the HTML nesting of div, table, row and two cells. The first
	    * cell holds a 50×50 avatar, and the second holds a PreviewBox with name, id and e-mail
	    * widgets. Each element opened here is closed here, in reverse order.
	    */
	   private static void renderUserHeader(JSUser user, NotificationHTMLBuilder builder) {
	      builder.appendElementStart("div", null, null, null);
	      {
	         builder.appendTable("0", "0", null, null);
	         {
	            builder.appendElementStart("tr", null, null, null);
	            {
	               builder.appendCellStart(null, null, null, "top", null, null);
	               builder.appendImage(user.getAvatarURL(), null, "width: 50px; height: 50px; margin: 10px;", null);
	               builder.appendElementEnd("td");
	               builder.appendCellStart(null, null, null, "top", null, null);
	               {
	                  PreviewBox box = new PreviewBox();
	                  box.showBackground(false);
	                  box.addWidget(new NotificationRenderer.NotificationHeaderObject(user, "name"));
	                  box.addWidget(new NotificationRenderer.NotificationHeaderObject(user, "id"));
	                  box.addWidget(new NotificationRenderer.NotificationHeaderObject(user, "email"));
	                  box.render(builder);
	                  builder.appendElementEnd("td");
	               }
	            }
	            builder.appendElementEnd("tr");
	         }
	         builder.appendElementEnd("table");
	      }
	      builder.appendElementEnd("div");
	   }


	   private static void renderUserTitle(JSUser user, NotificationHTMLBuilder builder) {
	      // The title links to "#/user?id=" followed by the user id (id u1 gives "#/user?id=u1")
	      // and opens in a new window. The label is shown in 20px bold inside the link.
	      builder.appendHyperlinkStart("#/user?id="+user.getId(), "_blank", null, null);
	      builder.appendElementStart("span", null, "font-size:20px;font-weight:bold", null);
	      builder.appendText(user.getLabel());
	      builder.appendElementEnd("span");
	      builder.appendElementEnd("a");
	   }


}
