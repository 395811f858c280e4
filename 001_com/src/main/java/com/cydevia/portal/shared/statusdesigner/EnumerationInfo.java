/*
 * Holds one enumeration option, mostly as strings. It can write the option as an "option" XML
 * element, compare and copy it, and render it as a four-column HTML table row. Flag-like values
 * (default, hidden, terminal, parent) stay as strings and are read through the is-methods.
 * buildXML writes nothing for an option that is removed or lacks an id or label. Subclasses add
 * child elements through buildChildXML, which runs while the option element is still open.
 */
package com.cydevia.portal.shared.statusdesigner;

import com.cydevia.portal.shared.JSUIListObject;
import com.cydevia.portal.shared.Styles;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.io.Serializable;
import java.util.List;

/**
 * Datastructure that holds information about an enumeration option
 * 
 */
public class EnumerationInfo extends JSUIListObject implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * These string values are written to XML only when non-empty; the flag strings count as set
	 * only when they equal "true" after lowercasing.
	 */
	public String id;
	public String label;
	public String description;
	public String iconURL;
	public String sortOrder;
	public String color;
    /**
     * columnWidth, template, createDefect and requiresSignature are not constructor parameters;
     * callers set them directly, and myClone copies them after construction.
     */
    public String columnWidth;
    public String defaultOption;
    public String hidden;
    public String terminal;
    public String minValue;
    public String oppositeName;
    public String parentOption;
    public String template;
	public boolean createDefect;
	/**
	 * modified is changed only through setModified and is not part of equals.
	 */
	private boolean modified;
	private boolean requiresSignature;


    /**
	 * Constructor
	 * 
	 */
	public EnumerationInfo() {
	}
	
	/**
	 * Extended constructor
	 * 
	 * @param id
	 * @param label
	 * @param description
	 * @param iconURL
	 * @param sortOrder
	 */
	public EnumerationInfo(
			String id, 
			String label, 
			String description, 
			String iconURL, 
			String sortOrder,
			String color,
			String defaultOption,
			String hidden,
			String terminal,
			String minValue,
			String oppositeName,
			String parent) {
		
		// The parameter named parent is stored in parentOption.
		this.id = id;
		this.label = label;
		this.description = description;
		this.iconURL = iconURL;
		this.sortOrder = sortOrder;
		this.color = color;
        this.defaultOption = defaultOption;
        this.hidden = hidden;
        this.terminal = terminal;
        this.minValue = minValue;
        this.oppositeName = oppositeName;
        this.parentOption = parent;
    }
	
    @Override
	public boolean equals(Object objectToCompare) {
		// The result starts from the JSUIListObject comparison, so both that comparison and every
		// field listed below must agree. requiresSignature and modified are not compared.
		boolean areEqual = super.equals(objectToCompare);

		// Any exception in the cast or in the field reads, such as a ClassCastException for an
		// object of another class, makes the result false.
		try {
			EnumerationInfo ec = (EnumerationInfo) objectToCompare;
			areEqual = areEqual && JSSharedUtil.areEqual(this.id, ec.id)
					&& JSSharedUtil.areEqual(this.label, ec.label)
					&& JSSharedUtil.areEqual(this.description, ec.description)
					&& JSSharedUtil.areEqual(this.iconURL, ec.iconURL)
					&& JSSharedUtil.areEqual(this.sortOrder, ec.sortOrder)
					&& JSSharedUtil.areEqual(this.color, ec.color)
					&& JSSharedUtil.areEqual(this.defaultOption, ec.defaultOption)
					&& JSSharedUtil.areEqual(this.hidden, ec.hidden)
					&& JSSharedUtil.areEqual(this.terminal, ec.terminal) 
					&& JSSharedUtil.areEqual(this.minValue, ec.minValue) 
					&& JSSharedUtil.areEqual(this.oppositeName, ec.oppositeName) 
					&& JSSharedUtil.areEqual(this.parentOption, ec.parentOption) 
					&& JSSharedUtil.areEqual(this.template, ec.template)
					&& this.createDefect == ec.createDefect
                    && JSSharedUtil.areEqual(this.columnWidth, ec.columnWidth);
		} catch (Exception ignored) {
			areEqual = false;
		}

		return areEqual;
	}

	
	
	public void buildXML(XMLBuilder builder) {
		// The same id and label guard is used in renderTableDataRow. A removed option produces no
		// element, and then buildChildXML never runs for it either.
		if (!isRemoved() && id != null && label != null) {
			// Attributes added after addBelow, and anything buildChildXML adds, belong to this new
			// option element until upOneLevel at the end steps back out.
			builder.addBelow("option");
	
			builder.addAttribute("id", id);
			builder.addAttribute("name", label);
			// Optional attributes are emitted only when JSSharedUtil.isEmptyString rejects the
			// value, so absent values leave no attribute at all.
			if (!JSSharedUtil.isEmptyString(this.oppositeName)) {
				builder.addAttribute("oppositeName", this.oppositeName);
			}
			if (!JSSharedUtil.isEmptyString(this.description)) {
				builder.addAttribute("description", this.description);
			}
			if (!JSSharedUtil.isEmptyString(this.iconURL)) {
				builder.addAttribute("iconURL", this.iconURL);
			}
			if (!JSSharedUtil.isEmptyString(this.sortOrder)) {
				builder.addAttribute("sortOrder", this.sortOrder);
			}
			if (!JSSharedUtil.isEmptyString(this.color)) {
				builder.addAttribute("color", this.color);
			}
            if (!JSSharedUtil.isEmptyString(this.columnWidth)) {
                builder.addAttribute("columnWidth", this.columnWidth);
            }
			if (!JSSharedUtil.isEmptyString(this.template)) {
				// The template value is written under the attribute name templateWorkItem.
				builder.addAttribute("templateWorkItem", this.template);
			}
			// The flags are written only when true. For example, a hidden value of "TRUE" yields
			// hidden="true", while "yes" writes nothing.
			if (this.isDefault()) {
				builder.addAttribute("default", "true");
			}
			if (this.isHidden()) {
				builder.addAttribute("hidden", "true");
			}
			if (this.isTerminal()) {
				builder.addAttribute("terminal", "true");
			}
			if (!JSSharedUtil.isEmptyString(this.minValue)) {
				builder.addAttribute("minValue", this.minValue);
			}
			if (this.isParent()) {
				builder.addAttribute("parent", "true");
			}
			if (this.createDefect) {
				builder.addAttribute("createDefect", "true");
			}
			if (this.requiresSignature) {
				builder.addAttribute("requiresSignatureForTestCaseExecution", "true");
			}
			// This must stay before upOneLevel, so that subclass children such as link-role rules
			// nest inside this option.
			buildChildXML(builder);
			builder.upOneLevel();
		}
	}
	
	/**
	 * Subclasses override this method to add additional data to XML representation
	 * 
	 * @param builder
	 */
	protected void buildChildXML(XMLBuilder builder) {
		
	}
	
	/**
	 * Rebuilds the option through the full constructor, then copies the four values the
	 * constructor lacks. copyValuesTo, from the base class, copies the inherited state. A field
	 * added to this class needs a line here too, or the clone silently drops it.
	 */
	public Object myClone() {
		EnumerationInfo clone = new EnumerationInfo(
				id,
				label,
				description,
				iconURL,
				sortOrder,
				color,
				defaultOption,
				hidden,
				terminal,
				minValue,
				oppositeName,
				parentOption);
		clone.createDefect=this.createDefect;
		clone.template = this.template;
        clone.columnWidth = this.columnWidth;
		clone.requiresSignature = this.requiresSignature;
		copyValuesTo(clone);
		return clone;
	}
	
	public boolean isModified() {
		return modified;
	}

    public void setModified(boolean modified) {
        this.modified = modified;
    }
	
	public Object cloneForRendering() {
		return null;
	}
	
	public List getFieldIdsForRendering() {
		return null;
	}
	
	/**
	 * Falls back to the id when no label is set. For example, id "open" with a null label gives
	 * "open".
	 */
	public String getLabel() {
		return label == null ? id : label;
	}
	
	public String getPrototypeName() {
		return null;
	}
	
	/**
	 * Rewrites the legacy enum icon prefix. For example, "images/cydevia/enums/a.gif" becomes
	 * "/cydevia/ria/images/enums/a.gif". Other URLs and null pass through unchanged.
	 */
	public String getIconUrl() {
		String url = iconURL;
		if (url != null) {
			if (url.startsWith("images/cydevia/enums/")) {				
				url = "/cydevia/ria/images/enums/" + url.substring("images/cydevia/enums/".length());
			}
		}
		return url;
	}
	
	public String getTooltip() {
		return null;
	}
	
	public void render(IHTMLBuilder writer, boolean longVersion, boolean abbreviated) {
	}
	
	public void renderTableEnd(IHTMLBuilder writer) {
		writer.appendElementEnd("table");
	}
	
	public void renderTableStart(IHTMLBuilder writer) {
		writer.appendTable("0", "0", null, "width:100%");
	}
	
	/**
	 * Writes one row only when id and label are non-null. The four cells hold the id, label,
	 * description and the rewritten icon URL from getIconUrl, each passed through
	 * JSRendererFactory, in the same order as the headers in renderTableHeaderRow.
	 */
	public void renderTableDataRow(IHTMLBuilder writer, List keysToRender, boolean abbreviated, boolean odd) {	
		if (this.id != null && this.label != null) {
			writer.appendElementStart("tr", null, null, null);
			
			writer.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
			JSRendererFactory.getInstance().render(writer, this.id, false, true);
			writer.appendElementEnd("td");
			
			writer.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
			JSRendererFactory.getInstance().render(writer, this.label, false, true);
			writer.appendElementEnd("td");
			
			writer.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
			JSRendererFactory.getInstance().render(writer, this.description, false, true);
			writer.appendElementEnd("td");
			
			writer.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
			JSRendererFactory.getInstance().render(writer, getIconUrl(), false, true);
			writer.appendElementEnd("td");
	
			writer.appendElementEnd("tr");
		}
	}
	
	/**
	 * Writes four localized header cells for id, name, description and icon. Their order must
	 * match the cells written by renderTableDataRow.
	 */
	public void renderTableHeaderRow(IHTMLBuilder writer, List keysToRender, boolean odd) {
		writer.appendElementStart("tr", null, null, null);
		
		writer.appendElementStart("th", getDataTableHeaderStyle(), Styles.TABLE_HEADER_STYLE, null);
		writer.appendText(Localization.getString("definition.id"));
		writer.appendElementEnd("th");
		
		writer.appendElementStart("th", getDataTableHeaderStyle(), Styles.TABLE_HEADER_STYLE, null);
		writer.appendText(Localization.getString("definition.name"));
		writer.appendElementEnd("th");
		
		writer.appendElementStart("th", getDataTableHeaderStyle(), Styles.TABLE_HEADER_STYLE, null);
		writer.appendText(Localization.getString("definition.description"));
		writer.appendElementEnd("th");
		
		writer.appendElementStart("th", getDataTableHeaderStyle(), Styles.TABLE_HEADER_STYLE, null);
		writer.appendText(Localization.getString("definition.icon"));
		writer.appendElementEnd("th");
		
		writer.appendElementEnd("tr");
	}

    /**
     * The value must equal "true" after lowercasing. "TRUE" gives true, while "rue", "e" and the
     * empty string give false. The same rule applies in isHidden, isTerminal and isParent.
     */
    public boolean isDefault() {
        if (this.defaultOption == null) {
            return false;
        } else {
        	return "true".equals(this.defaultOption.toLowerCase());
        }
    }

    public boolean isHidden() {
        if (this.hidden == null) {
            return false;
        } else {
        	return "true".equals(this.hidden.toLowerCase());
        }
    }

    public boolean isTerminal() {
        if (this.terminal == null) {
            return false;
        } else {
        	return "true".equals(this.terminal.toLowerCase());
        }
    }

    public boolean isParent() {
        if (this.parentOption == null) {
            return false;
        } else {
        	return "true".equals(this.parentOption.toLowerCase());
        }
    }

	/**
	 * requiresSignature starts false; only setRequiresSignature or myClone changes it. When true,
	 * buildXML writes it as requiresSignatureForTestCaseExecution.
	 */
	public boolean requiresSignature() { return requiresSignature; }

	public void setRequiresSignature(boolean requiresSignature) { this.requiresSignature = requiresSignature; }

}
