// Stand-in for the host's typed text (content with a MIME type such as text/plain or text/html).
package com.cydevia.core.util.types;

import java.io.Serializable;
import java.util.Objects;

public class Text implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String type;
    private final String content;
    private boolean contentLossy;

    public Text(String type, String content) {
        this.type = type;
        this.content = content;
    }

    /** The flag says whether the content lost something on the way in. */
    public Text(String type, String content, boolean contentLossy) {
        this(type, content);
        this.contentLossy = contentLossy;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    /** HTML loses its tags and entities; other text stays as it is. */
    public Text convertToPlainText() {
        if (!"text/html".equals(type)) {
            return new Text("text/plain", content);
        }
        String plain = content.replaceAll("(?s)<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&nbsp;", " ").replace("&amp;", "&");
        return new Text("text/plain", plain);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Text && Objects.equals(type, ((Text) o).type) && Objects.equals(content, ((Text) o).content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, content);
    }

    @Override
    public String toString() {
        return content;
    }

    /** Plain text escaped with line breaks as &lt;br/&gt;; HTML stays as it is. */
    public Text convertToHTML() {
        if ("text/html".equals(type)) {
            return this;
        }
        String html = content.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\r\n", "\n").replace("\n", "<br/>");
        return new Text("text/html", html);
    }

    public static Text html(String content) {
        return new Text("text/html", content);
    }

    public static Text plain(String content) {
        return new Text("text/plain", content);
    }

    public boolean isHtml() {
        return "text/html".equals(type);
    }

    public boolean isPlain() {
        return "text/plain".equals(type);
    }

    /** Whether the content lost something on the way in. */
    public boolean isContentLossy() {
        return contentLossy;
    }

    /** The rendered form of the text kept with it by a renderer (not part of the value: equals ignores it). */
    private transient String transformedContent2;

    public String getTransformedContent2() {
        return transformedContent2;
    }

    public void setTransformedContent2(String transformedContent) {
        this.transformedContent2 = transformedContent;
    }
}
