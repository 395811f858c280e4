/*
 * Represents one link from a work item to another as a list item: the link role, the target's URI
 * and loaded work item, a suspect flag, an optional fixed revision and the link direction. Role,
 * suspect and revision also keep their original values so that edits can be detected. The class
 * renders the link as inline HTML, as a header title, or as one row of a seven-column table,
 * always through an IHTMLBuilder. External links, whose target lives on another server and may
 * still be loading or have failed, take separate rendering branches throughout. Table output
 * reuses static HTML fragments that are built lazily on first use and shared by every instance.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.portal.shared.DefaultIconProvider;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.Styles;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.LinkedHashMap;
import java.util.List;

public class JSLinkedWorkItem extends JSListItem implements IJSUIValue {
    
    /**
     * PROTO and the KEY_ constants act as lookup keys for localized column labels in
     * prepareHTMLHeader, for example (PROTO, KEY_SUSPECT) for the first column.
     */
    public final static String PROTO = "LinkedWorkItemStruct";
    public final static String KEY_WORK_ITEM = "workItem";
    public final static String KEY_ROLE = "role";
    public final static String KEY_REVISION = "revision";
    public final static String KEY_SUSPECT = "suspect";

    public final static String CURRENT = "current";
    
    /**
     * The old* fields hold the values captured at construction, and isModified compares the
     * current fields against them.
     */
    public JSLinkRoleOpt oldRole;
    public JSLinkRoleOpt role;
    public String workitemURI;
    public JSWorkItem workitem;
    public boolean oldSuspect;
    public boolean suspect;
    public String oldRevision;
    public String revision;
    /**
     * When true, the role is shown through its opposite label or name, because the link is seen
     * from its target's side.
     */
    public boolean backLink;
    public boolean canModifyBackLink; 
    public String enteredWIID;
    /**
     * myClone copies this as a reference, so a clone and its original share the same mirror
     * object.
     */
    public JSLinkedWorkItem mirrorLink;
    public boolean isModuleStructureLink;
    public boolean isDerivedFromLink;
    
    /**
     * Indicates whether the external work item loading is still in progress
     */
    public boolean loadingInProgress = false;
    
    /**
     * This item represents a link to an external work item
     */
    public boolean isExternalLink;
    /**
     * External work item ID
     */
    public String workItemId;
    /**
     * External work item server name, if this is an external link.
     */
    public String serverName;
    /**
     * When non-null, renderIconIdTitleExternal wraps the link in a one-row table and shows this
     * text in red in a cell beside it.
     */
    public String error;
    /**
     * Only takes effect together with a non-null error, and only if a container and a handler are
     * supplied to render the button.
     */
    public boolean showCredentialsButton;
    
    
    public JSLinkedWorkItem() {
        super();
    }

    /**
     * Sets each old* field to the same value as its current counterpart, so a newly built link
     * reports isModified() == false.
     */
    public JSLinkedWorkItem(JSLinkRoleOpt role, String workitemURI, JSWorkItem workitem, boolean suspect, String revision, boolean backLink) {
        super();
        oldRole = role;
        this.role = role;
        this.workitemURI = workitemURI;
        this.workitem = workitem;
        oldSuspect = suspect;
        this.suspect = suspect;
        oldRevision = revision;
        this.revision = revision;
        this.backLink = backLink;
    }

    /**
     * Builds an external link: no loaded work item, not suspect, no revision and forward
     * direction, identified only by URI, ID and server name.
     */
    public JSLinkedWorkItem(JSLinkRoleOpt role, String workitemURI, String wiid, String serverName) {
        this(role, workitemURI, null, false, null, false);
        this.isExternalLink= true;
        this.workItemId = wiid;
        this.serverName = serverName;
    }
    
    /**
     * Equal only if super.equals holds and the role, URI, suspect, revision, direction and entered
     * ID, in both old and current form, all match. The loaded work item, mirrorLink and the
     * external fields are not compared. An argument of another type causes a ClassCastException in
     * the cast, which is caught and gives false.
     */
    public boolean equals(Object other) {
        boolean x = super.equals(other);
        try {
            JSLinkedWorkItem o = (JSLinkedWorkItem) other;
            if (x && JSSharedUtil.areEqual(oldRole, o.oldRole) && JSSharedUtil.areEqual(role, o.role)
                    && JSSharedUtil.areEqual(workitemURI, o.workitemURI)
                    && oldSuspect == o.oldSuspect && suspect == o.suspect
                    && JSSharedUtil.areEqual(oldRevision, o.oldRevision) && JSSharedUtil.areEqual(revision, o.revision)
                    && backLink == o.backLink && JSSharedUtil.areEqual(enteredWIID, o.enteredWIID)) {
                return true;
            }
        } catch (Exception e) {
            // nothing to do
        }
        return false;
    }

    /**
     * Only role, suspect and revision count as edits, so changing workitemURI or the work item
     * itself leaves this false.
     */
    public boolean isModified() {
        return !JSSharedUtil.areEqual(role,oldRole) ||
                    suspect != oldSuspect ||
                    !JSSharedUtil.areEqual(revision,oldRevision);
    }
    
    /**
     * Both roles and the work item are deep-copied through their own myClone, while the remaining
     * fields are copied by value or by reference.
     */
    public JSLinkedWorkItem myClone() {
        JSLinkedWorkItem clone = new JSLinkedWorkItem();
        super.copyValuesTo(clone);
        
        // copy own values
        clone.oldRole = (oldRole != null) ? (JSLinkRoleOpt)oldRole.myClone() : null;
        clone.role = (role != null) ? (JSLinkRoleOpt)role.myClone() : null;
        clone.workitemURI = workitemURI;
        clone.workitem = (workitem != null) ? (JSWorkItem)workitem.myClone() : null;
        clone.oldSuspect = oldSuspect;
        clone.suspect = suspect;
        clone.oldRevision = oldRevision;
        clone.revision = revision;
        clone.backLink = backLink; 
        clone.canModifyBackLink = canModifyBackLink;
        clone.enteredWIID = enteredWIID;
        clone.mirrorLink = mirrorLink;
        clone.isModuleStructureLink = isModuleStructureLink;
        clone.isDerivedFromLink = isDerivedFromLink;
        clone.isExternalLink = isExternalLink;
        clone.error = error;
        clone.loadingInProgress = loadingInProgress;
        clone.serverName = serverName;
        clone.workItemId = workItemId;
        return clone;
    }

    /**
     * The role goes through the shared renderer factory, so a null role yields whatever label that
     * factory returns for null.
     */
    public String toString() {
        return "JSLinkedWorkItem[" + JSRendererFactory.getInstance().getLabel(role) + ", " + suspect + ", "
                + enteredWIID + "]";
    }

    public String getIconUrl() {
        return suspect ? "/cydevia/ria/images/suspect.gif" : null;
    }

    /**
     * Returns the empty string when there is no role, so callers never receive null from this
     * method.
     */
    public String getRoleLabel() {
        if (role != null) {
            return backLink ? role.getOpositeLabel() : role.getLabel();
        }
        return "";
    }

    /**
     * Builds "role : ? target : revision", leaving out any part that is absent. Example: forward
     * role label "L", suspect, revision "42" gives "L : ? " + workitem.getIdAndTitle() + " : 42".
     * External links show the raw URI in place of the ID and title.
     */
    public String getLabel() {
        String label = "";
        if (role != null) {
            if (backLink) {
                label = role.getOpositeLabel() + " : ";
            } else {
                label = role.getLabel() + " : ";
            }
        }
        if (suspect) {
            label += "? ";
        }
        if (isExternalLink) {
            label += workitemURI;
        } else if (workitem != null) {
            label += workitem.getIdAndTitle();
        }
        if (revision != null) {
            label += " : " + revision;
        }
        return label;
    }

    /**
     * Same assembly as getLabel, but a loaded internal item contributes only its ID. With no role,
     * not suspect, item ID "X" and no revision, the result is just "X".
     */
    public String getLabelWithoutTitle() {
        String label = "";
        if (role != null) {
            if (backLink) {
                label = role.getOpositeLabel() + " : ";
            } else {
                label = role.getLabel() + " : ";
            }
        }
        if (suspect) {
            label += "? ";
        }
        if (isExternalLink) {
            label += workitemURI;
        } else if (workitem != null) {
            label += workitem.getId();
        }
        if (revision != null) {
            label += " : " + revision;
        }
        return label;
    }
    
    
    /**
     * External links return their bare ID even when the remote item has loaded. Internal links
     * defer to the work item, and the result is null when nothing is loaded.
     */
    public String getTooltip() {
    	if (isExternalLink) {
    		return this.workItemId;
    	} else if (workitem != null) {
    	    return workitem.getTooltip();
    	} else {
    	    return null;
    	}
    }
    
    /**
     * External links ignore every argument here and go through render(..., 2), which does show the
     * role prefix. For internal links nothing is written until a work item is loaded. Image
     * tooltips appear only when showTooltips is set.
     */
    public void renderWithoutRoleForModule(IHTMLBuilder buffer, boolean linkable, boolean showTooltips,
            String documentPathEntry, boolean isFromDroppedPart, LinkedHashMap<String, String> forwardParams) {
    	if (isExternalLink) {
    		render(buffer, linkable, true, 2);
    	} else {
    	    JSWorkItem wi = workitem;
    	    if (wi == null) {
                return;
            }
            if (suspect) {
                buffer.appendImage("/cydevia/ria/images/suspect.gif", null, "vertical-align:middle", showTooltips?
                		Localization.getString("definition.suspect") : null);
            }

            if (revision != null) {
                buffer.appendImage("/cydevia/ria/images/fixed_revision.gif", null, "vertical-align:middle", showTooltips?
                		Localization.getString("definition.revision")+Localization.getString("definition.colon")+" "+revision : null);
            }
            // Passes whether a revision is fixed, so the work item can render a revision-specific
            // link for the module.
            wi.renderForModule(buffer, documentPathEntry, isFromDroppedPart, revision != null, forwardParams);
            if (revision != null) {
                buffer.appendText(": " + revision);
            }
    	}
    }
    
    /**
     * Output is wrapped in a span. Role tooltips and image tooltips follow showTooltips, and the
     * work item is rendered with mode 0, which goes through the default case of its own render.
     */
    public void render(IHTMLBuilder buffer, boolean linkable, boolean showTooltips) {
    	if (isExternalLink) {
    		// The external path ignores linkable and showTooltips, because renderExternal always
    		// links and always shows tooltips.
    		render(buffer, linkable, true, 2);
    	} else {
            JSWorkItem wi = workitem;
            if (wi == null) {
                return;
            }
            buffer.appendElementStart("span", null, null, null);
            if (role != null) {
                if (backLink) {
                    role.renderOposite(buffer, showTooltips);
                } else {
                    role.render(buffer, false, showTooltips);
                }
                buffer.appendText(": ");
            }
            if (suspect) {
                buffer.appendImage("/cydevia/ria/images/suspect.gif", null, "vertical-align:middle", showTooltips?
                		Localization.getString("definition.suspect") : null);
            }
            if (revision != null) {
                buffer.appendImage("/cydevia/ria/images/fixed_revision.gif", null, "vertical-align:middle", showTooltips?
                		Localization.getString("definition.revision")+Localization.getString("definition.colon")+" "+revision : null);
            }
            wi.render(buffer, linkable, showTooltips, 0);
            if (revision != null) {
                buffer.appendText(": " + revision);
            }
            buffer.appendElementEnd("span");
        }
    }
    
    /**
     * Draws a progress image while the remote item loads. The hyperlink opens in a new window and
     * is italic until the remote item is available.
     */
    public void renderHeaderTitleExternal(IHTMLBuilder buffer, boolean linkable) {
    	
        if (loadingInProgress) {
        	String style = "height:16px;width:16px;vertical-align:middle;border:0px;margin-right:2px;";
			buffer.appendImage("/cydevia/ria/images/progress.gif", null, style, null);
        }
    	
        if (linkable) {
            buffer.appendHyperlinkStart(workitemURI, "_blank", null, workitem == null ? "font-style: italic" : null, null);
        }
        if (workitem == null) {
        	// The default type icon stands in for the item's own icon, but only once loading has
        	// stopped, so the progress image and the placeholder never appear together.
        	if (!loadingInProgress) {
        		buffer.appendImage(DefaultIconProvider.getDefaultIcon("type"), null, "vertical-align:middle;border:0px;margin-right:2px;", null);
        	}
            // The tooltip is the external ID, escaped so that quotes in it cannot end the
            // attribute early.
            String title = "title=\""+ Localization.getString("dialog.addCredentials.externalLink") + Localization.getString("definition.colon") + " " + buffer.escapeForAttribute(this.getTooltip()) + "\"";
            buffer.appendElementStart("span", "", null, title);
            buffer.appendText(this.workItemId);
            buffer.appendElementEnd("span");
        } else {
            String roleName = "";
            if (role != null) {
                roleName = backLink ? role.getOpositeName() : role.getLabel();
            }
            workitem.render(buffer, linkable, Localization.getString("dialog.addCredentials.externalLink") + Localization.getString("definition.colon") + roleName
                    + Localization.getString("definition.colon") + " " + workitem.getTooltip());
        }
        if (linkable) {
            // Closed with raw HTML to match the hyperlink opened above under the same linkable
            // condition.
            buffer.appendHTML("</a>");
        }
    }

    /**
     * Unlike render, the suspect and revision images here always carry tooltips. Nothing is drawn
     * for an internal link whose work item is not loaded.
     */
    public void renderHeaderTitle(IHTMLBuilder buffer, boolean linkable) {
    	
    	if (isExternalLink) {
    		renderHeaderTitleExternal(buffer, linkable);
    		return;
    	}
    	
        JSWorkItem wi = workitem;
        if (wi == null) {
            return;
        }

        if (suspect) {
            buffer.appendImage("/cydevia/ria/images/suspect.gif", null, "vertical-align:middle", Localization.getString("definition.suspect"));
        }

        if (revision != null) {
            buffer.appendImage("/cydevia/ria/images/fixed_revision.gif", null, "vertical-align:middle", 
                    Localization.getString("definition.revision")+" "+revision);
        }

        String roleName = "";
        if (role != null) {
            // Back links use the opposite role's name, while forward links use the role's label.
            roleName = backLink ? role.getOpositeName() : role.getLabel();
        }

        wi.render(buffer, linkable, roleName + ": " + wi.getTooltip());
    }
    
    protected static String headerHTML;
    /**
     * Built once per class and cached. The seven columns must stay in the same order as the cells
     * written by renderTableDataRowShare, which are suspect, role, title, project, revision,
     * status and assignee. With the fixed table layout, the title column at 100% takes whatever
     * width the fixed-pixel columns leave.
     */
    protected static void prepareHTMLHeader(IHTMLBuilder buffer0) {
    	if (headerHTML == null) {
            IHTMLBuilder buffer = buffer0.createNewBuilder();
            buffer.appendHTML("<tr>");
            
            buffer.appendElementStart("th", getDataTableHeaderStyle(), "width:90px;"+Styles.TABLE_HEADER_STYLE, null);
            buffer.appendText(JSSharedUtil.getFieldLabel(PROTO, KEY_SUSPECT));
            buffer.appendHTML("</th>");
            
            buffer.appendElementStart("th", getDataTableHeaderStyle(), "width:130px;"+Styles.TABLE_HEADER_STYLE, null);
            buffer.appendText(JSSharedUtil.getFieldLabel(PROTO, KEY_ROLE));
            buffer.appendHTML("</th>");
            
            buffer.appendElementStart("th", getDataTableHeaderStyle(), "width:100%;"+Styles.TABLE_HEADER_STYLE, null);
            buffer.appendText(JSSharedUtil.getFieldLabel("WorkItem", "title"));
            buffer.appendHTML("</th>");
            
            buffer.appendElementStart("th", getDataTableHeaderStyle(), "width:120px;"+Styles.TABLE_HEADER_STYLE, null);
            buffer.appendText(JSSharedUtil.getFieldLabel("WorkItem", "project"));
            buffer.appendHTML("</th>");
            
            buffer.appendElementStart("th", getDataTableHeaderStyle(), "width:70px;"+Styles.TABLE_HEADER_STYLE, null);
            buffer.appendText(JSSharedUtil.getFieldLabel(PROTO, KEY_REVISION));
            buffer.appendHTML("</th>");
            
            buffer.appendElementStart("th", getDataTableHeaderStyle(), "width:70px;"+Styles.TABLE_HEADER_STYLE, null);
            buffer.appendText(JSSharedUtil.getFieldLabel("WorkItem", "status"));
            buffer.appendHTML("</th>");
            
            buffer.appendElementStart("th", getDataTableHeaderStyle(), "width:130px;"+Styles.TABLE_HEADER_STYLE, null);
            buffer.appendText(JSSharedUtil.getFieldLabel("WorkItem", "assignee"));
            buffer.appendHTML("</th>");
            
            buffer.appendHTML("</tr>");
            headerHTML = buffer.toString();
    	}
	}
    
    protected static String html0;
    protected static String html1;
    /**
     * html0 opens a row and its first cell, and html1 closes a cell and opens the next one. Both
     * are built only when one of them is missing, so the softContent value of the first call
     * decides the cell style for every later row, whatever later calls pass.
     */
    protected static void prepareHTML(IHTMLBuilder buffer0, boolean softContent) {
    	if (html0 == null || html1 == null) {
            IHTMLBuilder buffer = buffer0.createNewBuilder();
            buffer.appendHTML("<tr>");
            buffer.appendElementStart("td", getDataTableRowStyle(), softContent?Styles.TABLE_CELL_WRAP_STYLE:Styles.TABLE_CELL_STYLE, null);
            html0 = buffer.toString();
            // Clears the builder so that html1 does not start with the html0 markup.
            buffer.clear();
            buffer.appendHTML("</td>");
            buffer.appendElementStart("td", getDataTableRowStyle(), softContent?Styles.TABLE_CELL_WRAP_STYLE:Styles.TABLE_CELL_STYLE, null);
            html1 = buffer.toString();
    	}
	}

	/**
	 * Only external rows receive the container and handler that are needed for the credentials
	 * button. Internal rows use useLinks instead.
	 */
	private void renderWorkItemTitleForTableDataRow(IHTMLBuilder buffer, boolean useLinks, HTMLJsContainerWidget container, IJSEventHandler handler, boolean preventWrapping) {
    	if (isExternalLink) {
    		renderWorkItemTitleForTableDataRowExternal(buffer, container, handler, preventWrapping);
    	} else {
    		renderWorkItemTitleForTableDataRowInternal(buffer, useLinks, preventWrapping);
    	}
    }

	private void renderWorkItemTitleForTableDataRowInternal(IHTMLBuilder buffer, boolean useLinks, boolean preventWrapping) {
		if (workitem != null) {
            renderOverflowContainerStart(buffer);
            workitem.idTitleIconRenderer(buffer).withLink(useLinks).noWrap(preventWrapping).render();
            renderOverflowContainerEnd(buffer);
        }
	}
    
	/**
	 * When error is set, the link, the error text and the optional button are laid out as cells of
	 * a one-row table so they sit side by side.
	 */
	public void renderIconIdTitleExternal(IHTMLBuilder buffer, boolean linkable, boolean openLinkInNewWindow, boolean strikeThroughID,
			boolean noWrap, HTMLJsContainerWidget container, IJSEventHandler handler) {
		boolean tableWrapped = error != null;
		if (tableWrapped) {
			buffer.appendTable("0", "2", null, null);
			buffer.appendElementStart("tr", null, null, null);
			buffer.appendElementStart("td", null, null, null);
		}
		
        if (loadingInProgress) {
        	String style = "height:16px;width:16px;vertical-align:middle;border:0px;margin-right:2px;";
			buffer.appendImage("/cydevia/ria/images/progress.gif", null, style, null);
        }
    	
		if (linkable) {
			boolean italic = workitem == null;
			// Wiki output never uses italic, even while the external item is missing.
			if (buffer.isWiki()) {
				italic = false;
			}
			buffer.appendHyperlinkStart(workitemURI, openLinkInNewWindow ? "_blank" : null, null, italic ? "font-style: italic"
					: null, null);
		}
		
		if (workitem == null) {
			String title = "title=\"" + buffer.escapeForAttribute(this.getTooltip()) + "\"";
			buffer.appendElementStart("span", "", null, title);
			buffer.appendText(this.workItemId);
			buffer.appendElementEnd("span");
		} else {
            // Inner links are turned off because the surrounding hyperlink already points at the
            // external URI.
            workitem.idTitleIconRenderer(buffer).withLink(false).openLinkInNewWindow(false)
                .strikeThroughID(strikeThroughID).noWrap(noWrap).render();
		}
		
		if (linkable) {
			buffer.appendHTML("</a>");
		}
		
        if (tableWrapped) {
        	buffer.appendElementEnd("td");
        }

		if (error != null) {
			buffer.appendElementStart("td", null, null, null);
			buffer.appendText(" ");
			buffer.appendElementStart("span", null, "color:red;", null);
			buffer.appendText(error);
			buffer.appendHTML("</span>");
			buffer.appendElementEnd("td");
			if (showCredentialsButton) {
				buffer.appendElementStart("td", null, null, null);
				// Without both a container and a handler the cell is still written but stays
				// empty. The button is registered as the container's child before it renders.
				if (container != null && handler != null) {
					JButton button = new JButton(Localization.getString("dialog.addCredentials.submitLogin.button"), null, null, handler, false, null);
					container.registerChild(button);
					button.render(buffer);
				}
				buffer.appendElementEnd("td");
			}
		}
		
		if (tableWrapped) {
       		buffer.appendElementEnd("tr");
       		buffer.appendElementEnd("table");
        }
	}
    
	/**
	 * Writes nothing when there is no URI. Otherwise the link is always clickable, opens in a new
	 * window and has strike-through of the ID enabled.
	 */
	private void renderWorkItemTitleForTableDataRowExternal(IHTMLBuilder buffer, HTMLJsContainerWidget container, IJSEventHandler handler, boolean noWrap) {
    	if (workitemURI != null) {
    		renderOverflowContainerStart(buffer);
    		renderIconIdTitleExternal(buffer, true, true, true, noWrap, container, handler);
            renderOverflowContainerEnd(buffer);
    	}
	}
    
    private void renderProjectForTableDataRow(IHTMLBuilder buffer) {
    	if (isExternalLink) {
    		renderProjectForTableDataRowExternal(buffer);
    	} else {
    		renderProjectForTableDataRowInternal(buffer, false);
    	}
    }

	/**
	 * inOverflowContainer lets a caller that already opened an overflow div avoid nesting a second
	 * one. Nothing is written unless a work item and its project value are both present.
	 */
	private void renderProjectForTableDataRowInternal(IHTMLBuilder buffer, boolean inOverflowContainer) {
		if (workitem != null) {
            JSProject project = (JSProject) workitem.getValue("project");
            if (project != null) {
                if (!inOverflowContainer) {
                    renderOverflowContainerStart(buffer);
                }
                project.render(buffer, true, true);
                if (!inOverflowContainer) {
                    renderOverflowContainerEnd(buffer);
                }
            }
        }
	}
    
    /**
     * Shows the server logo, with the server name as its tooltip, followed by the project once the
     * remote item has loaded.
     */
    private void renderProjectForTableDataRowExternal(IHTMLBuilder buffer) {
    	renderOverflowContainerStart(buffer);
    	buffer.appendImage("/cydevia/ria/images/logo_small_static2.gif", null, "height:16px;width:16px;padding-right:5px;", serverName);
        renderProjectForTableDataRowInternal(buffer, true);
        renderOverflowContainerEnd(buffer);
     }

    /**
     * Cells are written in header order. Each append method ends with html1, except
     * appendAssignees, whose cell is closed by the final literal. Overriding one of these methods
     * must keep that cell boundary, or the row loses a column.
     */
    protected void renderTableDataRowShare(IHTMLBuilder buffer, boolean useLinks, HTMLJsContainerWidget container, IJSEventHandler handler, boolean softContent) {
    	prepareHTML(buffer, softContent);
    	buffer.appendHTML(html0);
		appendSuspect(buffer);
		appendRole(buffer);
		appendWorkItemTitle(buffer, useLinks, container, handler, softContent);
		appendProject(buffer);
		appendRevision(buffer);
		appendStatus(buffer);
		appendAssignees(buffer);
		buffer.appendHTML("</td></tr>");
    }

	protected void appendAssignees(IHTMLBuilder buffer) {
		if (workitem != null) {
		    renderOverflowContainerStart(buffer);
		    JSRendererFactory.getInstance().render(buffer, workitem.getValue("assignee"), false, true);
		    renderOverflowContainerEnd(buffer);
		}
	}
    
	protected void appendStatus(IHTMLBuilder buffer) {
		if (workitem != null) {
		    renderOverflowContainerStart(buffer);
		    JSRendererFactory.getInstance().render(buffer, workitem.getValue("status"), false, true);
		    renderOverflowContainerEnd(buffer);
		}
		buffer.appendHTML(html1);
	}
    
	protected void appendRevision(IHTMLBuilder buffer) {
		// The revision is written as plain text, and the cell is left without text when no
		// revision is fixed.
		buffer.appendText(revision);
		buffer.appendHTML(html1);
	}
	
	protected void appendProject(IHTMLBuilder buffer) {
		renderProjectForTableDataRow(buffer);
		buffer.appendHTML(html1);
	}
    
	protected void appendWorkItemTitle(IHTMLBuilder buffer, boolean useLinks, HTMLJsContainerWidget container, IJSEventHandler handler, boolean softContent) {
		// Soft content allows wrapping, so the title's no-wrap flag is the inverse of softContent.
		renderWorkItemTitleForTableDataRow(buffer, useLinks, container, handler, !softContent);
		buffer.appendHTML(html1);
	}
    
	protected void appendRole(IHTMLBuilder buffer) {
		if (role != null) {
		    renderOverflowContainerStart(buffer);
		    if (backLink) {
		    	// Role tooltips are always on in table cells.
		    	role.renderOposite(buffer, true);
		    } else {
		    	role.render(buffer, false, true);
		    }
		    renderOverflowContainerEnd(buffer);
		}
		buffer.appendHTML(html1);
	}
    
	protected void appendSuspect(IHTMLBuilder buffer) {
		if (suspect) {
			buffer.appendImage("/cydevia/ria/images/suspect.gif", null, null, 
					Localization.getString("definition.suspect"));
			
		}
		buffer.appendHTML(html1);
	}
    
    /**
     * External rows always use the non-wrapping cell style.
     */
    public void renderTableDataRowExternal(IHTMLBuilder buffer, boolean useLinks, HTMLJsContainerWidget container, IJSEventHandler handler) {
    	renderTableDataRowShare(buffer, useLinks, container, handler, false);
	}
    
    @SuppressWarnings("rawtypes")
	public void renderTableDataRow(IHTMLBuilder buffer, List keys, boolean useLinks, boolean softContent) {
    	renderTableDataRowShare(buffer, useLinks, null, null, softContent);
    }

	/**
	 * Must be called with the same builder as renderOverflowContainerStart. Both check the same
	 * browser flags, so a div is opened and closed only for Firefox or Internet Explorer output.
	 */
	protected void renderOverflowContainerEnd(IHTMLBuilder buffer) {
		if (buffer.isFF() || buffer.isMSIE()) {
		    buffer.appendHTML("</div>");
		}
	}

	/**
	 * The div clips cell content that does not fit in the fixed-width column on these browsers.
	 * Other builders get no wrapper at all.
	 */
	protected void renderOverflowContainerStart(IHTMLBuilder buffer) {
		if (buffer.isFF() || buffer.isMSIE()) {
		    buffer.appendElementStart("div", null, "overflow:hidden;", null);
		}
	}
    
    @SuppressWarnings("rawtypes")
    public void renderTableHeaderRow(IHTMLBuilder buffer, List keys, boolean softContent) {
    	prepareHTMLHeader(buffer);
    	buffer.appendHTML(headerHTML);
    }

    public void renderTableEnd(IHTMLBuilder buffer) {
        buffer.appendElementEnd("table");
    }

    /**
     * Fixed layout at full width makes the browser take column widths from the header cells
     * instead of from row content.
     */
    public void renderTableStart(IHTMLBuilder buffer) {
    	String style = "";
        style = "table-layout:fixed;";
        buffer.appendTable("0",
        		"0",
        		null,
                "border-collapse:collapse;width:100%;" + style);
    }

	/**
	 * Same as the three-argument render with tooltips on.
	 */
	public void renderShort(IHTMLBuilder buffer, boolean linkable) {
	    render(buffer, linkable, true);
	}
    
    /**
     * Writes nothing without a URI. Otherwise it shows the role prefix with tooltips, the server
     * logo and a new-window link with strike-through enabled and wrapping off. With no container
     * or handler, no credentials button can appear.
     */
    private void renderExternal(IHTMLBuilder buffer) {
    
    	if (workitemURI == null) {
    		return;
    	}
    	
    	buffer.appendElementStart("span", null, "", null);
    	
        if (role != null) {
            if (backLink) {
                role.renderOposite(buffer, true);
            } else {
                role.render(buffer, false, true);
            }
            buffer.appendText(": ");
        }
        
        buffer.appendImage("/cydevia/ria/images/logo_small_static2.gif", null, "padding-right:5px;", serverName);
        
        renderIconIdTitleExternal(buffer, true, true, true, true, null, null);
        
        buffer.appendElementEnd("span");
	}
    
    /**
     * External links go to renderExternal, which ignores linkable, showTooltips and
     * withWhatToInclude. The role is always rendered with tooltips, whatever showTooltips says,
     * and the mode is also passed on to the work item's own render.
     */
    public void render(IHTMLBuilder buffer, boolean linkable, boolean showTooltips, int withWhatToInclude) {
    	
    	if (isExternalLink) {
    		renderExternal(buffer);
    		return;
    	}
    	
        JSWorkItem wi = workitem;
        if (wi == null) {
            return;
        }
        buffer.appendElementStart("span", null, "", null);

        if (role != null) {
            if (backLink) {
                role.renderOposite(buffer, true);
            } else {
                role.render(buffer, false, true);
            }
            buffer.appendText(": ");
        }

        switch (withWhatToInclude) {
        // Modes 1 and 4 show suspect and revision as images placed before the item.
        case 1:
        case 4:
            if (suspect) {
                buffer.appendImage("/cydevia/ria/images/suspect.gif", null, "vertical-align:middle",
                		Localization.getString("definition.suspect"));
                
            }
            if (revision != null) {
                buffer.appendImage("/cydevia/ria/images/fixed_revision.gif", null, "vertical-align:middle",
                		Localization.getString("definition.revision")+Localization.getString("definition.colon")+" "+revision);
            }
            wi.render(buffer, linkable, showTooltips, withWhatToInclude);
            break;
        // Modes 2 and 3 use text only: a localized "suspect:" prefix and the revision appended
        // after the item.
        case 2:
        case 3:
            if (suspect) {
                buffer.appendText(Localization.getString("definition.suspect")+
                		Localization.getString("definition.colon")+" ");
            }
            wi.render(buffer, linkable, showTooltips, withWhatToInclude);
            if (revision != null) {
                buffer.appendText(": " + revision);
            }
            break;
        // Every other mode, including 0, mixes the two: a suspect image before the item and the
        // revision as text after it.
        default:
            if (suspect) {
                buffer.appendImage("/cydevia/ria/images/suspect.gif", null, "vertical-align:middle",
                		Localization.getString("definition.suspect"));
            }
            wi.render(buffer, linkable, showTooltips, withWhatToInclude);
            if (revision != null) {
                buffer.appendText(": " + revision);
            }
            break;
        }

        buffer.appendElementEnd("span");
    }

    /**
     * If this back link should not be modifiable by a user
     */
    public boolean isReadonlyBackLink() {
        // True only for a back link that may not be modified, so a forward link never counts as
        // read-only here.
        if (backLink && !canModifyBackLink) {
            return true;
        } else {
            return false;
        }
    }
}
