/*
 * Builds a dialog around an embedded frame, loads an encoded URL into that frame, and calls print
 * on the frame when the green button is clicked. The constructors fix the URL and the grid layout.
 * show opens the dialog and then runs initFrame. initFrame either posts the page parameters held
 * in an iframe named working_area to the URL, through a form that targets the frame by its name
 * print_frame, or, when no such iframe exists, points the frame at the URL directly. One handler
 * for both resize events keeps the frame sized relative to the dialog.
 */
package com.cydevia.alm.shared;

import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.FormElement;
import com.google.gwt.dom.client.IFrameElement;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.http.client.URL;
import com.cydevia.alm.client.html.ClientHtmlNode;
import com.cydevia.alm.client.html.ClientHtmlNodeFactory;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedFrame;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.ui.shared.EasyURL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PrintDialog {

    protected SharedDialog dialog;

    protected SharedFrame frame;

    /**
     * Set once by either constructor. It is used as the form action or as the frame URL in
     * initFrame.
     */
    @NotNull
    private String encodedUrl;

    protected SharedGrid mainGrid;

    /**
     * Takes the URL already encoded from EasyURL and always uses the asynchronous layout, with the
     * wait label above the frame.
     */
    public PrintDialog(@NotNull final UiContext context, @NotNull final EasyURL url) {
        this.encodedUrl = url.toEncodedURL();
        create(context, false);
    }

    /**
     * Encodes the raw string here. isSynchronous only decides whether a wait label sits above the
     * frame.
     */
    public PrintDialog(@NotNull final UiContext context, @NotNull final String url, final boolean isSynchronous) {
        this.encodedUrl = URL.encode(url);
        create(context, isSynchronous);
    }

    private void create(@NotNull final UiContext context, final boolean isSynchronous) {
        dialog = context.create().composite().dialog().title(context.localization().getString("dialog.print"));
        dialog.setWidth(905);
        dialog.setHeight(500);
        // The same handler serves both resize callbacks, so the frame follows the dialog during
        // and after a drag. For example, a dialog resized to 905 by 500 gives a frame of 842 wide
        // by 300 high. The frame field is read inside the handler, so it must be assigned before
        // any resize fires.
        final SharedEventHandler resizeHandler = new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                frame.setHeight(dialog.getOffsetHeight() - 200);
                frame.setWidth(dialog.getOffsetWidth() - 63);
            }
        };
        dialog.setResizeHandler(resizeHandler);
        dialog.setResizeMoveHandler(resizeHandler);
        mainGrid = context.create().composite().grid().resize(2, 1);
        mainGrid.setStylePrimaryName("cydevia-WikiPrintDialog-MainPanel");
        frame = context.create().composite().frame("about:blank");
        // The name must stay print_frame, because createForm targets this exact name when it posts
        // the page parameters into the frame.
        frame.setName("print_frame");
        frame.setStylePrimaryName("cydevia-WikiPrintDialog-Frame");
        // The grid always has two rows. In synchronous mode the frame takes row 0 and row 1 stays
        // empty. Otherwise the wait label takes row 0 and the frame moves to row 1.
        if (isSynchronous) {
            mainGrid.getCell(0, 0).setWidget(frame);
        } else {
            mainGrid.getCell(0, 0).setWidget(
                    context.create().simple().label(context.localization().getString("dialog.print.label.waitForLoad"))
            );
            mainGrid.getCell(1, 0).setWidget(frame);
        }
        dialog.addGreenButton(context.localization().getString("dialog.print"), false).addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                frame.print();
            }
        });
        dialog.addButton(context.localization().getString("definition.cancel"), true);
        dialog.setContent(mainGrid);
    }

    public void show(final SharedWidget<?> referenceWidget) {
        dialog.show(referenceWidget);
        // initFrame runs only after the dialog is shown, so the form posts into the dialog's frame
        // once the dialog is displayed.
        initFrame();
    }

    /**
     * Scans every iframe in the page and uses only the first one named working_area, stopping at
     * the break. If none is found, printByForm stays false and the URL is loaded with a plain GET.
     */
    protected void initFrame() {
        boolean printByForm = false;
        final NodeList<Element> elements = Document.get().getElementsByTagName("iframe");
        for (int i = 0; i < elements.getLength(); i++) {
            final Element iframe = elements.getItem(i);
            if (!"working_area".equals(iframe.getAttribute("name"))) {
                continue;
            }
            // Reads the parameter holder from inside the working_area iframe's own document, not
            // from the top-level page.
            final DivElement pageParamsDiv = DivElement.as(IFrameElement.as(iframe).getContentDocument().getElementById("pageParametersData"));
            final FormElement formElem = createForm();
            createHiddenInputParams(formElem, pageParamsDiv);
            formElem.setAction(encodedUrl);
            // The action is set only after the hidden inputs are added, so the submission posts
            // every copied parameter to the encoded URL.
            formElem.submit();
            printByForm = true;
            break;
        }
        if (!printByForm) {
            frame.setUrl(encodedUrl);
        }
    }

    /**
     * Builds a multipart POST form aimed at the frame named print_frame. It is appended to the
     * body because a browser submits only forms that are attached to the document.
     */
    private FormElement createForm() {
        final FormElement formElem = Document.get().createFormElement();
        formElem.setMethod("post");
        formElem.setEnctype("multipart/form-data");
        formElem.setTarget("print_frame");
        formElem.setName("print_form");
        Document.get().getBody().appendChild(formElem);
        return formElem;
    }

    /**
     * Copies only the direct children of the parameter div that are input elements, each as a
     * hidden input with the same name and value. Text nodes and other elements are skipped, and
     * nested inputs are not reached.
     */
    private void createHiddenInputParams(@NotNull final FormElement formElem, @NotNull final DivElement pageParamsDiv) {
        final NodeList<Node> paramsNodes = pageParamsDiv.getChildNodes();
        final ClientHtmlNodeFactory nodeFactory = new ClientHtmlNodeFactory();
        for (int y = 0; y < paramsNodes.getLength(); y++) {
            final Node item = paramsNodes.getItem(y);
            final ClientHtmlNode htmlNode = nodeFactory.createFor(item);
            if (htmlNode.is().input()) {
                final InputElement formHiddenParam = Document.get().createHiddenInputElement();
                formHiddenParam.setName(htmlNode.getAttribute().name());
                formHiddenParam.setValue(htmlNode.getAttribute().value());
                formElem.appendChild(formHiddenParam);
            }
        }
    }
}
