/*
 * Dialog page for a feedback form with name, email, company and text fields. The name and email
 * start from the current user. Pressing OK checks that name, email and text are not blank. It then
 * sends all four values through the error-reporting RPC service and closes the dialog when the
 * call succeeds. Its stylesheet comes from a client bundle that is created and injected on first
 * use.
 */
package com.cydevia.portal.js.internal;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.ui.client.navigation.IJSErrorReportingService;
import com.cydevia.alm.ui.client.navigation.IJSErrorReportingServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JTextArea;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

public class JSFeedbackPage extends AbstractDialogPage {

    public interface CSS extends CssResource {

        String Area();
    }

    protected interface CssBundle extends ClientBundle {

        @Source("JSFeedbackPage.css")
        CSS css();
    }

    /**
     * Created by css2 on first call, which also injects the stylesheet. Later calls reuse the same
     * bundle.
     */
    private static CssBundle CSSB;

    public static final CSS css2() {
        if (CSSB == null) {
            CSSB = (CssBundle) GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    private final IJSErrorReportingServiceAsync reportingService = CydeviaRPCRB.setTo((IJSErrorReportingServiceAsync) GWT
            .create(IJSErrorReportingService.class));

    private JTextBox name;
    private JTextBox email;
    private JTextBox company;
    private JTextArea text;

    /**
     * Holds the form HTML built in the constructor, and getContent returns it as the dialog body.
     */
    private HTMLScrollPane content = new HTMLScrollPane();

    /**
     * Builds a four-row table of labels and inputs. Each input is registered as a child before it
     * renders into the same builder. The asterisks mark exactly the fields that the OK check
     * requires.
     */
    public JSFeedbackPage() {
        IHTMLJsBuilder b = new HTMLBuilder();
        b.appendTable("0", "2", CssFonts.css().basic(), null);

        b.appendElementStart("tr", null, null, null);
        b.appendElementStart("td", CssFonts.css().basic(), "text-align:right", null);
        b.appendText(Localization.getString("dialog.feedback.firstAndLastName") + Localization.getString("definition.colon") + "*");
        b.appendElementEnd("td");
        b.appendElementStart("td", null, null, null);
        name = new JTextBox("", NavigationControler.getInstance().getCurrentUser().getName(), false, true, null);
        registerChild(name);
        name.render(b);
        b.appendElementEnd("td");
        b.appendElementEnd("tr");

        b.appendElementStart("tr", null, null, null);
        b.appendElementStart("td", CssFonts.css().basic(), "text-align:right", null);
        b.appendText(Localization.getString("dialog.feedback.emailAddress") + Localization.getString("definition.colon") + "*");
        b.appendElementEnd("td");
        b.appendElementStart("td", null, null, null);
        email = new JTextBox("", NavigationControler.getInstance().getCurrentUser().getEmail(), false, true, null);
        registerChild(email);
        email.render(b);
        b.appendElementEnd("td");
        b.appendElementEnd("tr");

        b.appendElementStart("tr", null, null, null);
        b.appendElementStart("td", CssFonts.css().basic(), "text-align:right", null);
        b.appendText(Localization.getString("dialog.feedback.company") + Localization.getString("definition.colon"));
        b.appendElementEnd("td");
        b.appendElementStart("td", null, null, null);
        company = new JTextBox("", "", false, true, null);
        registerChild(company);
        company.render(b);
        b.appendElementEnd("td");
        b.appendElementEnd("tr");

        b.appendElementStart("tr", null, null, null);
        // The label cell is top-aligned because the text area beside it spans several lines.
        b.appendCellStart(null, null, null, "top", CssFonts.css().basic(), "text-align:right");
        b.appendText(Localization.getString("dialog.feedback.text") + Localization.getString("definition.colon") + "*");
        b.appendElementEnd("td");
        b.appendElementStart("td", null, null, null);
        // The text area is 60 columns by 10 rows, styled with the bundle's Area class.
        text = new JTextArea("", "", 60, 10, css2().Area());
        registerChild(text);
        text.render(b);
        b.appendElementEnd("td");
        b.appendElementEnd("tr");

        b.appendElementEnd("table");
        content.setHTMLContent(b.toString());
    }

    @Override
    protected IHTMLJsWidget getContent() {
        return content;
    }

    /**
     * Name, email and text must each be non-null and non-empty after trimming, while company may
     * be empty. For example, a name of "   " shows the required-fields alert and sends nothing.
     */
    @Override
    protected IJSCallback getOkCallBack() {
        return new IJSCallback() {

            public void callBack() {
                String nameValue = name.getValue();
                String emailValue = email.getValue();
                if (nameValue != null && nameValue.trim().length() != 0
                        && emailValue != null && emailValue.trim().length() != 0
                        && text.getValue() != null && text.getValue().trim().length() != 0) {
                    handleSend();
                } else {
                    JSSharedUtil.alert(Localization.getString("validation.fillRequiredFields"));
                }
            }
        };
    }

    /**
     * Sends the values as typed, without trimming. On success it shows a confirmation and then
     * closes through the base class's closeCallBack.
     */
    protected void handleSend() {
        reportingService.sendFeedback(name.getValue(), email.getValue(), company.getValue(),
                text.getValue(), new RPCRegisteredCallback<Void>() {

                    @Override
                    public void callback(Void data) {
                        JSSharedUtil.alert(Localization.getString("dialog.feedback.feedbackSent"));
                        closeCallBack.callBack();
                    }

                });
    }

    /**
     * No save action is offered, only OK and cancel.
     */
    @Override
    protected IJSCallback getSaveCallBack() {
        return null;
    }

    @Override
    protected String getTitle() {
        return Localization.getString("dialog.feedback.cydeviaFeedbackForm");
    }

    @Override
    protected String getTitleImage() {
        return "/cydevia/ria/images/wizards/feedback.gif";
    }

    @Override
    protected boolean showCancelButton() {
        return true;
    }
}
