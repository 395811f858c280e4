/*
 * Opens an attachments dialog and, through the image creator handed to it, inserts an img element
 * at the selection or updates an existing image's src. Each insert or update runs in the model's
 * focused context as a hybrid command on the model's command stack. During prepare the command
 * marks the affected rich-text part for change, and during execute it edits the HTML. It also
 * carries extra attachment commands that are executed, undone and redone along with it. As a
 * FormattingAction it is always enabled, never toggled, and reports no selection range and no
 * parts of its own.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonHybridCommand;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.attachments.AttachmentsDialog;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;
import com.cydevia.alm.shared.util.DateUtils;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.tracker.web.internal.shared.Attachments;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.reina.web.js.widgets.editors.JSImageDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommonInsertImageAction implements FormattingAction {

    @NotNull
    private final CommonModel model;

    public CommonInsertImageAction(@NotNull CommonModel model) {
        this.model = model;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isToggled() {
        return false;
    }

    @Override
    public void execute(boolean newToggled) {
        // The dialog is given the image creator built below, and its callbacks are where the
        // actual insertion starts.
        AttachmentsDialog dialog = new AttachmentsDialog(model.getUiContext(), createImageCreator(), model.getPrototype());
        dialog.show(model.getUiProxy(model.getUiContext()));
    }

    @NotNull
    private JSImageDialog.ImageCreator createImageCreator() {
        JSImageDialog.ImageCreator imageCreator = new JSImageDialog.ImageCreator() {

            @Override
            public void addedImage(String fileName, String title, String serverPath) {
                // A newly added file is wrapped as a JSAttachment using the model prototype. Its
                // preview URL becomes the img src, and the delegate's add command for the model
                // reference is bundled with the insert.
                JSAttachment attachment = JSAttachment.createWithPrefix(fileName, title, serverPath, model.getPrototype());
                String url = attachment.getAttachmentPreviewUrl();
                insertImage(url, model.getAttachmentDelegate().createAddCommand(attachment, model.getReference(), true));
            }

            @Override
            public void addedAndReplacedImage(@NotNull JSAttachment attachment) {
                String url = attachment.getAttachmentPreviewUrl();
                // For an attachment object supplied by the dialog, the preview URL is used
                // directly and the add-attachment command is built from the model.
                insertImage(url, model.getAttachmentDelegate().createAddAttachmentCommand(attachment, model));
            }

            @Override
            public void reusedImage(String url) {
                // Reusing an image already at a URL bundles only the delegate's refresh command,
                // with no add command.
                insertImage(url, model.getAttachmentDelegate().createRefreshCommand());
            }

            @Override
            public boolean showAttachmentsTitle() {
                return false;
            }

            @Override
            public InvalidChars getInvalidChars() {
                return InvalidChars.ID;
            }

            @Override
            public Attachments getImages() {
                // The dialog lists the images from the model's attachment delegate.
                return model.getAttachmentDelegate().getAttachments();
            }

            @Override
            public boolean checkIfFileAlreadyExists() {
                return true;
            }
        };
        return imageCreator;
    }

    /**
     * commands may be omitted or null; ImageHybridCommand turns null into an empty array.
     */
    public void insertImage(final String url, @Nullable final CommonHybridCommand... commands) {
        model.executeInContext().withFocus(new RunnableInContext<CommonEventContextWithParts>() {
            @Override
            public void run(@NotNull CommonEventContextWithParts context) {
                model.getCommandStack().executeHybridCommand(new ImageHybridCommand(commands) {
                    @Override
                    public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
                        CommonSelectionWithParts selection = transaction.getEventContext().getSelection();
                        // Insertion goes ahead only when the selection is inside an editable part.
                        // That part is registered for change and each bundled command is prepared
                        // in the same transaction. Any other selection returns false.
                        if (selection instanceof SelectionInsideEditablePart) {
                            transaction.partForChange(((SelectionInsideEditablePart) selection).getPart());
                            for (CommonHybridCommand command : this.commands) {
                                command.prepare(transaction);
                            }
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void execute(@NotNull CommonCommandTransaction transaction) {
                        CommonSelectionWithParts selection = transaction.getEventContext().getSelection();
                        HtmlRange range = selection.getRange();
                        // With no range, no image is inserted, but the bundled commands still
                        // execute.
                        if (null != range) {
                            // The img is created from the range start container, given src and a
                            // current data-lastmodified timestamp, and inserted at the range. The
                            // selection then collapses right after it.
                            HtmlNode container = range.getStart().getContainer();
                            HtmlElement img = container.createNewElement().img();
                            img.setAttribute("src", url);
                            img.setAttribute("data-lastmodified", DateUtils.currentTimestamp());
                            range.execute().insertNode(img);
                            transaction.getEventContext().setHtmlRange(HtmlRange.after(img).collapsed());
                        }
                        executeCommands(transaction);
                    }
                });
            }
        });
    }

    public void updateImage(final @NotNull HtmlElement image, final @NotNull String url, @Nullable final CommonHybridCommand... commands) {
        model.executeInContext().withFocus(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                model.getCommandStack().executeHybridCommand(new ImageHybridCommand(commands) {
                    @Override
                    public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
                        // The part containing the image is looked up in the event context. If the
                        // image is in no part, prepare returns false.
                        CommonRichTextPart part = transaction.getEventContext().getParts().getPartFor(image);
                        if (null != part) {
                            transaction.partForChange(part);
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void execute(@NotNull CommonCommandTransaction transaction) {
                        // Only src and data-lastmodified change; the timestamp is renewed on every
                        // update, even when the URL is the same.
                        image.setAttribute("src", url);
                        image.setAttribute("data-lastmodified", DateUtils.currentTimestamp());
                        executeCommands(transaction);
                    }
                });
            }
        });
    }

    @Override
    @Nullable
    public HtmlRange getRangeForSelection() {
        // No range is reported, because the commands find their own target from the selection or
        // the image at run time.
        return null;
    }

    @Override
    @NotNull
    public ReadOnlyStrictList<DlePart> getPartsForChange() {
        // Always empty; the parts to change are registered inside each command's prepare.
        return ImmutableStrictList.EMPTY;
    }

    /**
     * Base for both commands. It holds the bundled commands and forwards execute, undo and redo to
     * each of them in array order, undo included.
     */
    private static abstract class ImageHybridCommand implements CommonHybridCommand {

        final CommonHybridCommand[] commands;

        public ImageHybridCommand(@Nullable CommonHybridCommand... commands) {
            // A null varargs array becomes an empty one, so the loops below never need a null
            // check.
            this.commands = null != commands ? commands : new CommonHybridCommand[]{};
        }

        protected void executeCommands(@NotNull CommonCommandTransaction transaction) {
            for (CommonHybridCommand command : commands) {
                command.execute(transaction);
            }
        }

        @Override
        public void undo(@NotNull CommonEventContextWithParts context) {
            for (CommonHybridCommand command : commands) {
                command.undo(context);
            }
        }

        @Override
        public void redo(@NotNull CommonEventContextWithParts context) {
            for (CommonHybridCommand command : commands) {
                command.redo(context);
            }
        }
    }
}
