/*
 * Builds the HTML markup for one work item on a document page, for targets such as "html",
 * "preview", "compare", "pdf", "comparepdf" and "wml". renderWorkItem and renderWorkItemTemplate
 * both open a container div whose style and title depend on the target and nesting level. They
 * then add icon elements, hand the body to the subclass hooks appendContent or
 * appendTemplateContent, and close the div. Subclasses build those bodies from the protected
 * helpers here: a heading with fields at the start, the description, test steps, fields at the end
 * as an inline list or a table, and icons for referencing comments. Field lists come from layout
 * properties as comma-separated ids, each optionally suffixed with " as <style>", and may be
 * replaced by per-user visibility settings.
 */
package com.cydevia.alm.ui.server.tracker;

import com.cydevia.alm.shared.dle.sidebar.wi.VisibleFieldListBoxItem;
import com.cydevia.alm.tracker.IModulePageLayouter;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ModuleUtils;
import com.cydevia.alm.tracker.internal.TestStepsUtils;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.ui.shared.FieldRenderType;
import com.cydevia.core.util.EscapeChars;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.portal.internal.server.rpc.UICustomizationDataProvider;
import com.cydevia.portal.server.HTMLBuilder;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.DefaultIconProvider;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractModulePageLayouter implements IModulePageLayouter {
  /**
   * Public and not final, so changing it at runtime shifts getWIBoxWidth, getLevelIndent and
   * getIconLevelOutdent, and with the last of these every icon position.
   */
  public static int MARGIN_PER_LEVEL = 20;
  private static final String AS = " as ";
  /**
   * Base width that getWIBoxWidth reduces by MARGIN_PER_LEVEL for each nesting level.
   */
  public static final int WI_BOX_WIDTH = 750;
  /**
   * Width of the left border of each container; it also feeds getLevelOutdent, getLevelIndent and
   * the negative right margin in appendContainerStyle.
   */
  public static final int WI_BOX_BORDER_SIZE = 6;
  /**
   * Layout property key, offered as a boolean in getPropertyDescriptors.
   */
  public static final String PROPERTY_TYPE_NOT_IN_PROJECT = "typeNotInProject";

  /**
   * Used only by getTestSteps, to find the test steps custom field and the project's test step
   * keys.
   */
  protected ITestManagementService testService;

  public AbstractModulePageLayouter() {
    // Injecting members here runs the @Inject setter, so testService is set as soon as the object
    // exists and before any rendering method can reach getTestSteps.
    GuicePlatform.getGlobalInjector().injectMembers(this);
  }

  @Inject
  public void setTestService(ITestManagementService testService) {
    this.testService = testService;
  }

  /**
   * Steps run in a fixed order: opening div with style and title, icons, subclass content, closing
   * div. Icons are added only for html, preview and compare, so pdf and wml output holds no icon
   * markup. "html" and "preview" are matched exactly, while "compare" ignores case.
   */
  public final CharSequence renderWorkItem(final RenderParameters parameters) {
    StringBuilder mainContent = new StringBuilder();
    appendDivOpenTag(mainContent, parameters);
    if (isEditorOrPreview(parameters.target) || "compare".equalsIgnoreCase(parameters.target)) {
      appendIconContainer(mainContent, parameters, false);
    }
    appendContent(mainContent, parameters);
    mainContent.append("</div>");
    return mainContent;
  }

  /**
   * The custom icon container comes before the type icon in the markup; both are absolutely
   * positioned by their own margin-left values.
   */
  private void appendIconContainer(final StringBuilder mainContent, final RenderParameters parameters, final boolean template) {
    appendCustomIcons(mainContent, parameters, template);
    appendTypeIcon(mainContent, parameters, template);
  }

  /**
   * Emits an empty absolutely positioned div with a fixed id, placed left of the type icon. For a
   * normal render on the "html" target it starts hidden with display:none; template renders and
   * other targets show it.
   */
  private void appendCustomIcons(StringBuilder mainContent, RenderParameters parameters, boolean template) {
    int marginLeft = getMarginLeft(parameters);
    String style = "cursor:pointer !important;position:absolute;margin-left:" + marginLeft + "px;";
    if (!template && "html".equalsIgnoreCase(parameters.target)) {
      style += "display:none;";
    }
    mainContent
      .append("<div id=\"")
      .append("cydevia_icon_container")
      .append("\" contentEditable=\"false\" onmousedown=\"return false;\" ")
      .append("oncontrolselect=\"return false;\" ")
      .append("style=\"")
      .append(style)
      .append("\">");
    mainContent.append("</div>");
  }

  /**
   * With one 16px icon and a 6px gap, level 0 gives -16 - 6 - 60 = -82px, and level 2 gives -16 -
   * 6 + (-60 - 40) = -122px, while MARGIN_PER_LEVEL stays 20.
   */
  private int getMarginLeft(RenderParameters parameters) {
    int ICON_WIDTH = 16;
    int MARGIN_FROM_TYPE_ICON = 6;
    int numOfIcons = 1;
    int marginLeft = -ICON_WIDTH * numOfIcons - MARGIN_FROM_TYPE_ICON + getIconLevelOutdent(parameters.localLevel);
    return marginLeft;
  }

  /**
   * compare and html get an img element whose src is the type icon. Every other target, such as
   * preview or a template render for pdf, gets a 16x16 inline div with the icon as its CSS
   * background. Both carry the same fixed id and the level-based outdent.
   */
  private void appendTypeIcon(final StringBuilder mainContent, final RenderParameters parameters, final boolean template) {
    if ("compare".equalsIgnoreCase(parameters.target) || "html".equalsIgnoreCase(parameters.target)) {
      final String startTag = "<img";
      final String endTag = ">";
      String style = "cursor:pointer !important;position:absolute;margin-left:" + getIconLevelOutdent(parameters.localLevel) + "px;";
      // As with the custom icons, only a non-template render on "html" hides the type icon at
      // first.
      if (!template && "html".equalsIgnoreCase(parameters.target)) {
        style += "display:none;";
      }
      mainContent.append(startTag + " id=\"" + "cydevia_type_icon" + "\"" + " onmousedown=\"return false;\" "
          + "oncontrolselect=\"return false;\" contentEditable=\"false\"" + " style=\"" + style + "\" src=\"");
      mainContent.append(getEnumIconUrl(parameters));
      mainContent.append("\"" + endTag);
    } else {
      mainContent.append("<div id=\"" + "cydevia_type_icon" + "\" onmousedown=\"return false;\" " + "oncontrolselect=\"return false;\" style=\""
          + "background:url('" + getEnumIconUrl(parameters) + "');" + "display:inline;"
          + "cursor:pointer !important;position:absolute;width:16px !important;height:16px !important;margin-left:" + getIconLevelOutdent(parameters.localLevel)
          + "px;\" >");
      mainContent.append(" ");
      mainContent.append("</div>");
    }
  }

  /**
   * An unresolvable or missing work item leaves the type null. Whenever the transformer yields no
   * URL, the generic "type" icon is used, so the result is never null from this method's own
   * steps.
   */
  protected String getEnumIconUrl(final RenderParameters parameters) {
    IEnumOption type = null;
    if (parameters.workItem != null && !parameters.workItem.isUnresolvable()) {
      type = parameters.workItem.getType();
    }

    String iconUrl = AbstractTransformer.getEnumIconUrl(type);
    if (iconUrl == null) {
      iconUrl = DefaultIconProvider.getDefaultIcon("type");
    }
    return iconUrl;
  }

  /**
   * Writes id, class and style, then any extra attributes from appendAditionalContainerAttributes,
   * then closes the start tag with '>'. Overrides of those two hooks must add only attribute text,
   * because the tag is closed right after them.
   */
  protected StringBuilder appendDivOpenTag(final StringBuilder mainContent, final RenderParameters parameters) {
    mainContent.append("<div ");
    mainContent.append("id=\"");
    mainContent.append(parameters.idAttrib);
    mainContent.append("\" ");
    mainContent.append("class=\"");
    mainContent.append("cydevia-Document-workitem");
    mainContent.append("\" ");
    mainContent.append("style=\"");
    appendContainerStyle(mainContent, parameters);
    mainContent.append("\"");
    appendAditionalContainerAttributes(mainContent, parameters);
    mainContent.append('>');
    return mainContent;
  }

  /**
   * Unlike renderWorkItem, the icon container is added for every target and with template set to
   * true, so the icons are never hidden with display:none here.
   */
  @Override
  public final CharSequence renderWorkItemTemplate(final RenderParameters parameters) {
    StringBuilder mainContent = new StringBuilder();
    appendDivOpenTag(mainContent, parameters);
    appendIconContainer(mainContent, parameters, true);
    appendTemplateContent(mainContent, parameters);
    mainContent.append("</div>");
    return mainContent;
  }

  /**
   * Only html, preview, compare and the two PDF targets get a style. For a non-IE7 editor at level
   * 1 this yields left:-34px, margin-right:-34px, border-left 6px and padding-left:48px. At level
   * 0 the values are -40px, -40px and 34px.
   */
  protected void appendContainerStyle(final StringBuilder mainContent, final RenderParameters parameters) {
    if (isEditorOrPreview(parameters.target) || "compare".equalsIgnoreCase(parameters.target)) {
      String borderColor = "none";
      // External work items get a dotted border and all others a solid one, both in #DDDDDD; the
      // initial "none" is always replaced.
      borderColor = parameters.isExternal ? " dotted" : " solid";
      borderColor += " #DDDDDD";

      String diffCompEd = "";
      // Only compare on IE7 leaves out position:relative; every other case here is positioned
      // relatively so that the left offset takes effect.
      if ("compare".equalsIgnoreCase(parameters.target) && parameters.isIE7()) {
        diffCompEd = "";
      } else {
        diffCompEd = "position:relative;";
      }

      mainContent.append("white-space:normal;margin-top:1px;padding-top: 3px; padding-bottom: 4px;" + diffCompEd);

      String leftCss = "";
      String rightCss = "";
      // IE7 shifts the box with margin-left instead of left and adds 30px of right padding; the
      // right margin formula is the same on both paths.
      if (parameters.isIE7()) {
        leftCss = "margin-left:" + getLevelOutdent(parameters.localLevel) + "px;";
        rightCss = "margin-right:-" + (40 - parameters.localLevel * WI_BOX_BORDER_SIZE) + "px;padding-right:30px;";
      } else {
        leftCss = "left:" + getLevelOutdent(parameters.localLevel) + "px;";
        rightCss = "margin-right:-" + (40 - parameters.localLevel * WI_BOX_BORDER_SIZE) + "px;";
      }
      mainContent.append(leftCss);
      mainContent.append(rightCss);
      mainContent.append(" border-left:" + WI_BOX_BORDER_SIZE + "px");
      mainContent.append(borderColor + ";");
      mainContent.append("padding-left:" + getLevelIndent(parameters.localLevel) + "px;");
    } else if ("pdf".equalsIgnoreCase(parameters.target) || "comparepdf".equalsIgnoreCase(parameters.target)) {
      mainContent.append("padding-top: 1px; padding-bottom: 2px; ");
      // getLevelIndent(level) - 34 equals 14 * level, so level 2 gives padding-left:28px; Math.abs
      // only changes the result for a negative level.
      int diff = getLevelIndent(parameters.localLevel) - 34;
      diff = Math.abs(diff);
      mainContent.append("padding-left:" + diff + "px;");
    }
  }

  /**
   * Level 0 gives -40px, and each level moves the box 6px to the right, e.g. level 3 gives -22px.
   */
  protected int getLevelOutdent(int localLevel) {
    return -40 + WI_BOX_BORDER_SIZE * localLevel;
  }

  /**
   * For example, level 3 gives 750 - 60 = 690px.
   */
  protected int getWIBoxWidth(int localLevel) {
    return WI_BOX_WIDTH - MARGIN_PER_LEVEL * localLevel;
  }

  /**
   * 34px at level 0 plus 14px per level (20 - 6), e.g. level 2 gives 62px.
   */
  protected int getLevelIndent(int localLevel) {
    return 34 + (MARGIN_PER_LEVEL - WI_BOX_BORDER_SIZE) * localLevel;
  }

  /**
   * -60px at level 0 and 20px further left per level, e.g. level 1 gives -80px.
   */
  protected int getIconLevelOutdent(int localLevel) {
    return -60 - MARGIN_PER_LEVEL * localLevel;
  }

  /**
   * Builds the tooltip as "<escaped layout label>: <work item id>", plus ", <localized revision
   * label><colon> <revision>" when a pinned revision is set. It writes no leading space of its
   * own, so the attribute follows the style attribute's closing quote directly.
   */
  protected void appendAditionalContainerAttributes(StringBuilder mainContent, RenderParameters parameters) {
    mainContent.append("title=\"");
    mainContent.append(EscapeChars.forHTMLTag(parameters.layout.getLabel(), true));
    mainContent.append(": ");
    IWorkItem wi = parameters.workItem;
    if (wi != null) {
      mainContent.append(wi.getId());
      String revision = parameters.pinnedRevision;
      if (revision != null) {
        mainContent.append(", ").append(Localization.getString("definition.revision")).append(Localization.getString("definition.colon")).append(" ")
            .append(revision);
      }
    }
    mainContent.append('"');
  }

  /**
   * Only the isExternal flag decides this; subclasses can override it.
   */
  protected boolean isReadOnly(RenderParameters parameters) {
    return parameters.isExternal;
  }

  /**
   * Called between the icons and the closing div, so it must leave every element it opens
   * balanced.
   */
  protected abstract void appendContent(final StringBuilder mainContent, final RenderParameters parameters);

  /**
   * Template counterpart of appendContent, called after the icon container and before the closing
   * div.
   */
  protected abstract void appendTemplateContent(final StringBuilder mainContent, final RenderParameters parameters);

  /**
   * The "cydevia_editor_field=" prefix is how field spans are tied to their field id. Ids built
   * elsewhere must use the same form.
   */
  public static String getEditorFieldId(String fieldId) {
    // This class uses it for the heading span ("title"), the test steps div
    // ("_internal_testSteps") and each field span or table cell.
    return "cydevia_editor_field=" + fieldId;
  }

  /**
   * The marker span's id uses "cydevia_editor_insert_field=" in place of the editor field prefix.
   * A null or empty default becomes "<br>", and any other default is appended as raw HTML.
   */
  public static void appendTemplateFieldInsertMarker(final StringBuilder string, final String fieldId, final String defaultContent) {
    string.append("<span id=\"");
    string.append("cydevia_editor_insert_field=");
    string.append(fieldId);
    string.append("\">");
    if (defaultContent == null || defaultContent.isEmpty()) {
      string.append("<br>");
    } else {
      string.append(defaultContent);
    }
    string.append("</span>");
  }

  /**
   * Builds a new list of seven descriptors on each call. Of these keys, fieldsAtStart, fieldsAtEnd
   * and fieldsAtEndAsTable are read by this class.
   */
  @Override
  public List<PropertyDescriptior> getPropertyDescriptors() {
    final List<PropertyDescriptior> result = new ArrayList<PropertyDescriptior>();
    result.add(new PropertyDescriptior("fieldsAtStart", "Fields at the Start", "listOfFields"));
    result.add(new PropertyDescriptior("fieldsAtEnd", "Fields at the End", "listOfFields"));
    result.add(new PropertyDescriptior("fieldsAtEndAsTable", "As Table", "boolean"));
    result.add(new PropertyDescriptior("hidden", "Hidden", "boolean"));
    result.add(new PropertyDescriptior("noPageBreak", "No Page Break", "boolean"));
    result.add(new PropertyDescriptior("sidebarWorkItemFields", "Sidebar Work Item Fields", "listOfFields"));
    result.add(new PropertyDescriptior(PROPERTY_TYPE_NOT_IN_PROJECT, "Type not in project", "boolean"));
    return result;
  }

  /**
   * Parses with the render-type suffixes kept, so each " as <style>" part reaches the renderers. A
   * null property gives a null list, which user settings may still replace.
   */
  protected void appendFields(StringBuilder string, RenderParameters parameters, String listOfFields, String asTable, boolean start) {
    appendFields(string, parameters, parseFieldIds(listOfFields, false), asTable, start);
  }

  protected void appendFields(StringBuilder string, RenderParameters parameters, List<String> fieldIds, String asTable, boolean start) {
    // Per-user settings take precedence over the layout's list whenever they exist for this module
    // and type.
    fieldIds = getUserDefinedFieldIds(parameters, fieldIds, start);
    if (fieldIds == null || fieldIds.size() == 0) {
      // When there are no end fields, IE7 editors and previews still get an empty zero-width span
      // carrying the end container id.
      if (!start && parameters.isIE7() && isEditorOrPreview(parameters.target)) {
        string.append("<span style=\"position:absolute;width:0px;\" id=\"" + getFieldsContainerID(false) + "\" contentEditable=\"false\">" + "</span>");
      }
      return;
    }
    // Data is loaded with bare ids, while the loops below still get the suffixed ids so each field
    // can choose its render style.
    List<String> resolvedFieldIds = new ArrayList<String>();
    for (String fieldId : fieldIds) {
      resolvedFieldIds.add(resolveIdWithoutRenderType(fieldId));
    }

    IHTMLBuilder html = new HTMLBuilder();

    // Stays null without a work item; the renderers then show ids as labels and "[id]"
    // placeholders as values.
    IJSUIObject transformedInstance = null;
    if (parameters.workItem != null) {
      transformedInstance = PObjectDataProvider.transformInstance(parameters.workItem, resolvedFieldIds, false, null, null, true, false, null);
      if (parameters.module != null) {
        // Adds the item's outline number as the value "outlineNumber", so it can be listed like
        // any other field.
        transformedInstance.setValue("outlineNumber", parameters.module.getOutlineNumberOfWorkitem(parameters.workItem));
      }
    }

    // parseBoolean gives false for null and for anything but "true" in any case. Start fields
    // always pass null, so only end fields can form a table.
    if (Boolean.parseBoolean(asTable)) {
      renderFieldsAsTable(fieldIds, transformedInstance, html, start, parameters.target);
    } else {
      renderFieldsSimple(fieldIds, transformedInstance, html, start, parameters.target, parameters);
    }
    string.append(html.toString());
  }

  @SuppressWarnings("unchecked")
  private List<String> getUserDefinedFieldIds(RenderParameters parameters, List<String> fieldIds, boolean start) {
    if (parameters == null || parameters.module == null || parameters.workItem == null || parameters.workItem.getType() == null) {
      return fieldIds;
    }
    String key = parameters.module.getProjectId() + "-" + parameters.module.getModuleFolder() + "-" + parameters.module.getModuleName() + "-"
        + parameters.workItem.getType().getId();
    ArrayList<VisibleFieldListBoxItem> userData = (ArrayList<VisibleFieldListBoxItem>) UICustomizationDataProvider.getUserDataValue(key);
    if (userData != null && !userData.isEmpty()) {
      fieldIds = new ArrayList<String>();
      for (VisibleFieldListBoxItem visibleFieldListBoxItem : userData) {
        if (!visibleFieldListBoxItem.isDocumentAndSidebar() && !visibleFieldListBoxItem.isDocumentOnly()) {
          continue;
        }
        // && binds tighter than ||, so this skips end entries for the start list and non-end
        // entries for the end list.
        if (start && visibleFieldListBoxItem.isEndAppereance() || (!start && !visibleFieldListBoxItem.isEndAppereance())) {
          continue;
        }
        fieldIds.add(visibleFieldListBoxItem.getId());
      }
      return fieldIds;
    }
    return fieldIds;
  }

  /**
   * Keeps the text before the first space, so "status as x" becomes "status". Any id with a space
   * is cut there, and null passes through.
   */
  public static String resolveIdWithoutRenderType(final String fieldId) {
    if (fieldId == null) {
      return null;
    }
    if (fieldId.contains(" ")) {
      final String id = fieldId.substring(0, fieldId.indexOf(' '));
      return id;
    }
    return fieldId;
  }

  /**
   * Writes one table with the start or end container id and one row per field: a label cell, then
   * a content cell that also closes the row.
   */
  private void renderFieldsAsTable(List<String> fieldIds, IJSUIObject transformedInstance, IHTMLBuilder html, boolean start, String target) {
    html.appendElementStart("table", null,
        new StringBuilder().append("border-colapse:colapse;border:1px solid #CCCCCC;margin-top:10px;margin-bottom:10px;").toString(),
        new StringBuilder().append("id=\"").append(getFieldsContainerID(start)).append("\" cellpadding=\"4\" contentEditable=\"false\" rules=\"all\"")
            .toString());
    for (String fieldId : fieldIds) {
      // The style must be read before the suffix is stripped on the next line, because it is found
      // from that suffix.
      FieldRenderType renderType = resolveFieldRenderType(fieldId);
      fieldId = resolveIdWithoutRenderType(fieldId);
      html.appendHTML("<tr>");
      // The label falls back to the bare id when there is no data object or it has no label for
      // the field.
      String fieldLabel = fieldId;
      Object value = null;
      if (transformedInstance != null) {
        fieldLabel = transformedInstance.getLabel(fieldId);
        if (fieldLabel == null) {
          fieldLabel = fieldId;
        }
        value = transformedInstance.getValue(fieldId);
      }
      appendFieldLabelCell(html, fieldLabel, target);
      appendFieldContentCell(html, fieldId, renderType, value, target);
    }
    html.appendHTML("</table>");
  }

  /**
   * In editor and preview the value sits in an inline-block span with the editor field id; other
   * targets put that id on the td itself. An explicit render style wins, linkedWorkItems otherwise
   * uses style 5, and all other fields use the default renderer. Hyperlink parsing applies only to
   * the "hyperlinks" field outside wml.
   */
  protected void appendFieldContentCell(final IHTMLBuilder html, final String fieldId, final FieldRenderType renderType, final Object value,
      final String target) {
    final String fieldEditorId = getEditorFieldId(fieldId);
    final boolean needsHyperlinkParsing = "hyperlinks".equals(fieldId) && !"wml".equals(target);
    if (isEditorOrPreview(target)) {
      html.appendElementStart("td", null, "border:1px solid #CCCCCC;padding-right:20px;", "contentEditable=\"false\" ");
      html.appendElementStart("span", null, "display:inline-block !important;", new StringBuilder().append("id=\"").append(fieldEditorId)
          .append("\" contentEditable=\"false\" ").toString());
      if (renderType != null) {
        JSRendererFactory.getInstance().render(html, value, needsHyperlinkParsing, true, renderType.getRenderStyle());
      } else if (fieldId.equals("linkedWorkItems")) {
        JSRendererFactory.getInstance().render(html, value, needsHyperlinkParsing, true, 5);
      } else {
        JSRendererFactory.getInstance().render(html, value, needsHyperlinkParsing, true);
      }
      html.appendHTML("</span>");
    } else {
      html.appendElementStart("td", null, "border:1px solid #CCCCCC;padding-right:20px;", new StringBuilder().append("id=\"").append(fieldEditorId)
          .append("\" contentEditable=\"false\" ").toString());
      if (renderType != null) {
        JSRendererFactory.getInstance().render(html, value, needsHyperlinkParsing, true, renderType.getRenderStyle());
      } else if (fieldId.equals("linkedWorkItems")) {
        JSRendererFactory.getInstance().render(html, value, needsHyperlinkParsing, true, 5);
      } else {
        JSRendererFactory.getInstance().render(html, value, needsHyperlinkParsing, true);
      }
    }
    // Closes the row opened by renderFieldsAsTable, so that method relies on this exact ending.
    html.appendHTML("</td></tr>");
  }

  /**
   * Only editor and preview wrap the label in a bold, non-editable span; other targets write the
   * plain text into the cell.
   */
  protected void appendFieldLabelCell(final IHTMLBuilder html, final String fieldLabel, final String target) {
    html.appendElementStart("td", null, "border:1px solid #CCCCCC;padding-right:20px;",
        "contentEditable=\"false\"  onmousedown=\"return false;\" " + "oncontrolselect=\"return false;\" ");
    if (isEditorOrPreview(target)) {
      html.appendElementStart("span", null, "display:inline-block !important;font-weight:bold;",
          "contentEditable=\"false\"  onmousedown=\"return false;\" " + "oncontrolselect=\"return false;\" ");
      html.appendText(fieldLabel);
      html.appendHTML("</span>");
    } else {
      html.appendText(fieldLabel);
    }
    html.appendHTML("</td>");
  }

  /**
   * The start and end lists each use one fixed container id, which the table path and the inline
   * path share.
   */
  private String getFieldsContainerID(boolean start) {
    return start ? "cydevia_editor_fields_container_start" : "cydevia_editor_fields_container_end";
  }

  /**
   * The start list becomes a bold span ending in a dash separator. The end list gets an inner
   * span, floated right outside PDF and IE7, with bold brackets on PDF and IE7, then a clearing
   * div. "pdf" is matched exactly, but "comparepdf" ignores case.
   */
  private void renderFieldsSimple(List<String> fieldIds, IJSUIObject transformedInstance, IHTMLBuilder html, boolean start, String target,
      RenderParameters parameters) {
    boolean isPDF = "pdf".equals(target) || "comparepdf".equalsIgnoreCase(target);
    // An empty list on a PDF target emits nothing at all, not even the container.
    if (fieldIds.isEmpty() && isPDF) {
      return;
    }
    String fieldStyle = getFieldContainerStyle(start, target, parameters);
    html.appendElementStart(
        "span",
        null,
        fieldStyle,
        "id=\"" + getFieldsContainerID(start)
            + "\" contentEditable=\"false\" onmousedown=\"return false;\" oncontrolselect=\"return false;\" ");
    // Drives the separator logic in the loop below.
    boolean firstRun = true;
    if (!start) {
      String style = "";
      if (!isPDF && !parameters.isIE7()) {
        style += "float: right;";
      }
      // IE7 gets neither the float nor the left padding, and shows the list in brackets instead.
      style += parameters.isIE7() ? "" : "padding-left: 30px;";
      html.appendElementStart("span", null, style, null);
      firstRun = true;
      if (isPDF || parameters.isIE7()) {
        html.appendHTML("&nbsp;<b>[</b>");
      }

    }
    for (String fieldId : fieldIds) {
      // The first field gets a plain leading space and every later one gets ",&nbsp;". Three
      // fields render as " a,&nbsp;b,&nbsp;c".
      if (firstRun) {
        firstRun = false;
        html.appendText(" ");
      } else {
        html.appendHTML(",&nbsp;");
      }
      renderFieldSimple(html, target, fieldId, transformedInstance);
    }
    html.appendText(" ");
    // The start list ends with "-&nbsp; ", or "&nbsp;-" on IE7, between the fields and the title.
    if (start) {
      if (parameters.isIE7()) {
        html.appendHTML("&nbsp;-");
      } else {
        html.appendHTML("-&nbsp; ");
      }
    } else {
      if (isPDF || parameters.isIE7()) {
        html.appendHTML("<b>]</b>");
      }
      final String endTagName = isPDF ? "span" : "span";
      // Closes the inner span opened for the end list; the outer container span is closed at the
      // end of the method.
      html.appendElementEnd(endTagName);
      // Clearing hidden div at the end of the openning span
      boolean clear = !"compare".equals(target) && !isPDF && !parameters.isIE7();
      if (clear) {
        html.appendElementStart("div", null, "clear: both;width:1px;", "id=\"cydevia_editor_clear_both\"");
        html.appendElementEnd("div");
      }
    }
    // Closes the container span opened at the top, for both start and end lists.
    html.appendHTML("</span>");
  }

  /**
   * Wraps each value in a span with the editor field id. HTML text loses one outer "<div>…</div>"
   * pair, so "<div>abc</div>" becomes "abc", and this check does not count inner divs. Plain text
   * is escaped with formatting, and other values go through renderWithNA with style -1 when no
   * suffix is given. Without data the field shows as "[status]" for "status".
   */
  protected void renderFieldSimple(IHTMLBuilder html, String target, String fieldId, final IJSUIObject transformedInstance) {
    FieldRenderType renderType = resolveFieldRenderType(fieldId);
    fieldId = resolveIdWithoutRenderType(fieldId);
    final String fiedlEditorId = getEditorFieldId(fieldId);
    html.appendElementStart("span", null, null,
        "id=\"" + fiedlEditorId + "\" contentEditable=\"false\"  onmousedown=\"return false;\" oncontrolselect=\"return false;\" ");
    if (transformedInstance != null) {
      Object value = transformedInstance.getValue(fieldId);
      int style = -1;
      if (renderType != null) {
        style = renderType.getRenderStyle();
      }
      if (value instanceof JSText) {
        JSText text = (JSText) value;
        if (text.isHtml()) {
          String content = text.getText();
          if (content != null && content.startsWith("<div>") && content.endsWith("</div>")) {
            content = content.substring("<div>".length(), content.length() - "</div>".length());
          }
          html.appendHTML(content);
        } else {
          html.appendHTML(html.escapeWithFormatting(text.getText()));
        }
      } else {
        JSRendererFactory.getInstance().renderWithNA(html, value, "hyperlinks".equals(fieldId) && !"wml".equals(target), true, style);
      }
    } else {
      html.appendText("[" + fieldId + "]");
    }
    html.appendHTML("</span>");
  }

  /**
   * Start lists are bold, and end lists get width:1px except on IE7. IE7 editors add side margins,
   * and editor start lists become inline-block. The JVM system property "debug" set to true
   * colours the editor lists red.
   */
  protected String getFieldContainerStyle(boolean start, final String target, final RenderParameters parameters) {
    String styleAttr = "";
    styleAttr = start ? "font-weight: bold;" : (parameters.isIE7() ? "" : "width:1px;");

    if (parameters.isIE7() && isEditorOrPreview(target)) {
      if (start) {
        styleAttr += "margin-right:5px;position:relative;";
      } else {
        styleAttr += "margin-left:30px;position:relative;";
      }
    }
    if (isEditorOrPreview(target)) {
      if (start) {
        styleAttr += "display:inline-block !important;";
      }
      if (Boolean.getBoolean("debug")) {
        styleAttr += "color:red;";
      }
    }
    return styleAttr;
  }

  /**
   * Exact, case-sensitive match, unlike several equalsIgnoreCase checks on the same targets.
   */
  private boolean isEditorOrPreview(final String target) {
    return ("html".equals(target) || "preview".equals(target));
  }

  /**
   * The id is lower-cased, and the suffix must be " as " plus the style's value, matched at the
   * end. The first FieldRenderType in declaration order that matches wins; ids without a matching
   * suffix give null.
   */
  public static FieldRenderType resolveFieldRenderType(final String fieldId) {
    if (fieldId == null) {
      return null;
    }
    for (FieldRenderType style : FieldRenderType.values()) {
      if (fieldId.toLowerCase().endsWith(AS + style.getValue())) {
        return style;
      }
    }
    return null;
  }

  /**
   * "a, b as x, ,c" yields ["a", "b as x", "c"], or ["a", "b", "c"] with removeRenderType. Blank
   * entries are dropped, an empty string gives an empty list and null gives null.
   */
  public static List<String> parseFieldIds(final String fields, boolean removeRenderType) {
    if (fields == null) {
      return null;
    }
    List<String> result = new ArrayList<String>();
    for (String s : fields.split(",")) {
      String trimmed = s.trim();
      if (StringUtils.isNotBlank(trimmed)) {
        result.add(removeRenderType ? resolveIdWithoutRenderType(trimmed) : trimmed);
      }
    }
    return result;
  }

  @Override
  @NotNull
  public Set<String> getRenderedFieldIds(@NotNull IRenderingLayout layout) {
    Set<String> fields = new HashSet<String>();
    List<String> endFields = parseFieldIds(layout.getProperty("fieldsAtEnd"), true);
    if (endFields != null) {
      fields.addAll(endFields);
    }
    List<String> startFields = parseFieldIds(layout.getProperty("fieldsAtStart"), true);
    if (startFields != null) {
      fields.addAll(startFields);
    }
    return fields;
  }

  protected Text getDescription(final RenderParameters parameters) {
    // The title and description both come from ModuleUtils for the render language.
    return ModuleUtils.getLocalizedWIDescription(parameters.workItem, parameters.language);
  }

  /**
   * With a work item, a null steps field gives null. Otherwise the stored steps are turned into
   * HTML, or the project's test step keys when no value is stored. Without a work item, the
   * project is the context name of a Structure layout. Any other case yields null.
   */
  protected Text getTestSteps(final RenderParameters parameters) {
    Text desc = null;
    IWorkItem workItem = parameters.workItem;
    if (workItem != null) {
      ICustomField stepsField = testService.getTestStepsCustomField(workItem);
      if (stepsField != null) {
        ITestSteps testStepsValue = (ITestSteps) workItem.getCustomField(stepsField.getId());
        String html = testStepsValue != null ? TestStepsUtils.toHtml(testStepsValue) : TestStepsUtils.toHtml(testService.getTestStepsKeys(workItem.getProjectId()));
        desc = Text.html(html);
      }
    } else if (parameters.layout != null && parameters.layout instanceof Structure) {
      IContextId contextId = ((Structure) parameters.layout).getContextId();
      String projectId = contextId.getContextName();
      String html = TestStepsUtils.toHtml(testService.getTestStepsKeys(projectId));
      desc = Text.html(html);
    }
    return desc;
  }

  /**
   * Reuses the cached transformed content when it exists. Otherwise it renders with comments off
   * and the current document id. An empty result becomes "<br>", and a single wrapping div is
   * removed before appending.
   */
  protected void appendDescription(final StringBuilder mainContent, final RenderParameters parameters) {
    IWorkItem workItem = parameters.workItem;
    Text desc = getDescription(parameters);
    if (desc == null) {
      return;
    }
    String transformedContent;
    transformedContent = desc.getTransformedContent2();
    if (transformedContent == null) {
      IWorkItem.RenderingOptions renderingOptions = new IWorkItem.RenderingOptions();
      renderingOptions.renderComments = false;
      renderingOptions.currentDocumentId = parameters.currentDocumentId;
      transformedContent = workItem.renderDescription(desc, renderingOptions).getContent();
      // The result is cached on the Text only when renderImagesFromHead is still false after
      // rendering, so output that depends on that flag is rendered again next time.
      if (!renderingOptions.renderImagesFromHead) {
        desc.setTransformedContent2(transformedContent);
      }
    }

    if (transformedContent.isEmpty()) {
      transformedContent = "<br>";
    }
    transformedContent = removeMainDivIfSingle(transformedContent);
    mainContent.append(transformedContent);
  }

  /**
   * The content goes between the test steps start and end tags. With a work item it is rendered
   * like a description, or left empty when there are no steps. Without one, the Text's raw content
   * is used as is, then trimmed.
   */
  protected void appendTestSteps(final StringBuilder mainContent, final RenderParameters parameters) {
    appendTestStepsTagStart(mainContent, parameters);
    Text testSteps = getTestSteps(parameters);
    IWorkItem.RenderingOptions renderingOptions = new IWorkItem.RenderingOptions();
    renderingOptions.renderComments = false;
    renderingOptions.currentDocumentId = parameters.currentDocumentId;
    String transformedContent;

    if (parameters.workItem != null) {
      transformedContent = testSteps != null ? parameters.workItem.renderDescription(testSteps, renderingOptions).getContent() : "";
    } else {
      transformedContent = testSteps.getContent();
    }

    mainContent.append(transformedContent.trim());
    appendTestStepsTagEnd(mainContent, parameters);
  }

  /**
   * Opens a div with the "_internal_testSteps" editor id, positioned relatively outside html and
   * preview. Except on wml it adds a one-cell separator table with a fixed id, which is hidden at
   * first.
   */
  protected void appendTestStepsTagStart(final StringBuilder mainContent, final RenderParameters parameters) {
    String tag = "div";
    String style = "padding-top: 2px;";
    if (!"html".equalsIgnoreCase(parameters.target) && !"preview".equalsIgnoreCase(parameters.target)) {
      style += "position:relative;";
    }
    mainContent.append("<").append(tag);
    if (!style.isEmpty()) {
      mainContent.append(" style=\"").append(style).append("\"");
    }
    mainContent.append(" id=\"").append(getEditorFieldId("_internal_testSteps")).append("\">");
    if (!("wml".equals(parameters.target))) {
      mainContent.append("<table width=\"100%\" border=\"0\" cellpadding=\"2\" cellspacing=\"0\" " + "contentEditable=\"false\">");
      mainContent.append("<tr><td id=\"cydevia_teststeps_separator\" align=\"center\" contentEditable=\"false\" " + "onmousedown=\"return false;\" "
          + "oncontrolselect=\"return false;\" " + "style=\"visibility: hidden; font-size: 10px; " + "font-family:arial,helvetica; color:#D1D1D1\">");
      mainContent.append("&nbsp;");
      mainContent.append("</td></tr></table>");
    }
  }

  /**
   * Closes only the div; the separator table was already closed in the start tag method.
   */
  protected void appendTestStepsTagEnd(final StringBuilder mainContent, final RenderParameters parameters) {
    mainContent.append("</div>");
  }

  /**
   * Removes one outer div only when the content starts with "<div>" or "<DIV>", ends with "</div>"
   * or "</DIV>", and holds a single "<div>" in any case. So "<div>a</div>" becomes "a", while
   * "<div>a</div><div>b</div>" is unchanged. The 5 and 6 are the lengths of the two tags.
   */
  public static String removeMainDivIfSingle(String content) {
    if ((content.startsWith("<div>") || content.startsWith("<DIV>")) && (content.endsWith("</div>") || content.endsWith("</DIV>"))) {
      String lowerCase = content.toLowerCase();
      if (lowerCase.indexOf("<div>") == lowerCase.lastIndexOf("<div>")) {
        return content.substring(5, content.length() - 6);
      }
    }
    return content;
  }

  /**
   * Adds one comment icon per module comment that references the work item. Vertical alignment
   * depends on whether the browser is IE.
   */
  protected void appendReferencedComments(final StringBuilder mainContent, final RenderParameters parameters) {
    if (parameters.module == null) {
      return;
    }
    List<IModuleComment> comments = parameters.module.findCommentsReferencingWorkItem(parameters.workItem);
    for (IModuleComment comment : comments) {
      final String discreteStyle = parameters.isIE() ? "vertical-align:middle;" : "vertical-align:bottom;";
      String commentText = EscapeChars.forHTMLTag(getCommentText(comment), true);
      // new lines in the title attribute are encoded as &#13;
      commentText = Matcher.quoteReplacement(commentText.replaceAll("\n", "&#13;"));
      mainContent.append(createCommentImageString(comment.getId(), commentText, discreteStyle));
    }
  }

  private String getCommentText(IModuleComment comment) {
    if (comment == null || comment.getText() == null) {
      return null;
    }
    return comment.getText().convertToPlainText().getContent();
  }

  /**
   * The text goes into the title attribute unchanged, so callers must pass text already escaped
   * for an attribute, as appendReferencedComments does. The style string is placed directly before
   * cursor:pointer, so it should end with ';'.
   */
  public static String createCommentImageString(final String commentId, final String commentText, final String style) {
    final StringBuilder mainContent = new StringBuilder();
    mainContent.append("<img id=\"cydevia-comment:").append(commentId).append("\"" + " contentEditable=\"false\"")
        .append(" oncontrolselect=\"return false;\" " + "src=\"/cydevia/ria/images/control/comment.png\" title=\"").append(commentText)
        .append("\" name=\"cydevia-comment\" style=\"").append(style).append("cursor:pointer !important;\">");
    return mainContent.toString();
  }

  /**
   * Start fields come first inside the heading tag. The escaped title and "<br>" follow, or "<br>"
   * alone for a missing title or an unresolvable item. With no work item at all, neither is
   * written.
   */
  protected void appendHeading(final StringBuilder mainContent, final RenderParameters parameters) {
    appendHeadingTagStart(mainContent, parameters);
    appendFieldsAtTheStart(mainContent, parameters);
    if (parameters.workItem != null) {
      if ((!parameters.workItem.isUnresolvable())) {
        String title = getTitle(parameters);
        if (title != null && !title.isEmpty()) {
          mainContent.append(EscapeChars.forHTMLTag(title) + "<br>");
        } else {
          mainContent.append("<br>");
        }
      } else {
        mainContent.append("<br>");
      }
    }
    appendHeadingTagEnd(mainContent, parameters);
  }

  protected String getTitle(final RenderParameters parameters) {
    return ModuleUtils.getLocalizedWITitle(parameters.workItem, parameters.language);
  }

  /**
   * The title becomes an insert marker whose default is "<br>", placed after the start fields.
   */
  protected void appendTemplateHeading(final StringBuilder mainContent, final RenderParameters parameters) {
    appendHeadingTagStart(mainContent, parameters);
    appendFieldsAtTheStart(mainContent, parameters);
    appendTemplateFieldInsertMarker(mainContent, "title", null);
    appendHeadingTagEnd(mainContent, parameters);
  }

  /**
   * wml uses a div and all other targets a bold span; outside html and preview it is also
   * positioned relatively. It carries the "title" editor field id.
   */
  protected void appendHeadingTagStart(final StringBuilder mainContent, final RenderParameters parameters) {
    String tag = "wml".equalsIgnoreCase(parameters.target) ? "div" : "span";
    String style = "font-weight: bold;";
    if (!"html".equalsIgnoreCase(parameters.target) && !"preview".equalsIgnoreCase(parameters.target)) {
      style += "position:relative;";
    }
    mainContent.append("<").append(tag).append(" style=\"").append(style).append("\" " + "id=\"");
    mainContent.append(getEditorFieldId("title"));
    mainContent.append("\">");
  }

  /**
   * Must pick the same tag as appendHeadingTagStart; both ignore case when testing for "wml".
   */
  protected void appendHeadingTagEnd(final StringBuilder mainContent, final RenderParameters parameters) {
    if ("wml".equalsIgnoreCase(parameters.target)) {
      mainContent.append("</div>");
    } else {
      mainContent.append("</span>");
    }
  }

  /**
   * Passes null for asTable, so start fields always render inline.
   */
  protected void appendFieldsAtTheStart(final StringBuilder mainContent, final RenderParameters parameters) {
    String fieldsAtStart = parameters.layout.getProperty("fieldsAtStart");
    appendFields(mainContent, parameters, fieldsAtStart, null, true);
  }

  /**
   * Only end fields read fieldsAtEndAsTable, which chooses between the table and the inline list.
   */
  protected void appendFieldsAtTheEnd(final StringBuilder mainContent, final RenderParameters parameters) {
    String fieldsAtEnd = parameters.layout.getProperty("fieldsAtEnd");
    String asTable = parameters.layout.getProperty("fieldsAtEndAsTable");
    appendFields(mainContent, parameters, fieldsAtEnd, asTable, false);
  }

  /**
   * Returns null, not an empty list, for any project id.
   */
  @Override
  public List<ITypeOpt> getSuitableForTypes(String projectId) {
    return null;
  }
}
