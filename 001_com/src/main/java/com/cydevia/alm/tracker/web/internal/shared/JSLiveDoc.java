package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A live document (Word or Excel file holding work items) as the client shows it.
 */
public class JSLiveDoc implements IsSerializable {

    private static final String ICON_PATH = "/cydevia/ria/images/documents/";

    private String id;
    private String documentFormat;
    private boolean valid;
    private int workItemCount;
    private int temporaryObjectCount;
    private String webDavUrl;
    private String revision;
    private String svnUrl;
    private boolean cannotCreate;
    private boolean cannotModify;

    /**
     * GWT RPC needs the no-argument constructor to build instances on either side.
     */
    public JSLiveDoc() {
    }

    /**
     * Icon of a document format ("word", "excel", ...); unknown formats get the generic icon.
     */
    public static String getIconUrl(String documentFormat, boolean big) {
        // Only "word" and "excel" get an icon of their own; null or any other format gets the
        // generic one.
        String type = "word".equals(documentFormat) || "excel".equals(documentFormat) ? documentFormat : "generic";
        // For example, ("excel", true) gives "/cydevia/ria/images/documents/type_big_excel.gif"
        // and ("pdf", false) gives ".../type_generic.gif".
        return ICON_PATH + (big ? "type_big_" : "type_") + type + ".gif";
    }

    /**
     * Small icon of Word documents.
     */
    public static String getWordIconUrl() {
        return getIconUrl("word", false);
    }

    /**
     * Small icon of Excel documents.
     */
    public static String getExcelIconUrl() {
        return getIconUrl("excel", false);
    }

    public String getIconUrl() {
        return getIconUrl(documentFormat, false);
    }

    public String getBigIconUrl() {
        return getIconUrl(documentFormat, true);
    }

    /**
     * The document's file name.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The label is the id, that is, the file name.
     */
    public String getLabel() {
        return id;
    }

    public String getDocumentFormat() {
        return documentFormat;
    }

    public void setDocumentFormat(String documentFormat) {
        this.documentFormat = documentFormat;
    }

    /**
     * Whether the document could be read; counts are -1 when not.
     */
    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public int getWorkItemCount() {
        return workItemCount;
    }

    public void setWorkItemCount(int workItemCount) {
        this.workItemCount = workItemCount;
    }

    public int getTemporaryObjectCount() {
        return temporaryObjectCount;
    }

    public void setTemporaryObjectCount(int temporaryObjectCount) {
        this.temporaryObjectCount = temporaryObjectCount;
    }

    public String getWebDavUrl() {
        return webDavUrl;
    }

    public void setWebDavUrl(String webDavUrl) {
        this.webDavUrl = webDavUrl;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public String getSVNUrl() {
        return svnUrl;
    }

    public void setSVNUrl(String svnUrl) {
        this.svnUrl = svnUrl;
    }

    public boolean cannotCreate() {
        return cannotCreate;
    }

    /**
     * This flag can only be set, never cleared again; a new instance starts with it false.
     */
    public void setCannotCreate() {
        this.cannotCreate = true;
    }

    public boolean cannotModify() {
        return cannotModify;
    }

    /**
     * This flag can only be set, never cleared again; a new instance starts with it false.
     */
    public void setCannotModify() {
        this.cannotModify = true;
    }
}
