package com.cydevia.alm.ws.client.types;

/**
 * Rich or plain text with its content type, as the web services send it.
 */
public class Text implements java.io.Serializable {

    /**
     * The bean mapping fills these by property name; type names the content type of content.
     */
    private String type;
    private String content;
    private boolean contentLossy;

    public Text() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isContentLossy() {
        return contentLossy;
    }

    public void setContentLossy(boolean contentLossy) {
        this.contentLossy = contentLossy;
    }
}
