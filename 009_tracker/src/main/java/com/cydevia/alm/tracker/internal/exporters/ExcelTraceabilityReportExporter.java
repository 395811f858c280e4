/*
 * Builds a two-column Excel XML traceability sheet for a matrix export and writes it to the given
 * stream. The export first checks the tracker policy and requires an IMatrixExportConfiguration,
 * so setTrackerService must have been called before export. It writes header rows with the export
 * time, the queries, the link role and the link direction, then one block per row object. Each
 * block lists the linked column objects that fall inside the column set, and the row object's cell
 * is merged down across the block. Rows and columns may each be work items or revisions, but not
 * both revisions.
 */
package com.cydevia.alm.tracker.internal.exporters;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.IExportConfiguration;
import com.cydevia.alm.tracker.exporter.IExportHelper;
import com.cydevia.alm.tracker.exporter.IExporter;
import com.cydevia.alm.tracker.exporter.IMatrixExportConfiguration;
import com.cydevia.alm.tracker.internal.workreport.excel.ExcelHelper;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.ITrackerRevision;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.usdp.persistence.document.impl.DOMNodeDelegate;
import com.cydevia.usdp.persistence.document.impl.excel.ExcelUtilities;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExcelTraceabilityReportExporter implements IExporter {

	/**
	 * Parameter names read through exportHelper.getBooleanParam; each flag defaults to true when
	 * the configuration does not set it.
	 */
	private static final String PARAM_EXPORT_LINK_ROLES = "export_link_roles"; //$NON-NLS-1$
	private static final String PARAM_EXPORT_WORK_ITEM_TITLES = "export_work_item_titles"; //$NON-NLS-1$
	private static final String PARAM_EXPORT_REVISION_MESSAGES = "export_revision_messages"; //$NON-NLS-1$
	private static final String PARAM_INCLUDE_DIRECT_LINKS = "include_direct_links"; //$NON-NLS-1$
	private static final String PARAM_INCLUDE_BACKLINKS = "include_backlinks"; //$NON-NLS-1$

	private static final String WORKSHEET_NAME = Localization.getString("dialog.exportWI.label.workItems"); //$NON-NLS-1$

	/**
	 * Style ids registered on the document at the start of export and referenced by cells; the
	 * TopWrap variant also sets the wrap flag so multi-line revision messages fit.
	 */
	private static final String HYPERLINK_TOP_WRAP_STYLE = "sCydeviaTopWrap"; //$NON-NLS-1$
	private static final String HYPERLINK_TOP_STYLE = "sCydeviaHyperlinkTop"; //$NON-NLS-1$
	private static final String DATE_TIME_LEFT_STYLE = "sCydeviaDateTimeLeft"; //$NON-NLS-1$

	private static final String EXPORTED_ON = Localization.getString("dialog.exportWI.label.exportedOn"); //$NON-NLS-1$
	private static final String ROW_QUERY_WORK_ITEMS = Localization.getString("dialog.exportWI.label.rowWorkItemsQuery"); //$NON-NLS-1$
	private static final String ROW_QUERY_REVISIONS = Localization.getString("dialog.exportWI.label.rowRevisionsQuery"); //$NON-NLS-1$
	private static final String COLUMN_QUERY_WORK_ITEMS = Localization.getString("dialog.exportWI.label.linkedWorkItemsQuery"); //$NON-NLS-1$
	private static final String COLUMN_QUERY_REVISIONS = Localization.getString("dialog.exportWI.label.linkedRevisionsQuery"); //$NON-NLS-1$
	private static final String LINK_ROLE = Localization.getString("dialog.exportWI.label.linkRole"); //$NON-NLS-1$
	private static final String LINK_DIRECTION = Localization.getString("dialog.exportWI.label.linkDirection"); //$NON-NLS-1$
	private static final String LINK_DIRECTION_IMPACT = Localization.getString("dialog.exportWI.label.impact"); //$NON-NLS-1$
	private static final String LINK_DIRECTION_TRACEABILITY = Localization.getString("dialog.exportWI.label.traceability"); //$NON-NLS-1$
	/**
	 * Prepended to a linked item's label when the link is suspect, before any role name.
	 */
	private static final String LINK_SUSPECT = "?"; //$NON-NLS-1$
	private static final String WORKITEM_DELIM = ": "; //$NON-NLS-1$

	/**
	 * Set once in the constructor and used for boolean parameters and preview links.
	 */
	private IExportHelper exportHelper;
	/**
	 * Must be set before export, which reads the tracker policy from it first and also uses it to
	 * resolve revisions.
	 */
	private ITrackerService trackerService;

	/**
	 * Creates the exporter.
	 */
	public ExcelTraceabilityReportExporter(IExportHelper pExportHelper) {
		this.exportHelper = pExportHelper;
	}

	public void setTrackerService(ITrackerService trackerService) {
		this.trackerService = trackerService;
	}

	public void export(IExportConfiguration config, OutputStream out) throws Exception {
		// The policy check runs before the configuration is validated, so an unlicensed call fails
		// even when the configuration is invalid.
		if (!this.trackerService.getTrackerPolicy().canUseExcelTraceabilityReportExport()) {
			throw new RuntimeException("You need Enterpise License to use this feature."); //$NON-NLS-1$
		}
		if(!(config instanceof IMatrixExportConfiguration)) {
			throw new IllegalArgumentException("Unsupported export configuration: " + config.getClass().getName()); //$NON-NLS-1$
		}
		
		IMatrixExportConfiguration matrixConfig = (IMatrixExportConfiguration)config;
				
		boolean exportLinkRoles = exportHelper.getBooleanParam(config, PARAM_EXPORT_LINK_ROLES, true);
		boolean exportWorkItemTitles = exportHelper.getBooleanParam(config, PARAM_EXPORT_WORK_ITEM_TITLES, true);
		boolean exportRevisionMessages = exportHelper.getBooleanParam(config, PARAM_EXPORT_REVISION_MESSAGES, true);
		boolean includeDirectLinks = exportHelper.getBooleanParam(config, PARAM_INCLUDE_DIRECT_LINKS, true);
		boolean includeBacklinks = exportHelper.getBooleanParam(config, PARAM_INCLUDE_BACKLINKS, true);
		
		IPObjectList rowObjects = matrixConfig.getRowObjects();
		boolean rowRevisions = matrixConfig.hasRevisionRows();
		IPObjectList colObjects = matrixConfig.getColumnObjects();
		boolean colRevisions = matrixConfig.hasRevisionColumns();
		
		// Only three layouts are handled below: revision columns, revision rows, or work items on
		// both axes.
		if(rowRevisions && colRevisions) {
			throw new IllegalArgumentException("Rows and columns cannot both be Revisions"); //$NON-NLS-1$
		}
		
		Element table = ExcelHelper.createDocument(WORKSHEET_NAME);
		
		// Column 1 holds the row object and column 2 holds its linked objects.
		ExcelHelper.addColumn(table, new ExcelHelper.Column("1").setWidth("300")); //$NON-NLS-1$ //$NON-NLS-2$
		ExcelHelper.addColumn(table, new ExcelHelper.Column("2").setWidth("800")); //$NON-NLS-1$ //$NON-NLS-2$
		
		ExcelHelper.addStyle(table.getOwnerDocument(), new ExcelHelper.Style(HYPERLINK_TOP_WRAP_STYLE)
				.setFont("#0000FF", "Single") //$NON-NLS-1$ //$NON-NLS-2$
				.setAlignment(null, "Top", null, "1")); //$NON-NLS-1$ //$NON-NLS-2$
		ExcelHelper.addStyle(table.getOwnerDocument(), new ExcelHelper.Style(HYPERLINK_TOP_STYLE)
				.setFont("#0000FF", "Single") //$NON-NLS-1$ //$NON-NLS-2$
				.setAlignment(null, "Top", null, null)); //$NON-NLS-1$
		ExcelHelper
				.addStyle(table.getOwnerDocument(), new ExcelHelper.Style(DATE_TIME_LEFT_STYLE)
						.setNumberFormat("General Date").setAlignment("Left", null, null, null)); //$NON-NLS-1$ //$NON-NLS-2$

		// The first row is always the export timestamp, formatted with ExcelHelper.DATE_FORMAT and
		// typed as DateTime.
		Element row = DOMHelper.createChildElement(table, "Row"); //$NON-NLS-1$
		ExcelHelper.appendCell(row, null, "String", EXPORTED_ON, null, 0); //$NON-NLS-1$
		Date date = new Date();
		ExcelHelper.appendCell(row, DATE_TIME_LEFT_STYLE, "DateTime", ExcelHelper.DATE_FORMAT.format(date), null, 0); //$NON-NLS-1$

		// Query rows are written only when a query string is present; the label depends on whether
		// that axis holds revisions.
		if (matrixConfig.getRowQuery() != null) {
			row = DOMHelper.createChildElement(table, "Row"); //$NON-NLS-1$
			String query = rowRevisions ? ROW_QUERY_REVISIONS : ROW_QUERY_WORK_ITEMS; 
			ExcelHelper.appendCell(row, null, "String", query, null, 0); //$NON-NLS-1$
			ExcelHelper.appendCell(row, null, "String", matrixConfig.getRowQuery(), null, 0); //$NON-NLS-1$
		}
		
		if (matrixConfig.getColumnQuery() != null) {
			row = DOMHelper.createChildElement(table, "Row"); //$NON-NLS-1$
			String query = colRevisions ? COLUMN_QUERY_REVISIONS : COLUMN_QUERY_WORK_ITEMS; 
			ExcelHelper.appendCell(row, null, "String", query, null, 0); //$NON-NLS-1$
			ExcelHelper.appendCell(row, null, "String", matrixConfig.getColumnQuery(), null, 0); //$NON-NLS-1$
		}
		
		ILinkRoleOpt linkRole = matrixConfig.getLinkRole();
		if (linkRole != null) {
			row = DOMHelper.createChildElement(table, "Row"); //$NON-NLS-1$
			ExcelHelper.appendCell(row, null, "String", LINK_ROLE, null, 0); //$NON-NLS-1$
			ExcelHelper.appendCell(row, null, "String", linkRole.getName(), null, 0); //$NON-NLS-1$
		}
		
		// XOR: the direction row appears only when exactly one link kind is included, e.g. direct
		// only gives traceability, backlinks only gives impact, and both or neither write no row.
		if(includeBacklinks ^ includeDirectLinks) {
			row = DOMHelper.createChildElement(table, "Row"); //$NON-NLS-1$
			ExcelHelper.appendCell(row, null, "String", LINK_DIRECTION, null, 0); //$NON-NLS-1$
			String direction = includeDirectLinks ? LINK_DIRECTION_TRACEABILITY : LINK_DIRECTION_IMPACT;
			ExcelHelper.appendCell(row, null, "String", direction, null, 0); //$NON-NLS-1$
		}
		
		// An empty row separating the header block from the data rows; each row object below
		// starts its own new row.
		row = DOMHelper.createChildElement(table, "Row"); //$NON-NLS-1$
		if(colRevisions) { // rows are work items here
			// Column URIs are used to keep only those linked revisions that belong to the column
			// set.
			List colUris = colObjects.getUrisList();
			for(Iterator iterator = rowObjects.iterator(); iterator.hasNext();) {
				IWorkItem workItem = (IWorkItem)iterator.next();
				row = DOMHelper.createChildElement(table, "Row"); //$NON-NLS-1$
				Hyperlink hyperlink = createHyperlink(workItem, null, exportWorkItemTitles);
				Element firstColumnCell = ExcelHelper.appendCell(row, 
						HYPERLINK_TOP_STYLE, "String", hyperlink.label, hyperlink.url, 0); //$NON-NLS-1$
				// Filtered in the order returned by getLinkedRevisions, which fixes the order of
				// the block's rows.
				List<IRevision> linkedRevisions = new ArrayList();
				for(Iterator iter = workItem.getLinkedRevisions().iterator(); iter.hasNext(); ) {
					IRevision linkedRevision = (IRevision)iter.next();
					if(colUris.contains(linkedRevision.getUri())) {
						linkedRevisions.add(linkedRevision);
					}
				}
				// With n linked revisions the work item cell spans n rows, e.g. 3 revisions give
				// MergeDown 2; with 0 or 1 no merge is set.
				if(linkedRevisions.size() > 1) {
					firstColumnCell.setAttribute("ss:MergeDown", String.valueOf(linkedRevisions.size() - 1)); //$NON-NLS-1$
				}
				boolean first = true;
				for(Iterator iter = linkedRevisions.iterator(); iter.hasNext(); ) {
					IRevision revision = (IRevision)iter.next();
					hyperlink = createHyperlink(revision, null, exportRevisionMessages);
					// The first linked object shares the row object's row; each further one starts
					// a new row.
					if(!first) {
						row = DOMHelper.createChildElement(table, "Row"); //$NON-NLS-1$
					}
					// Revision cells use formatted content and the wrapping style, unlike the
					// plain work item cells.
					Element cell = appendFormattedCell(row, 
						HYPERLINK_TOP_WRAP_STYLE, "String", hyperlink.label, hyperlink.url); //$NON-NLS-1$
					// Index 2 places the cell in the second column, because the first column of
					// these rows is covered by the merged cell above.
					if(!first) {
						cell.setAttribute("ss:Index", "2"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					first = false;
				}
				workItem.forget();
			}				
		} else if(rowRevisions) { // columns are work items here
			List colUris = colObjects.getUrisList();
			// Maps each column work item by URI so the filtered URIs below can be turned back into
			// objects.
			Map colObjectsMap = toMap(colObjects);
			for(Iterator iterator = rowObjects.iterator(); iterator.hasNext();) {
				IRevision revision = (IRevision)iterator.next();
				row = DOMHelper.createChildElement(table, "Row"); //$NON-NLS-1$
				Hyperlink hyperlink = createHyperlink(revision, null, exportRevisionMessages);
				Element firstColumnCell = ExcelHelper.appendCell(row, 
						HYPERLINK_TOP_WRAP_STYLE, "String", hyperlink.label, hyperlink.url, 0); //$NON-NLS-1$
				ITrackerRevision trackerRevision = trackerService.getTrackerRevision(revision);
				IPObjectList<IWorkItem> linkedWorkItems = trackerRevision.getLinkedWIs();
				List uris = linkedWorkItems.getUrisList();
				// retainAll keeps only linked work items that are also columns, in the order of
				// the revision's linked list.
				uris.retainAll(colUris);
				if(uris.size() > 1) {
					firstColumnCell.setAttribute("ss:MergeDown", String.valueOf(uris.size() - 1)); //$NON-NLS-1$
				}
				boolean first = true;
				for(Iterator iter = uris.iterator(); iter.hasNext(); ) {
					SubterraURI uri = (SubterraURI)iter.next();
					IWorkItem workItem = (IWorkItem)colObjectsMap.get(uri);
					hyperlink = createHyperlink(workItem, null, exportWorkItemTitles);					
					if(!first) {
						row = DOMHelper.createChildElement(table, "Row"); //$NON-NLS-1$
					}
					Element cell = ExcelHelper.appendCell(row, 
						"sCydeviaHyperlink", "String", hyperlink.label, hyperlink.url, 0); //$NON-NLS-1$ //$NON-NLS-2$
					if(!first) {
						cell.setAttribute("ss:Index", "2"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					first = false;
				}
				revision.forget();
			}				
		} else { // both rows and columns are work items
			// Work items on both axes: direct links and backlinks are collected into one list of
			// hyperlinks per row item.
			List colUris = colObjects.getUrisList();
			for(Iterator iterator = rowObjects.iterator(); iterator.hasNext();) {
				IWorkItem workItem = (IWorkItem)iterator.next();
				row = DOMHelper.createChildElement(table, "Row"); //$NON-NLS-1$
				Hyperlink hyperlink = createHyperlink(workItem, null, exportWorkItemTitles);
				Element firstColumnCell = ExcelHelper.appendCell(row, HYPERLINK_TOP_STYLE, "String", hyperlink.label,
						hyperlink.url, 0);
				List<Hyperlink> hyperlinks = new ArrayList();
				if(includeDirectLinks) {
					ExcelMatrixExporter.WorkItemLinks workItemLinks = ExcelMatrixExporter.getWorkItemLinks(workItem, linkRole, true);
					// Narrows the links map to keys that are column URIs, so only links to work
					// items in the column set remain.
					workItemLinks.links.keySet().retainAll(colUris);
					for(List<ILinkedWorkItemStruct> links : workItemLinks.links.values()) {
						// Each map value is the group of links to one linked item; addLinks turns
						// it into one or more hyperlinks.
						addLinks(hyperlinks, links, exportWorkItemTitles, exportLinkRoles, true);					
					}
				}
				if(includeBacklinks) {
					ExcelMatrixExporter.WorkItemLinks workItemBacklinks = ExcelMatrixExporter.getWorkItemLinks(workItem, linkRole, false);
					workItemBacklinks.links.keySet().retainAll(colUris);
					for(List<ILinkedWorkItemStruct> links : workItemBacklinks.links.values()) {
						addLinks(hyperlinks, links, exportWorkItemTitles, exportLinkRoles, false);					
					}					
				}
				// Same merge rule as above: n hyperlinks make the row item's cell span n rows.
				if(hyperlinks.size() > 1) {
					firstColumnCell.setAttribute("ss:MergeDown", String.valueOf(hyperlinks.size() - 1)); //$NON-NLS-1$
				}
				boolean first = true;		
				for(Object element : hyperlinks) {
					hyperlink = (Hyperlink)element;
					if(!first) {
						row = DOMHelper.createChildElement(table, "Row"); //$NON-NLS-1$
					}
					Element cell = ExcelHelper.appendCell(row, 
						"sCydeviaHyperlink", "String", hyperlink.label, hyperlink.url, 0); //$NON-NLS-1$ //$NON-NLS-2$
					if(!first) {
						cell.setAttribute("ss:Index", "2"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					first = false;
				}
				workItem.forget();
			}
		}

		// Serializes the whole document with the configured charset, reads the result fully into
		// memory and writes it to out; out is not closed here.
		InputStream docStream = ExcelUtilities.writeDocument(table.getOwnerDocument(), config.getCharset(),
				DOMNodeDelegate.INSTANCE);
		byte[] data = StreamUtils.suckStreamThenClose(docStream);
		out.write(data);
	}
	
	/**
	 * Turns one group of links into hyperlinks. Without link roles the group yields a single
	 * hyperlink, prefixed with "?" if any link is suspect; with roles it yields one hyperlink per
	 * link. For example, a suspect direct link with role name "parent" gets the prefix "?parent:
	 * ". Backlinks use the role's oppositeName property instead of its name.
	 */
	public void addLinks(List hyperlinks, List<ILinkedWorkItemStruct> links, boolean exportWorkItemTitles, boolean exportLinkRoles, boolean direct) {
		// Null or empty groups add nothing.
		if (links == null || links.isEmpty())
			return;
		// Every link in the group is taken to point to the same item, so the first link's item
		// supplies the label for all of them.
		IWorkItem workItem = links.get(0).getLinkedItem();
		if (!exportLinkRoles) {
			boolean suspect = false;
			for(ILinkedWorkItemStruct link : links) {
				if(link.isSuspect()) {
					suspect = true;
					break;
				}
			}
			hyperlinks.add(createHyperlink(workItem, suspect ? LINK_SUSPECT : null, exportWorkItemTitles));
		} else {
			for (ILinkedWorkItemStruct link : links) {
				ILinkRoleOpt role = link.getLinkRole();
				StringBuffer prefix = new StringBuffer();
				if (link.isSuspect()) {
					prefix.append(LINK_SUSPECT);
				}
				if (role != null) {
					String name = direct ? role.getName() : role.getProperty("oppositeName"); //$NON-NLS-1$
					// An empty role name adds neither name nor delimiter, so the prefix may be ""
					// or just "?".
					if (!ObjectUtils.emptyString(name)) {
						prefix.append(name.trim());
						prefix.append(WORKITEM_DELIM);
					}
				}
				hyperlinks.add(createHyperlink(workItem, prefix.toString(), exportWorkItemTitles));
			} 
		}
	}
	
	
	/**
	 * Builds a Cell with optional style, hyperlink and MergeAcross, which is set only when merge
	 * is above 0. Newlines in value become entity reference 10 between text nodes, e.g. "a\nb"
	 * gives text a, &10;, text b.
	 */
	public static void appendCell(Element row, String cellStyleId, String dataType, String value, String hyperlink,
			int merge) {
		Document doc = row.getOwnerDocument();
		Element cell = doc.createElement("Cell"); //$NON-NLS-1$
		if (cellStyleId != null) {
			cell.setAttribute("ss:StyleID", cellStyleId); //$NON-NLS-1$
		}
		if (hyperlink != null) {
			cell.setAttribute("ss:HRef", hyperlink); //$NON-NLS-1$
		}
		if(merge > 0) {
			cell.setAttribute("ss:MergeAcross", String.valueOf(merge)); //$NON-NLS-1$
		}
		row.appendChild(cell);
		if (value != null) {
			Element data = doc.createElement("Data"); //$NON-NLS-1$
			cell.appendChild(data);
			data.setAttribute("ss:Type", dataType); //$NON-NLS-1$
			// String.split drops trailing empty parts, so a trailing newline in value produces no
			// entity reference.
			String[] parts = value.split("\n"); //$NON-NLS-1$
			for (int i = 0; i < parts.length; ++i) {
				if (i > 0) {
					data.appendChild(doc.createEntityReference("10")); //$NON-NLS-1$
				}
				data.appendChild(doc.createTextNode(parts[i]));
			}
		}
	}

	/**
	 * Like appendCell but without merging; content goes through ExcelUtilities.setFormatedContent,
	 * and the cell is returned so callers can set ss:Index.
	 */
	private Element appendFormattedCell(Element row, String cellStyleId, String dataType, String value,
			String hyperlink) {
		Document doc = row.getOwnerDocument();
		Element cell = doc.createElement("Cell"); //$NON-NLS-1$
		if (cellStyleId != null) {
			cell.setAttribute("ss:StyleID", cellStyleId); //$NON-NLS-1$
		}
		if (hyperlink != null) {
			cell.setAttribute("ss:HRef", hyperlink); //$NON-NLS-1$
		}
		row.appendChild(cell);
		if (value != null) {
			ExcelUtilities.setFormatedContent(cell, value, DOMNodeDelegate.INSTANCE);
		}
		return cell;
	}

	/**
	 * Keyed by URI; if two objects share a URI, the later one replaces the earlier.
	 */
	private Map<SubterraURI, IPObject> toMap(IPObjectList objectList) {
		Map map = new HashMap();
		for(Iterator iterator = objectList.iterator(); iterator.hasNext();) {
			IPObject object = (IPObject)iterator.next();
			map.put(object.getUri(), object);
		}
		return map;
	}
	
	/**
	 * The label comes from ExcelMatrixExporter.getLabel with the title flag passed for both of its
	 * flags, then the prefix is prepended; the URL is the helper's preview link for the object.
	 */
	private Hyperlink createHyperlink(IPObject object, String prefix, boolean title) {
		String label = ExcelMatrixExporter.getLabel(object, title, title);
		if (prefix != null) {
			label = prefix + label;
		}
		String url = exportHelper.getPreviewLink(object);
		return new Hyperlink(label, url);
	}
	
	/**
	 * Label and URL pair for one cell; equality and hash use both fields and allow nulls.
	 */
	public static class Hyperlink {
		public String label;
		public String url;

		public Hyperlink(String label, String url) {
			this.label = label;
			this.url = url;
		}
		
		@Override
		public boolean equals(Object obj) {
			if(!(obj instanceof Hyperlink)) {
				return false;
			}
			Hyperlink other = (Hyperlink)obj;
			if(ObjectUtils.equalsWithNull(label, other.label) && ObjectUtils.equalsWithNull(url, other.url)) {
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return ObjectUtils.hashCodeWithNull(label) + 7*ObjectUtils.hashCodeWithNull(url);
		}
		
		@Override
		public String toString() {
			// Renders as label<url>, e.g. "WI-1<http…>".
			return label + "<" + url + ">";
		}
	}	

}
