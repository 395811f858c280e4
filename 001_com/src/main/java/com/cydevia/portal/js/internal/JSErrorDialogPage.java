package com.cydevia.portal.js.internal;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.InvocationException;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.rpc.StatusCodeException;
import com.google.web.bindery.event.shared.UmbrellaException;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.client.UIFriendlyException;
import com.cydevia.alm.ui.client.UISendableException;
import com.cydevia.alm.ui.client.debug.DebugService;
import com.cydevia.alm.ui.client.debug.DebugServiceAsync;
import com.cydevia.alm.ui.client.navigation.IJSErrorReportingService;
import com.cydevia.alm.ui.client.navigation.IJSErrorReportingServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.forms.JSValueList;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.ClipboardTool;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSLogger;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JTextArea;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSErrorDialogPage extends HTMLJsContainerWidget {
    
    /**
     * Creates the CSS bundle on the first call and injects its stylesheet then. Later calls reuse
     * the cached bundle, so the stylesheet is injected only once per page.
     */
    public static final CSS css() {
        
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        
        return CSSB.css();
    }
    
    private static CssBundle CSSB;
    
    /**
     * Class names from JSErrorDialogPage.css, used for the report fields, the report header, the
     * scroll pane and the summary message div.
     */
    public interface CSS extends CssResource {
        
        String UserMsg();
        
        String ReportHeader();
        
        String Reporter();
        
        String PaneCss();

        String error_message();
        
    }
    
    protected interface CssBundle extends ClientBundle {
        
        @Source("JSErrorDialogPage.css")
        CSS css();
    }

    /**
     * Each constant supplies the label text that handleError2 writes before the message. The
     * friendly server type returns an empty label, so only its message shows. The communication
     * label is the only other one without a trailing colon.
     */
    public enum ErrorType implements IsSerializable {
        
        ERR_TYPE_SERVER {
            @Override
            public String getLabelKey() {
                return Localization.getString("dialog.error.server") + Localization.getString("definition.colon");
            }
        },
        
        ERR_TYPE_CLIENT {
            @Override
            public String getLabelKey() {
                return Localization.getString("error.client") + Localization.getString("definition.colon");
            }
        },
        
        ERR_TYPE_COMMUNICATION {
            @Override
            public String getLabelKey() {
                return Localization.getString("dialog.error.communication");
            }
        },

        ERR_TYPE_SERVER_FRIENDLY {
            @Override
            public String getLabelKey() {
                return "";
            }
        },
        
        ERR_TYPE_UNKNOWN {
            @Override
            public String getLabelKey() {
                return Localization.getString("error.unknown") + Localization.getString("definition.colon");
            }
        },
        
        ;
        
        /**
         * Returns already localized text, not a key.
         */
        public abstract String getLabelKey();
    }
    
    private HTMLRPCAwareContainer container;
    private HTMLComposite composite;
    private HTMLScrollPane scrollPane;
    private JSToolbar toolbar;
    private String spanId;
    private ToolbarButton sendButton;
    private ToolbarButton copyButton;
    private ToolbarButton closeButton;
    private ToolbarButton detailsButton;
    private ToolbarButton sendReportButton;
    /**
     * These static fields are shared by all instances and are filled by initDataLoaded. A null
     * errorReportEmail is read by handleSendShow as "report data not loaded yet".
     */
    public static String errorReportEmail;
    public static String cydeviaVersion;
    public static String cydeviaVersionName;
    public static String buildID;
    public static boolean hideErrorDialogs;
    public static boolean allowSendErrorReport;
    public static String productName;
    public static String userLicense;
    
    private final DebugServiceAsync debugService;
    private final IJSErrorReportingServiceAsync reportingService;

    private JTextBox reporter;
    private JTextArea userMsg;

    /**
     * closeCallback may be null. In that case no close button is added, and a successful send or
     * copy closes nothing.
     */
    public JSErrorDialogPage(IJSCallback closeCallback) {
        
        this.closeCallback = closeCallback;
        
        debugService = CydeviaRPCRB.setTo(GWT.create(DebugService.class));
        reportingService = CydeviaRPCRB.setTo(GWT.create(IJSErrorReportingService.class));
        
        container = new HTMLRPCAwareContainer();
        // The RPC-aware container is the root widget. render delegates to it, and the RPC
        // callbacks below are bound to it.
        registerChild(container);

        composite = new HTMLComposite();
        composite.setLayout(new JSBorderLayout(null, "table-layout:fixed;"));
        container.setContent(composite);

        scrollPane = new HTMLScrollPane();
        scrollPane.setCssClass(css().PaneCss());
        composite.addChild(scrollPane, new BorderLayout.Data("middle"));

        toolbar = new JSToolbar();
        toolbar.setCssClass(JSToolbar.css().CssNoBackground());
        composite.addChild(toolbar, new BorderLayout.Data("bottom"));

        // The send and copy buttons start hidden. updateButtons shows at most one of them, and
        // only in report mode.
        sendButton = new ToolbarButton(
                Localization.getString("dialog.error.send"),
                null, 
                null, 
                new IJSEventHandler() {

                    public void handleEvent(Event event, Node target) {
                        sendErrorReport();
                    }
                },
                false
        );
        toolbar.addControl(sendButton);
        sendButton.setVisible(false);

        copyButton = new ToolbarButton(Localization.getString("dialog.clipboardAction.title.copy"),
                null, 
                null, 
                new IJSEventHandler() {
                    public void handleEvent(Event event, Node target) {
                        copyErrorReport();
                    }
                },
                false
        );
        toolbar.addControl(copyButton);
        copyButton.setVisible(false);

        if (this.closeCallback != null) {
            closeButton = new ToolbarButton(Localization.getString("dialog.error.ok"),
                null, 
                null, 
                new IJSEventHandler() {
    
                    public void handleEvent(Event event, Node target) {
                        closeCallback.callBack();
                    }
                },
                false
            );
            toolbar.addControl(closeButton);
        }
        
        detailsButton = new ToolbarButton(Localization.getString("dialog.error.showDetails"),
                null, 
                null, 
                new IJSEventHandler() {
    
                    public void handleEvent(Event event, Node target) {
                        showDetails();
                    }
                },
                false
            );
        toolbar.addControl(detailsButton);

        // Opens the report page, loading the shared report data first if needed.
        sendReportButton = new ToolbarButton(Localization.getString("dialog.error.sendErrorReport"),
            null, 
            null, 
            new IJSEventHandler() {

                public void handleEvent(Event event, Node target) {
                    handleSendShow();
                }
            },
            false
        );
        toolbar.addControl(sendReportButton);
    }
    
    /**
     * If initDataLoaded has never run, errorReportEmail is still null. In that case the report
     * data is fetched first, stored in the static fields, and the page is then shown from the RPC
     * callback.
     */
    protected void handleSendShow() {
        if (errorReportEmail != null) {
            showSendErrorReportPage();
        } else {
            reportingService.getErrorReportData(new RPCRegisteredCallback<InitData>() {
                @Override
                public void callback(InitData result) {
                    initDataLoaded(result);
                    showSendErrorReportPage();
                }
            });
        }
    }

    /**
     * Copies the server-provided report settings into the static fields, overwriting any earlier
     * values for all instances.
     */
    public static void initDataLoaded(InitData data) {
        errorReportEmail = data.errorReportEmail;
        cydeviaVersion = data.cydeviaVersion;
        cydeviaVersionName = data.cydeviaVersionName;
        buildID = data.buildID;
        hideErrorDialogs = data.hideErrorDialogs;
        allowSendErrorReport = data.allowSendErrorReport;
        productName = data.productName;
        userLicense = data.userLicense;
    }

    /** 
     * Returns true for errors for which no error report is offered.
     */
    public static boolean isErrorWithoutSendReport(Throwable error) {
        // The checks run in this order. A 503 always returns true. A 500 returns true only when
        // its response body is non-null and does not start with ERR_PREFIX. For example,
        // "MSG:Quota exceeded" returns true, while "ERR:..." or a null body returns false. Any
        // other status returns false. InvocationException and UIFriendlyException return true, and
        // everything else returns false.
        if (error instanceof StatusCodeException) {
            StatusCodeException statusCodeException = (StatusCodeException) error;
            String errorMessage = ((StatusCodeException) error).getEncodedResponse();
            int status = statusCodeException.getStatusCode();
            if (status == 503 ||
                (status == 500 && !(errorMessage == null || errorMessage.startsWith(ERR_PREFIX)))) {
                return true;
            } else {
                return false;
            }
        } else if (error instanceof InvocationException ||
                isUIFriendlyException(error)) {
            return true;
        }
        return false;
    }
    
    public static boolean isUIFriendlyException(Throwable error) {
        return error instanceof UIFriendlyException;
    }
    
    /**
     * Switches the toolbar between summary mode (false) and report mode (true). In report mode,
     * the send button shows when a report email is configured and the copy button when it is not.
     * The close button is relabelled for the mode.
     */
    private void updateButtons(boolean sendErrorMode) {
        sendButton.setVisible(sendErrorMode && !isEmptyErrorReportMail());
        copyButton.setVisible(sendErrorMode && isEmptyErrorReportMail());
        if (closeButton != null) {
            closeButton.setLabel(sendErrorMode ? Localization.getString("dialog.error.close") : Localization.getString("dialog.error.ok"));
        }
        // Communication errors are excluded from reporting by their type as well. This also covers
        // StatusCodeExceptions with non-500 statuses, which isErrorWithoutSendReport does not
        // flag.
        boolean errorWithoutSend = isErrorWithoutSendReport(lastError) || lastErrorType == ErrorType.ERR_TYPE_COMMUNICATION;
        // Details are offered while lastDetails is still null (not loaded yet) or non-empty. They
        // are hidden when handleError has set them to "", as for friendly server messages and
        // invocation failures.
        detailsButton.setVisible(!sendErrorMode && (lastDetails == null || lastDetails.length() > 0));
        // The report button needs a reportable error. It also needs error dialogs to be shown,
        // unless sending reports is explicitly allowed anyway.
        sendReportButton.setVisible(!sendErrorMode && !errorWithoutSend &&
                                    (!hideErrorDialogs || allowSendErrorReport));
    }

    /**
     * Blank or whitespace-only addresses count as empty, so a configured "  " leads to clipboard
     * mode.
     */
    private boolean isEmptyErrorReportMail() {
        return errorReportEmail == null || errorReportEmail.trim().isEmpty();
    }
    
    private String getMessage() {
        return Localization.getString("dialog.error.describeErrorOccurrence");
    }
    
    /**
     * Makes sure lastDetails is filled before the report page renders. Details are loaded first
     * when they are still null.
     */
    protected void showSendErrorReportPage() {
        if (lastDetails != null) {
            showSendErrorReportPage2(InitData.nodeId); // second phase to emulate condition in callback
        } else {
            IJSCallback callback = new IJSCallback() {
                @Override
                public void callBack() {
                    showSendErrorReportPage2(InitData.nodeId);
                }
            };
            loadDetails(callback);
        }
    }

    /**
     * Builds the report page as HTML into the scroll pane. It reads the last* fields, the static
     * product fields and the current user.
     */
    protected void showSendErrorReportPage2(String nodeId) {
        // Falls back to the top navigation instance's user when the current one has none. The
        // email is empty if neither has a user.
        JSUser currentUser = NavigationControler.getInstance().getCurrentUser();
        if (currentUser == null) {
            currentUser = NavigationControler.getTopInstance().getCurrentUser();
        }
        String userEmail = currentUser != null ? currentUser.getEmail() : "";
        // The reporter and message widgets are created and registered only on the first call.
        // Later calls just reset their values, so text typed for an earlier report is replaced.
        if (reporter == null) {
            reporter = new JTextBox("reporter", userEmail, false, false, css().Reporter());
            registerChild(reporter);
            userMsg = new JTextArea("userMsg", getMessage(), 0, 10, css().UserMsg());
            registerChild(userMsg);
        } else {
            reporter.setValue(userEmail);
            userMsg.setValue(getMessage());
        }
        
        IHTMLJsBuilder builder;
        // Buttons switch to report mode before the content is replaced.
        updateButtons(true);
        
        builder = new HTMLBuilder();
        builder.appendElementStart("span", css().ReportHeader(), null, null);
        if (errorReportEmail != null && !errorReportEmail.trim().isEmpty()) {
            builder.appendText(Localization.getString("dialog.error.errorWillBeSentTo") +
                            Localization.getString("definition.colon") + " ");
            builder.appendText(errorReportEmail);
        } else {
            builder.appendText(Localization.getString("dialog.error.copyToClipboard.title"));
        }
        builder.appendHTML("</span>");
        builder.appendHTML("<br/><br/>");
        
        builder.appendTable("1", "1", null, null);
        // Reporter and message rows appear only in send mode, because the clipboard copy sends no
        // user message and does not read the reporter field.
        if (!isEmptyErrorReportMail()) {
            builder.appendHTML("<tr>");
            builder.appendElementStart("td", "cydevia-NameCell", null, null);
            builder.appendHTML(JSValueList.REQUIRED_ASTERISK);
            builder.appendText(Localization.getString("dialog.error.reporter") +
                               Localization.getString("definition.colon"));
            builder.appendHTML("</td><td>");
                 reporter.render(builder);
            builder.appendHTML("</td></tr><tr>");
            
            builder.appendElementStart("td", "cydevia-NameCell", null, null);
            builder.appendText(Localization.getString("definition.message") +
                               Localization.getString("definition.colon"));
            builder.appendHTML("</td><td>");
                 userMsg.render(builder);
            builder.appendHTML("</td></tr><tr>");
        }

        // Each renderValueRow call adds one label/value row. The node row is skipped when the node
        // id is null.
        renderValueRow(builder, Localization.getString("definition.url") + 
                                Localization.getString("definition.colon"), getUrl());
        renderValueRow(builder, Localization.getString("definition.time") + 
                                Localization.getString("definition.colon"), lastTime);
        if (nodeId != null) {
            renderValueRow(builder, Localization.getString("portal.footer.node") + 
                                    Localization.getString("definition.colon"), nodeId);
        }
        renderValueRow(builder, Localization.getString("dialog.error.browser") + 
                                Localization.getString("definition.colon"), getBrowser());
        renderValueRow(builder, Localization.getString("dialog.error.clientPermutation") + 
                                Localization.getString("definition.colon"), GWT.getPermutationStrongName());
        renderValueRow(builder, Localization.getString("dialog.error.productName") +
                                Localization.getString("definition.colon"), productName);

        // The version row is written inline because its value is formatted from three static
        // fields through the dialog.error.build message.
        builder.appendElementStart("td", "cydevia-NameCell", null, null);
        builder.appendText(Localization.getString("dialog.error.productVersion") +
                           Localization.getString("definition.colon"));
        builder.appendHTML("</td>");
        builder.appendElementStart("td", CssFonts.css().basic(), null, null);
        builder.appendText(Localization.getString("dialog.error.build", 
                                                   cydeviaVersionName, 
                                                   cydeviaVersion, 
                                                   buildID));
        builder.appendHTML("</td></tr>");
        renderValueRow(builder, Localization.getString("dialog.error.usersLicense") +
                                Localization.getString("definition.colon"), userLicense);
        renderValueRow(builder, Localization.getString("dialog.error.errorMessage")
                + Localization.getString("definition.colon"), lastMessage);
        builder.appendHTML("<tr>");
        builder.appendElementStart("td", "cydevia-NameCell", null, null);
        builder.appendText(Localization.getString("definition.details")
                + Localization.getString("definition.colon"));
        builder.appendHTML("</td>");
        builder.appendElementStart("td", CssFonts.css().basic(), null, null);
        // lastDetails is escaped with formatting here, while showDetails2 may sanitize HTML
        // details instead.
        builder.appendHTML(HTMLBuilder.escapeWithFormatting2(lastDetails));
        builder.appendHTML("</td></tr>");
        builder.appendHTML("</table>");
        
        // After replacing the content, the layout is refreshed and the scroll position is reset,
        // so an earlier scroll offset does not carry over to the new page.
        scrollPane.setHTMLContent(builder.toString());
        this.sizeChanged();
        
        scrollPane.getJDOM().setScrollTop(0);
        scrollPane.getJDOM().setScrollLeft(0);
    }

    /**
     * Both label and value go through appendText, so they are treated as text, not markup.
     */
    private void renderValueRow(IHTMLJsBuilder builder, String label, String value) {
        builder.appendHTML("<tr>");
        builder.appendElementStart("td", "cydevia-NameCell", null, null);
        builder.appendText(label);
        builder.appendHTML("</td>");
        builder.appendElementStart("td", CssFonts.css().basic(), null, null);
        builder.appendText(value);
        builder.appendHTML("</td></tr>");
    }
    
    /**
     * Precondition: reporter and userMsg exist. That holds because the send button only becomes
     * visible after showSendErrorReportPage2 has created them. On success the user is alerted and
     * the dialog is closed if a close callback exists.
     */
    protected void sendErrorReport() {
        reportingService.sendErrorReport(lastMessage, 
                lastDetails, 
                lastTime, 
                userMsg.getValue(),  
                getUrl(),
                getBrowser(),
                productName,
                userLicense,
                reporter.getValue(),
                GWT.getPermutationStrongName(),
                new RPCRegisteredCallback<Void>() {
                    public void callback(Void data) {
                        JSSharedUtil.alert(Localization.getString("dialog.error.reportSentSuccessfully"));
                        if (closeCallback != null) {
                          closeCallback.callBack();
                        }
                    }
                });
    }

    /**
     * The server builds the report text from the same fields as sendErrorReport, with null in
     * place of the user message and no reporter. The result is copied to the clipboard, and the
     * dialog closes once the copy's completion callback runs.
     */
    private void copyErrorReport() {
        reportingService.getErrorReport(lastMessage, 
                lastDetails, 
                lastTime, 
                null,
                getUrl(), 
                getBrowser(),
                productName,
                userLicense,
                GWT.getPermutationStrongName(),
                new RPCRegisteredCallback<String>() {
            @Override
            public void callback(String result) {
                ClipboardTool.copyTextToClipBoard(result, new Runnable() {
                    public void run() {
                        if (closeCallback != null) {
                            closeCallback.callBack();
                        }
                    }
                });
            }
        });
        
    }

    private String getBrowser() {
        return Window.Navigator.getUserAgent();
    }

    private String getUrl() {
        return Window.Location.getHref();
    }
    
    /**
     * Like showSendErrorReportPage, this ensures details are loaded and then renders them into the
     * hidden span.
     */
    protected void showDetails() {
        if (lastDetails != null) {
            showDetails2(); // second phase to emulate condition in callback
        } else {
            IJSCallback callback = new IJSCallback() {
                @Override
                public void callBack() {
                    showDetails2();
                }
            };
            loadDetails(callback);
        }
    }

    private void loadDetails(final IJSCallback callback) {
        if (lastError instanceof UISendableException) {
            UISendableException exception = (UISendableException) lastError;
            lastDetails = exception.getStacktrace();
            callback.callBack();
        } else {
            debugService.deObfuscateStackTrace(GWT.getModuleName(), 
                    GWT.getPermutationStrongName(),
                    CydeviaGWTUtil.getStacktrace2(lastError),
                    new RPCWidgetCallback<ArrayList<StackTraceElement>>(null, container, false) {
            
                        @Override
                        public void callback(ArrayList<StackTraceElement> result) {
                            // The details start with the first line, then one "\n    at frame" per
                            // element. For an IllegalStateException with message "bad state" this
                            // gives "java.lang.IllegalStateException: bad state\n\n    at ...".
                            lastDetails = getFirstLine();
                
                            for (StackTraceElement each : result) {
                                lastDetails += "\n    at " + each.toString();
                            }
                
                            callback.callBack();
                        }
            
                @Override
                public boolean handleError(Throwable caught) {
                    lastDetails = getFirstLine() + "\n" + CydeviaGWTUtil.getStacktrace(lastError);
                    callback.callBack();
                    return true;
                }
            
                // Uses the exception class name, with ": message" appended only when the message
                // is non-blank. A null lastError gives the localized unknown-class text.
                private String getFirstLine() {
                    String className = Localization.getString("dialog.error.unknownClass");
                    String message = null;
            
                    if (lastError != null) {
                        className = lastError.getClass().getName();
                        message = lastError.getMessage();
                    }
                    
                    if (message == null || message.trim().length() == 0) {
                        return className + "\n";
                    } else {
                        return className + ": " + message + "\n"; 
                    }
                }
            });
        }
    }

    /**
     * Details containing "<html><head>" are treated as an HTML page, such as a server response
     * body kept as details, and are sanitized. Anything else is escaped. The result is written
     * into the span made by handleError2 and shown inline. If that span is not in the document,
     * nothing is rendered.
     */
    protected void showDetails2() {
        IHTMLJsBuilder builder;
        boolean isHtmlDetails = (lastDetails != null ? lastDetails.contains("<html><head>") : false);
        
        builder = new HTMLBuilder();
        builder.appendHTML("<br/><br/>");
        builder.appendText(Localization.getString("definition.details") +
                           Localization.getString("definition.colon"));
        builder.appendHTML("<br/><br/>");
        builder.appendHTML(isHtmlDetails ? SimpleHtmlSanitizer.sanitizeHtml(lastDetails).asString() : HTMLBuilder.escapeWithFormatting2(lastDetails));
        if (getSpan() != null) {
            getSpan().getStyle().setDisplay(Style.Display.INLINE);
            getSpan().setInnerHTML(builder.toString());
        }
    }

    /**
     * Cached lookup of the details span. handleError2 resets it to null whenever it creates a new
     * span id.
     */
    private Element span;

    private IJSCallback closeCallback;
    
    /**
     * The element is looked up once and cached. A later handleError2 call assigns a new spanId
     * and clears the cache, so the new element is looked up.
     */
    private Element getSpan() {
        if (span == null) {
            span = Document.get().getElementById(spanId);
        }
        return span;
    }

    public void render(IHTMLJsBuilder builder) {
        container.render(builder);
    }
    
    /**
     * State of the error currently shown. handleError overwrites all of it for each new error.
     */
    private Throwable lastError;
    private String lastMessage;
    private String lastDetails;
    private String lastTime;
    private ErrorType lastErrorType;
    
    /**
     * Prefixes the server puts on the body of a 500 response. MSG marks a message meant for the
     * user, and ERR marks a length-prefixed message followed by details.
     */
    public static final String MSG_PREFIX = "MSG:";
    public static final String ERR_PREFIX = "ERR:";

    /**
     * Returns false when the error is dropped: RangyErrorHandler accepted it outside send-page
     * mode, or it is a status 0 communication failure. It returns true once the error is stored
     * and rendered, either as the report page or as the summary.
     */
    private boolean handleError(@NotNull Throwable error, boolean openSendPage) {
        if (!openSendPage && RangyErrorHandler.handle(error)) {
            return false; //suppressed
        }
        
        lastError = error;
        
        // Must run after lastError is set and before the message is read. The message and type
        // then come from the first cause.
        handleUmbrellaException();
        error = lastError;
        
        // A blank message falls back to the exception class name.
        lastMessage = error.getMessage();
        if (lastMessage == null || lastMessage.trim().length() == 0) {
            lastMessage = error.getClass().getName();
        }
        // Details reset to null so they load lazily, and the type defaults to client until a
        // branch below changes it.
        lastDetails = null;
        lastErrorType = ErrorType.ERR_TYPE_CLIENT;
        JSErrorDialog.getInstance().updateLabel(false);
        // The assignment inside the condition replaces lastMessage with the response body for any
        // StatusCodeException. If that body is null, none of the branches below match, and
        // lastMessage stays null.
        if (error instanceof StatusCodeException
                && (lastMessage = ((StatusCodeException) error).getEncodedResponse()) != null) {
            StatusCodeException statusCodeException = (StatusCodeException) error;
            int statusCode = statusCodeException.getStatusCode();
            if (statusCode == 500 && lastMessage.startsWith(MSG_PREFIX)) { 
                // exception formatted for user
                lastErrorType = ErrorType.ERR_TYPE_SERVER_FRIENDLY;
                // The prefix is stripped, and details are set to "" so no details button is
                // offered.
                lastMessage = lastMessage.substring(MSG_PREFIX.length());
                lastDetails = "";
                JSErrorDialog.getInstance().updateLabel(true);
            } else if (statusCode == 500 && lastMessage.startsWith(ERR_PREFIX)) { 
                // exception thrown by server
                lastErrorType = ErrorType.ERR_TYPE_SERVER;
                // Format: "ERR:" + message length + "\n" + message + details. For
                // "ERR:5\nhello\nstack", index is 5 and the length is 5, so detailsStart is 11.
                // The message becomes "hello" and the details become "stack" after trimming.
                int index = lastMessage.indexOf('\n');
                String lengthStr = lastMessage.substring(ERR_PREFIX.length(), index);
                try {
                    int length = Integer.parseInt(lengthStr);
                    int detailsStart = index + length + 1;
                    // When the length is negative, past the end or not a number, the whole body
                    // stays as the message and the details stay null.
                    if (length >= 0 && detailsStart <= lastMessage.length()) {
                        lastDetails = lastMessage.substring(detailsStart).trim();
                        lastMessage = lastMessage.substring(index, detailsStart).trim();
                    }
                } catch (NumberFormatException ignored) {
                    // nop
                }
            } else { // other StatusCodeException
                // For other statuses the body becomes the details and the message is left empty.
                // Status 0 returns before lastTime is set or anything is rendered.
                lastErrorType = ErrorType.ERR_TYPE_COMMUNICATION;
                lastDetails = lastMessage;
                lastMessage = "";
                if (statusCode == 0) { 
                    //exclude the case of losing connection because it is
                    //handled by the "dialog.error.timeoutExpired" message
                    return false;
                }
            }
        } else if (error instanceof InvocationException) {
            lastErrorType = ErrorType.ERR_TYPE_COMMUNICATION;
            lastDetails = "";
            lastMessage = "";
        } else if (lastMessage != null && lastMessage.length() > 100 && lastMessage.contains("stack:")) {
            int index = lastMessage.indexOf("stack:");
            lastMessage = lastMessage.substring(0, index);
        }
        if (isUIFriendlyException(error)) {
            JSErrorDialog.getInstance().updateLabel(true);
        }
        // This timestamp is the time shown on the report page and sent with the report or copy.
        lastTime = JSSharedUtil.formatDateAndTime(new Date());
        
        if (openSendPage) {
            showSendErrorReportPage();
        } else {
            handleError2();
        }
        
        return true;
    }
    
    /**
     * Replaces an UmbrellaException in lastError with the first cause its set yields. A null or
     * empty set leaves the umbrella itself.
     */
    private void handleUmbrellaException() {
        if (lastError instanceof UmbrellaException) {
            //just take the first cause
            UmbrellaException umbrella = (UmbrellaException) lastError;
            Set<Throwable> causes = umbrella.getCauses();
            if (causes != null && !causes.isEmpty()) {
                lastError = causes.iterator().next();
            }
        }
    }

    /**
     * Renders the summary: the type label, the message, and an empty hidden span whose generated
     * id is kept in spanId for showDetails2.
     */
    private void handleError2() {
        updateButtons(false);
        IHTMLJsBuilder builder = new HTMLBuilder();
        builder.appendElementStart("div", css().error_message(), "padding:5px;", HTMLBuilder.createIdParamString("error_message"));
        if (lastErrorType != null) {
            builder.appendText(lastErrorType.getLabelKey());
            builder.appendHTML("<br/><br/>");
        }
        builder.appendText(lastMessage);
        spanId = builder.appendElementStart("span", null, 
                                            "display:none;", null, true,
                                            null); 
        // Clears the cached span so that getSpan looks up the newly generated id.
        span = null;

        builder.appendHTML("</span>");

        builder.appendHTML("</div>");
        
        scrollPane.setHTMLContent(builder.toString());
    }

    /**
     * Replaces only the content with the timeout text. The buttons and the last* state are left as
     * they were.
     */
    public void handleTimeout() {
        scrollPane.setHTMLContent(HTMLBuilder.escape2(Localization.getString("dialog.error.timeoutExpired")));
    }

    /**
     * The callback runs only if the error was not dropped and the stack check does not match a
     * suppressed frame.
     */
    public void handleError(@NotNull Throwable error, boolean openSendPage, @NotNull IJSCallback callback) {
        if (handleError(error, openSendPage)) {
            checkSuppressedError(error, callback);
        }
    }

    private void checkSuppressedError(@NotNull final Throwable error, @NotNull final IJSCallback callback) {
        debugService.deObfuscateStackTrace(GWT.getModuleName(),
                GWT.getPermutationStrongName(),
                CydeviaGWTUtil.getStacktrace2(error),
                new RPCWidgetCallback<ArrayList<StackTraceElement>>(null, container, false) {
                    @Override
                    public void callback(ArrayList<StackTraceElement> stackTrace) {
                        String suppressedError = getSuppressedError(stackTrace);
                        if (suppressedError != null) {
                            JSLogger.info("Suppressed exception was thrown: " + suppressedError, error);
                        } else {
                            callback.callBack();
                        }
                    }

                    @Override
                    public boolean handleError(Throwable caught) {
                        callback.callBack();
                        return true;
                    }
                });
    }

    @NotNull
    private static final Set<String> SUPPRESSED_ERRORS = new HashSet<String>(Arrays.asList(
            "com.google.gwt.event.shared.HandlerManager.$fireEvent(HandlerManager.java:117)"
    ));

    /**
     * Returns the top frame's string when it is listed. It returns null for a null or empty trace
     * or an unlisted frame.
     */
    @Nullable
    private String getSuppressedError(@Nullable Collection<StackTraceElement> stackTrace) {
        if (stackTrace != null && !stackTrace.isEmpty()) {
            String element = stackTrace.iterator().next().toString();
            if (SUPPRESSED_ERRORS.contains(element)) {
                return element;
            }
        }
        return null;
    }

}
