/*
 * Shared export helpers: reversing link roles so links can be shown from the other side, building
 * comment titles, and producing comment filters.
 */
package com.cydevia.alm.tracker.internal.exporters;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.internal.model.LinkRoleOpt;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.spi.EnumOption;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class ExportUtils {

	private static ExportUtils exportUtils;

	/**
	 * Created on the first call and reused after that.
	 */
	public static ExportUtils getInstance() {
		if (exportUtils == null) {
			exportUtils = new ExportUtils();
		}
		return exportUtils;
	}

	/**
	 * Replaces each link's role with a copy that swaps its name and oppositeName property, e.g.
	 * name "parent" with oppositeName "child" becomes name "child" with oppositeName "parent".
	 * Links are changed in place and also returned in a new list; a null input gives an empty
	 * list.
	 */
	public Collection turnWorkItemLinks(Collection links) {
		if (links == null) {
			return Collections.EMPTY_LIST;
		}
		Collection result = new ArrayList(links.size());
		for (Iterator iter = links.iterator(); iter.hasNext();) {
			ILinkedWorkItemStruct link = (ILinkedWorkItemStruct) iter.next();
			ILinkRoleOpt roleOld = link.getLinkRole();
			if (roleOld != null) {
				Properties propsOld = roleOld.getProperties();
				Properties propsNew = new Properties();
				// create new role with swapped names
				String nameNew = null;
				// Without properties the new name stays null.
				if (propsOld != null) {
					propsNew.putAll(propsOld);
					nameNew = propsOld.getProperty("oppositeName");
				}
				if (roleOld.getName() != null) {
					propsNew.setProperty("oppositeName", roleOld.getName());
				}
				IEnumOption optionNew = new EnumOption(roleOld.getEnumId(), roleOld.getId(), nameNew,
						roleOld.getSequenceNumber(), roleOld.isDefault(), propsNew);
				ILinkRoleOpt roleNew = new LinkRoleOpt(optionNew);
				link.setValue("role", roleNew);
			}
			result.add(link);
		}
		return result;
	}

	/**
	 * Gives "#id title", e.g. "#5 Fix", or "#5" when the title is empty; replies instead get "#id
	 * " plus the localized reply text built from the parent id and the root comment's title.
	 */
	public String getExtendedTitle(IComment comment, boolean includeParent) {
		String title = "";
		if (!ObjectUtils.emptyString(comment.getTitle())) {
			title = " " + comment.getTitle();
		}
		IComment parent = comment.getParentComment();
		if (includeParent && parent != null) {
			IComment root = getRootComment(comment);
			String rootTitle = "";
			if (!ObjectUtils.emptyString(root.getTitle())) {
				rootTitle = " " + root.getTitle();
			}
			return "#" + comment.getId() + " " + Localization.getString("dialog.exportWI.label.replyTo",
					new String[] { parent.getId(), rootTitle });
		} else {
			return "#" + comment.getId() + title;
		}
	}


	/**
	 * Walks up the parent chain; visited URIs detect a cycle, which is logged and returns null.
	 */
	private IComment getRootComment(IComment comment) {
		Set uris = new HashSet();
		do {
			if (comment.getParentComment() == null) {
				return comment;
			}
			comment = comment.getParentComment();
		} while (uris.add(comment.getUri()));
		Logger.getLogger(this).error("Comments cycle detected in Work Item " + comment.getWorkItem());
		return null;
	}
	
	/**
	 * Matches comments whose author id equals author; imported module comments compare the
	 * imported author string, and missing or unresolvable users never match.
	 */
	public IFilter<ICommentBase> getCommentFilterByAuthor(final String author) {
		return new IFilter<ICommentBase>() {
			public boolean doFilter(ICommentBase comment) {
				IUser pUser;
				String user = null;
				IModuleComment.IImportedCommentStruct importedComment = null;
				if(comment instanceof IModuleComment) {
					importedComment = ((IModuleComment)comment).getImportedComment();
				}
				if (importedComment != null) {
					user = importedComment.getAuthor();
				} else {
					pUser = comment.getAuthor();
					user = (pUser == null || pUser.isUnresolvable()) ? null : pUser.getId();
				}
				if (user != null && user.equals(author)) {
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * noComments rejects every comment; otherwise excludeResolved rejects resolved comments only.
	 */
	public IFilter<ICommentBase> getCommentFilter(final boolean noComments, final boolean excludeResolved) {
		return new IFilter<ICommentBase>() {
			public boolean doFilter(ICommentBase comment) {
				if(noComments) {
					return false;
				}
				if (excludeResolved) {
					if (comment.isResolvedComment()) {
						return false;
					}
				}
				return true;
			}
		};
	}

	public interface IFilter<T> {
		public boolean doFilter(T obj);
	}

}
