/*
 * Shared string constants for building HTML markup: bare element names, literal tag text, input
 * type values and CSS display values. The bare names are what IHTMLBuilder.appendElementStart and
 * appendElementEnd take (the layout classes pass TABLE, TR, TD and DIV this way), while the HTML_
 * strings are finished markup that is written out unchanged. Every member is a public static final
 * String, so the class holds no state.
 */
package com.cydevia.reina.web.shared.html;

public class HTMLConst {

    /**
     * Element names without angle brackets. The builder adds the brackets and any attributes, so
     * these must stay bare lowercase names.
     */
    public static final String DIV = "div";
    public static final String SPAN = "span";
    public static final String TABLE = "table";
    public static final String TBODY = "tbody";
    public static final String TR = "tr";
    public static final String TH = "th";
    public static final String TD = "td";
    public static final String BUTTON = "button";
    public static final String FORM = "form";
    public static final String IFRAME = "iframe";
    public static final String TEXTAREA = "textarea";
    public static final String A = "a";
    public static final String P = "p";
    public static final String H1 = "h1";
    public static final String H2 = "h2";
    public static final String H3 = "h3";
    public static final String H4 = "h4";
    public static final String H5 = "h5";
    public static final String H6 = "h6";
    public static final String B = "b";
    public static final String U = "u";
    public static final String I = "i";
    public static final String S = "s";
    public static final String SUP = "sup";
    public static final String SUB = "sub";
    public static final String EM = "em";
    public static final String DEL = "del";
    public static final String STRONG = "strong";
    public static final String STRIKE = "strike";
    public static final String EMBED = "embed";
    public static final String IMG = "img";
    public static final String BR = "br";
    public static final String HR = "hr";
    public static final String UL = "ul";
    public static final String OL = "ol";
    public static final String LI = "li";
    public static final String BLOCKQUOTE = "blockquote";
    public static final String PRE = "pre";
    public static final String BODY = "body";
    public static final String HEAD = "head";
    public static final String STYLE = "style";
    public static final String LABEL = "label";

    /**
     * Literal tag text with no attributes. An E before a tag name marks its closing tag, so
     * HTML_ETD is </td>. HTML_ULE, HTML_OLE and HTML_BE put the E after the name but are closing
     * tags too. Chained names join tags in the order they are named, so HTML_ETD_ETR_TR_TD closes
     * a cell and its row and then opens a new row and cell.
     */
    public static final String HTML_TABLE = "<table>";
    public static final String HTML_TABLE_TR = "<table><tr>";
    public static final String HTML_TABLE_TR_TD = "<table><tr><td>";
    public static final String HTML_TBODY = "<tbody>";
    public static final String HTML_TR = "<tr>";
    public static final String HTML_ETR = "</tr>";
    public static final String HTML_ETR_ETABLE = "</tr></table>";
    public static final String HTML_TD = "<td>";
    public static final String HTML_ETD = "</td>";
    public static final String HTML_TR_TD = "<tr><td>";
    /**
     * Opens a row, writes one empty cell and leaves the row open for more cells.
     */
    public static final String HTML_TR_TD_ETD = "<tr><td></td>";
    public static final String HTML_ETD_TD = "</td><td>";
    public static final String HTML_ETD_ETR = "</td></tr>";
    public static final String HTML_ETD_ETR_TR = "</td></tr><tr>";
    public static final String HTML_ETD_ETR_TR_TD = "</td></tr><tr><td>";
    public static final String HTML_ETD_ETR_ETABLE = "</td></tr></table>";
    /**
     * Also closes a div, so it balances only markup that opened a div before the table.
     */
    public static final String HTML_ETD_ETR_ETABLE_EDIV = "</td></tr></table></div>";
    public static final String HTML_TH = "<th>";
    public static final String HTML_ETH = "</th>";
    public static final String HTML_ETH_ETR = "</th></tr>";
    public static final String HTML_ETABLE = "</table>";
    public static final String HTML_ETBODY = "</tbody>";
    public static final String HTML_EBODY = "</body>";
    public static final String HTML_EHTML = "</html>";
    public static final String HTML_EBODY_EHTML = "</body></html>";
    public static final String HTML_SPAN = "<span>";
    public static final String HTML_ESPAN = "</span>";
    public static final String HTML_DIV = "<div>";
    public static final String HTML_EDIV = "</div>";
    public static final String HTML_EA = "</a>";
    public static final String HTML_P = "<p>";
    public static final String HTML_EP = "</p>";
    public static final String HTML_EH1 = "</h1>";
    public static final String HTML_EH2 = "</h2>";
    public static final String HTML_EH3 = "</h3>";
    public static final String HTML_EH4 = "</h4>";
    public static final String HTML_EH5 = "</h5>";
    public static final String HTML_EH6 = "</h6>";
    public static final String HTML_HR = "<hr>";
    /**
     * HTML_BR is the plain form and HTML_BRE the self-closing form; HTML_BRE_BRE is two
     * self-closing breaks in a row.
     */
    public static final String HTML_BR = "<br>";
    public static final String HTML_BRE = "<br/>";
    public static final String HTML_BRE_BRE = "<br/><br/>";
    public static final String HTML_PRE = "<pre>";
    public static final String HTML_EPRE = "</pre>";
    public static final String HTML_UL = "<ul>";
    public static final String HTML_ULE = "</ul>";
    public static final String HTML_OL = "<ol>";
    public static final String HTML_OLE = "</ol>";
    public static final String HTML_LI = "<li>";
    public static final String HTML_ELI = "</li>";
    public static final String HTML_EBLOCKQUOTE = "</blockquote>";
    public static final String HTML_B = "<b>";
    public static final String HTML_BE = "</b>";

    /**
     * These two wrap inline CSS. HTML_SPAN_STYLE_START + "color:red" + HTML_SPAN_STYLE_END gives
     * <span style="color:red">. The CSS sits inside double quotes as given, so it must not contain
     * a double quote, and the span still needs HTML_ESPAN after its content.
     */
    public static final String HTML_SPAN_STYLE_START = "<span style=\"";
    public static final String HTML_SPAN_STYLE_END = "\">";

    /**
     * Values for the type parameter of IHTMLBuilder.appendInput; each is a standard HTML input
     * type name.
     */
    public static final String INPUT_TYPE_BUTTON = "button";
    public static final String INPUT_TYPE_PASSWORD = "password";
    public static final String INPUT_TYPE_HIDDEN = "hidden";
    public static final String INPUT_TYPE_RADIO = "radio";
    public static final String INPUT_TYPE_CHECKBOX = "checkbox";
    public static final String INPUT_TYPE_RESET = "reset";
    public static final String INPUT_TYPE_FILE = "file";
    public static final String INPUT_TYPE_TEXT = "text";

    /**
     * Values for the CSS display property, without the "display:" prefix.
     */
    public static final String DISPLAY_NONE = "none";
    public static final String DISPLAY_BLOCK = "block";
}
