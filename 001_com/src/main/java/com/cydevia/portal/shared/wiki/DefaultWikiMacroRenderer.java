/*
 * Default renderer for wiki macros in the editor. Each macro is shown as an image whose path is
 * chosen from the macro name, and a double macro also renders its children followed by a closing
 * image. The class also supplies a CSS bundle loaded on first use, helpers that write values and
 * enum ids into an XMLBuilder, a lookup of the current project id, and a confirmation prompt for
 * discarding changes.
 */
package com.cydevia.portal.shared.wiki;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultWikiMacroRenderer implements IWikiMacroRenderer {
    public interface CSS extends CssResource {
        String LabelStyleClass();

        String width300pxInput();

        String TableHeaderCell();

        String TableCell();

        String Table();

        String width80percent();

        String inputStyle();

        String width200px();

        String width80px();

        String width100px();

        String TableHeaderCellNoBorder();

    }

    protected interface CssBundle extends ClientBundle {
        @Source("DefaultWikiMacroRenderer.css")
        CSS css();
    }

    private static CssBundle CSSB;

    /**
     * Creates the bundle on the first call and injects its styles once; later calls return the
     * same CSS.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * Macro names that have their own icon, checked by getImagePath.
     */
    private static final Set<String> specificMacroImages = new LinkedHashSet<String>();
    static {
        specificMacroImages.add("announcements");
        specificMacroImages.add("fact");
        specificMacroImages.add("latestbuild");
        specificMacroImages.add("module");
        specificMacroImages.add("module-property");
        specificMacroImages.add("module-workitems");
        specificMacroImages.add("project");
        specificMacroImages.add("project-property");
        specificMacroImages.add("projectgroup-property");
        specificMacroImages.add("timepoint");
        specificMacroImages.add("toc");
        specificMacroImages.add("user");
        specificMacroImages.add("users");
        specificMacroImages.add("workitem");
        specificMacroImages.add("workitems");
        specificMacroImages.add("pages");
    }

    @Override
    public void render(IHTMLBuilder builder, WikiMacro macro) {
        String name = macro.getName();
        // The image description is the macro name, followed by ": " and the unparsed parameters
        // when there are any. For example, toc with parameters "2" gives "toc: 2".
        String imageDescription = name;
        if (macro.getUnparsedParameters() != null) {
            imageDescription += ": " + macro.getUnparsedParameters();
        }
        // The macro's parameter map is encoded through WikiEditHelper into the image, tagged as
        // "macro" to mark the start.
        builder.appendImage(getImagePath(name, false), null, null, imageDescription, WikiEditHelper.createIDParamStr(builder, "macro", macro.createParamsMap()));
        // For a double macro, the children are rendered between the start image and a closing
        // image tagged "macro_end".
        if (macro.isDoubleMacro()) {
            macro.renderChildren(builder);
            Map<String, String> paramsEnd = new LinkedHashMap<String, String>();
            // The closing image carries only the macro name as its parameter.
            paramsEnd.put("name", name);
            builder.appendImage(getImagePath(name, true), null, null, "end: "+name, WikiEditHelper.createIDParamStr(builder, "macro_end", paramsEnd));
        }
    }

    /**
     * An end image always uses the generic icon. For a start image, "createprojectbutton" gets its
     * own PNG, and a name in specificMacroImages such as "toc" maps to
     * /cydevia/ria/images/wiki/macro_toc.gif. Any other name falls back to the generic icon.
     */
    protected String getImagePath(String name, boolean end) {
        if (end) {
            return "/cydevia/ria/images/wiki/macro.gif";
        }
        if ("createprojectbutton".equals(name)) {
            return "/cydevia/ria/images/wiki/CreateProjectVisibleButton.png";
        }
        if (specificMacroImages.contains(name)) {
            return "/cydevia/ria/images/wiki/macro_" + name + ".gif";
        }
        return "/cydevia/ria/images/wiki/macro.gif";
    }

    /**
     * Writes an elemName element with one subKey child per option id. Each option must be a
     * JSEnumOption; null options and options without an id are skipped. upOneLevel then returns
     * the builder to the level it started at.
     */
    protected void addEnumOptionsList(XMLBuilder xmlBuilder, String elemName, List<IJSListItem> options, String subKey) {
        xmlBuilder.addBelow(elemName);
        for (IJSListItem option : options) {
            JSEnumOption select = (JSEnumOption) option;
            if (select != null && select.id != null) {
                addElementValue(xmlBuilder, subKey, select.id);
            }
        }
        xmlBuilder.upOneLevel();
    }

    /**
     * Opens elemName, writes value inside it and steps back up, so the builder ends at the level
     * where it began.
     */
    protected void addElementValue(XMLBuilder xmlBuilder, String elemName, String value) {
        xmlBuilder.addBelow(elemName);
        xmlBuilder.addValue(value);
        xmlBuilder.upOneLevel();
    }

    protected String getProjectId() {
        // Reads the project id from the scope of the navigation controller's current context.
        return NavigationControler.getInstance().getCurrentContext().getScope().getProjectId();
    }

    @Override
    public boolean checkDiscardChanges() {
        // Returns true without showing any prompt.
        return true;
    }
    
    protected boolean askForConfirmation() {
        // Shows a confirmation with the localized discard-changes message and returns its answer.
        return JSSharedUtil.confirm(Localization.getString("form.message.discardChanges"), true);
    }

}
