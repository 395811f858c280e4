package com.cydevia.reina.web.shared.html;

import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.alm.ui.shared.HasEncodedUrl;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;

import org.jetbrains.annotations.NotNull;

/**
 * Helper interface to produce string (html) information. Can create it for various output (e.g. html/wiki/PDF/rtf)
 */
public interface IHTMLBuilder extends HtmlBuilder {

    /**
     * creates an elements like <code>&lt;span class="className" style="style" params&gt;</code>
     *
     * @param name      name of element (without &lt; &gt;)
     * @param className CSS class or <code>null</code>
     * @param style     CSS style or <code>null</code>
     * @param params    additional parameters (e.g. <code>colspan="xxx" rowSpan="yyy" id="zzz"</code>)
     */
    void appendElementStart(String name, String className, String style, String params);

    /**
     * creates an hyperlink like <code>&lt;a href="url" class="className" style="style" params&gt;</code>
     *
     * @param href      url
     * @param className CSS class or <code>null</code>
     * @param style     CSS style or <code>null</code>
     * @param alt       text (alternate for tool tip)
     */
    void appendHyperlinkStart(String href, String className, String style, String alt);

    /**
     * creates an hyperlink like <code>&lt;a href="url" class="className" style="style" alt="alt" params&gt;</code>
     *
     * @param href      url
     * @param className CSS class or <code>null</code>
     * @param style     CSS style or <code>null</code>
     * @param alt       text (alternate for tool tip)
     * @param params    additional parameters (e.g. <code>onclick="xxx" onmouseover="yyy"</code>)
     */
    void appendHyperlinkStart(String href, String className, String style, String alt, String params);

    /**
     * creates an hyperlink like <code>&lt;a href="url" class="className" style="style" alt="alt" params&gt;</code>
     *
     * @param href      url, see <code>EasyURL</code>
     * @param className CSS class or <code>null</code>
     * @param style     CSS style or <code>null</code>
     * @param alt       text (alternate for tool tip)
     * @param params    additional parameters (e.g. <code>onclick="xxx" onmouseover="yyy"</code>)
     */
    void appendHyperlinkStart(HasEncodedUrl href, String className, String style, String alt, String params);

    /**
     * creates a table like <code>&lt;table width="width" cellPadding="cellPadding" cellSpacing="cellSpacing" params&gt;</code>
     *
     * @param width       (in %) or <code>null</code></br>
     * @param cellPadding (in %) or <code>null</code>
     * @param cellSpacing (in %) or <code>null</code>
     * @param extra       any extra options
     *                    (e.g. <code>borderColor = "#01FF70" borderColorDark = "#0074D9" borderColor = "#111111"</code>)
     */
    void appendTable(String width, String cellPadding, String cellSpacing, String extra);

    /**
     * creates a table like <code>&lt;table width="width" cellPadding="cellPadding" cellSpacing="cellSpacing" edit="true"&gt;</code>
     *
     * @param name        name
     * @param width       (in %) or <code>null</code></br>
     * @param cellPadding (in %) or <code>null</code>
     * @param cellSpacing (in %) or <code>null</code>
     * @param extra       any extra options
     *                    (e.g. <code>borderColor = "#01FF70" borderColorDark = "#0074D9" borderColor = "#111111"</code>)
     */
    void appendTable(String name, String width, String cellPadding, String cellSpacing, String extra);

    /**
     * creates a table cell like <code>&lt;tr class="className" style="style" params&gt;</code>
     *
     * @param className  CSS class or <code>null</code>
     * @param style      CSS style or <code>null</code>
     * @param params     any extra options (e.g. <code>onclick="xxx" onmouseover="yyy"</code>)
     * @param width      (in %) or <code>null</code></br>
     * @param height     (in %) or <code>null</code></br>
     * @param text_align text allignment or <code>null</code>
     */
    void appendCellStart(String className, String style, String params, String width, String height, String text_align);

    /**
     * creates a image with specific src url like <code>&lt;img src="src" class="className" style="style" alt = "alt"&gt;</code>
     *
     * @param src       image source
     * @param className CSS class or <code>null</code>
     * @param style     CSS style or <code>null</code>
     * @param alt       text (alternate for tool tip)
     */
    void appendImage(String src, String className, String style, String alt);

    /**
     * creates a image with specific src url and additional parameters
     *
     * @param src       image source
     * @param className CSS class or <code>null</code>
     * @param style     CSS style or <code>null</code>
     * @param alt       text (alternate for tool tip)
     * @param params    any extra options
     */
    void appendImage(String src, String className, String style, String alt, String params);

    /**
     * creates an input element (like input text) like <code>&lt;input type="type" value="value" id="id" alt="alt" border="0" name="name" align="absbottom" style="style" extraParams&gt;</code>
     *
     * @param type        type (one of INPUT_TYPE values)
     * @param name        name
     * @param value       value (for view control)
     * @param id          id
     * @param alt         alt (alternate for tool tip)
     * @param text_align  text allignment or <code>null</code>
     * @param style       CSS style
     * @param extraParams any extra options
     */
    void appendInput(String type, String name, String value, String id, String alt, String text_align, String style, String extraParams);

    /**
     * creates an check box (like radio bullet) like <code>&lt;input type="radio" name="name" value="value" list_str style="item_placement"&gt;</code> or <code>&lt;input type="checkbox" name="name" value="value" list_str style="item_placement"&gt;</code> isRadio else</code>
     *
     * @param name           name
     * @param value          value (for view control)
     * @param item_placement style or <code>null</code>
     * @param isRadio        whether element are radio bullet or check box
     * @param isChecked      is checked or not
     */
    void appendCheckBox(String name, String value, String item_placement, boolean isRadio, boolean isChecked);

    /**
     * creates an concrete form like <code>&lt;form action="action" method="method" id = "id" name="name" style="style"&gt;</code>
     *
     * @param action method
     * @param method type (typically need 'post')
     * @param id     id
     * @param name   name
     * @param style  CSS style or <code>null</code>
     */
    void appendFormStart(String action, String method, String id, String name, String style);

    /**
     * creates an concrete IFrame element like <code>&lt;iframe src="baseurl/@src" id="id" border="0" frameborder="0" style="style" scrolling="scrolling" allowTransparency="allowTransparency"&gt;</code>
     *
     * @param name              name
     * @param src               src (url)
     * @param id                id or <code>null</code>
     * @param style             style or <code>null</code>
     * @param scrolling         scrolling (e.g. auto)
     * @param allowTransparency transparent or <code>null</code>
     */
    void appendIFrameStart(String name, EasyURL src, String id, String style, String scrolling, String allowTransparency);

    /**
     * creates a textarea element
     */
    void appendTextarea(String keyValue, String id, String rows, String cols, String style, String rowm, String cols_m, String m);

    /**
     * appends pure html
     *
     * @param html html string
     */
    void appendHTML(String html);

    /**
     * creates an end element like <code>&lt;/span></code>
     *
     * @param name iname of element without &lt; =gt;
     */
    void appendElementEnd(String name);

    /**
     * appends pure text
     *
     * @param text string
     */
    void appendText(String text);

    /**
     * Environment queries let callers emit different markup per browser or per output target
     * (wiki, print, PDF, editing).
     */
    boolean isMSIE();

    boolean isFF();

    boolean isWiki();

    boolean isPrint();

    int getBrowserVersion();

    boolean isForEdit();

    boolean isForPDF();

    /**
     * Overridden to return the accumulated output and never null.
     */
    @Override
    @NotNull
    String toString();

    /**
     * Returns a fresh builder of this interface type; check canUseNewBuilder before letting it
     * stand in for this one.
     */
    @Override
    @NotNull
    IHTMLBuilder createNewBuilder();

    /**
     * clear builder
     */
    void clear();

    /**
     * @return parent widget if any, null otherwise
     */
    IHTMLJsContainerWidget getParentWidget();

    /**
     * Escaping variants differ by context: element text, text with formatting kept, or attribute
     * values; use the one matching where the string lands.
     */
    String escape(String text);

    String escapeWithFormatting(String text);

    String escapeForAttribute(String text);

    /**
     * Encodes a URL for output; separate from the escape methods, which target markup text.
     */
    String encodeURL(String url);

    /**
     * @return true if produced builder can be used instead of this one. For wiki case it should be false (for internal wiki cases)
     */
    boolean canUseNewBuilder();
}
