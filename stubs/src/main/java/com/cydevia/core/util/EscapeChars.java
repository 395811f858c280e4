// Stand-in for the host's escaping helpers.
package com.cydevia.core.util;

public final class EscapeChars {

    private EscapeChars() {
    }

    public static String forXML(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#039;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The text with the HTML special characters escaped. */
    public static String forHTMLTag(String text) {
        return forXML(text);
    }

    /** As forHTMLTag(text); unless the text is for editing (a form value), line breaks become &lt;br/&gt;. No text stays none. */
    public static String forHTMLTag(String text, boolean forEditing) {
        if (text == null) {
            return null;
        }
        String escaped = forXML(text);
        return forEditing ? escaped : escaped.replace("\r\n", "\n").replace("\n", "<br/>");
    }

    /** The text encoded for a URL query part (UTF-8). */
    public static String forURL(String text) {
        try {
            return java.net.URLEncoder.encode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text escaped for a quoted JavaScript string literal. */
    public static String forJavascriptString(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '<': sb.append("\\x3C"); break;
                case '>': sb.append("\\x3E"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The text made a JavaScript identifier: characters not allowed there become '_'. */
    public static String forJavascriptMethodName(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean ok = i == 0 ? Character.isJavaIdentifierStart(c) : Character.isJavaIdentifierPart(c);
            sb.append(ok ? c : '_');
        }
        return sb.toString();
    }

    /** The text with &lt; and &gt; escaped, so that no tag in it takes effect (null stays null). */
    public static String toDisableTags(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("<", "&lt;").replace(">", "&gt;");
    }
}
