/*
 * Provides a list editor for a tracker item's attachments, with one row per attachment and columns
 * for title, file name, size, author and last-modified date. New rows get a file chooser, and
 * saved rows get an update control. File selections go through getFileCallback. In overwrite mode,
 * a chosen name is checked for uniqueness, and a row that already holds that name is removed from
 * the list. A removed saved row is stashed in overwrittenAttachments so it can be put back if the
 * replacing row is removed or renamed. uploadFiles sends every filled chooser to the server one
 * after another and then calls the caller's callback.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.attachmentseditor;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.js.internal.JSErrorDialog;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JSFileUpload;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.editors.JSImageDialog;
import com.cydevia.reina.web.js.widgets.editors.JSImageNameValidator;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.editors.JSListEditorModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSAttachmentsEditor extends JSListEditor<JSAttachment> {

    /**
     * Holds one upload widget per row, created on first render and reused afterwards. Each widget
     * is registered as a child, so entries must be unregistered when they are dropped (see
     * clearCachedReferences and elementRemoved2).
     */
    private Map<JSAttachment, JSFileUpload> fileUploads = new HashMap<JSAttachment, JSFileUpload>();
    /**
     * Maps a file name to the row currently holding it. It is only filled in overwrite mode, when
     * the file-name column renders a row and when a chosen name is confirmed. The uniqueness check
     * reads its keys.
     */
    private StrictMap<String, JSAttachment> attachments = new StrictMapImpl<String, JSAttachment>();
    /**
     * Saved rows that were taken out of the list because a new row took their file name, keyed by
     * that name until restoreOverwrittenAttachmentIfPresent puts them back.
     */
    private StrictMap<String, JSAttachment> overwrittenAttachments = new StrictMapImpl<String, JSAttachment>();

    private boolean allowOverwriteFiles;

    /**
     * True only while a replaced row is being removed from the model, so the remove listener does
     * not treat that removal as a user deleting a row and restore a stash.
     */
    private boolean overwritingInProgress;

    /**
     * When true, each file selection uploads at once instead of waiting for uploadFiles.
     */
    public boolean allowInstantUpload;
    private JSListEditorModel.ListListener removeElementListener;

    /**
     * The handlers in this class call fireElementChanged themselves after each edit.
     */
    public JSAttachmentsEditor() {
        super();
        doFireElementChanged = false;
        addIconTooltip = Localization.getString("form.message.attachments.addAnotherFile");   
    }

    /**
     * Enables overwrite mode. The null check registers the remove listener only once, however
     * often this is called. Upload widgets created before this call keep their undecorated label,
     * and rows rendered earlier are not in the attachments map.
     */
    public void allowOverwriteFiles() {
        allowOverwriteFiles = true;
        if (removeElementListener == null) {
            removeElementListener = createRemoveElementListener();
            editorModel.addListListener(removeElementListener);
        }
    }

    @NotNull
    private JSListEditorModel.ListListener createRemoveElementListener() {
        // Only removals matter here; additions and changes are ignored.
        return new JSListEditorModel.ListListener() {
            @Override
            public void elementAdded(IJSListItem element) {
            }
            @Override
            public void elementChanged(IJSListItem element) {
            }
            @Override
            public void elementRemoved(IJSListItem element) {
                handleRemoveElement(element);
            }
        };
    }

    /**
     * For a newly added row, drops its name from the name map. Unless the removal is the internal
     * one done while overwriting, it then brings back the saved row this row had replaced.
     */
    private void handleRemoveElement(@NotNull IJSListItem element) {
        JSAttachment attachment = (JSAttachment) element;
        if (attachment.isAdded()) {
            String filename = attachment.getFilename();
            if (filename != null) {
                attachments.remove(filename);
            }
        }
        if (!overwritingInProgress) {
            restoreOverwrittenAttachmentIfPresent(attachment);
        }
    }

    /**
     * Acts only on rows marked as overwriting an existing attachment. Taking the entry out of the
     * stash means a replaced row is restored at most once.
     */
    private void restoreOverwrittenAttachmentIfPresent(@NotNull JSAttachment attachment) {
        if (attachment.isOverwriteExisting()) {
            String filename = attachment.getFilename();
            if (filename != null) {
                JSAttachment overwrittenAttachment = overwrittenAttachments.remove(filename);
                // The restored row is inserted at the top of the model's list and announced with
                // fireElementAdded so the table shows it again.
                if (overwrittenAttachment != null) {
                    ((List) editorModel.getData()).add(0, overwrittenAttachment);
                    editorModel.fireElementAdded(overwrittenAttachment);
                }
            }
        }
    }

    @Override
    protected JSAttachment createEmptyDataInstance() {
        return new JSAttachment();
    }

    @Override
    protected boolean canRemove(JSAttachment data) {
        // A row can be removed only if the base editor allows it and the attachment itself is
        // modifiable.
        if (super.canRemove(data) && !data.cannotModify()) {
           return true;
        }
        return false;
    }

    @Override
    protected String validateElement(JSAttachment element) {
       // The title check runs first, so a title containing '#' is reported even when the file name
       // is also invalid.
       if(element.getTitle() != null && element.getTitle().indexOf("#") != -1) 
          return Localization.getString("form.message.attachments.invalidAttachmentTitle");

       String fileName = element.getFilename();
       if (fileName != null) {
          // Takes the later of the last backslash and the last slash, so both Windows and Unix
          // paths are cut to the bare name. For example, "C:\docs\a.txt" becomes "a.txt" and
          // "dir/sub\x.png" becomes "x.png". A name without separators gives -1 and is kept as is.
          int ix = Math.max(fileName.lastIndexOf('\\'), fileName.lastIndexOf('/'));
          if (ix >= 0) {
             fileName = fileName.substring(ix + 1);
          }
          
          if(!InvalidChars.FILE.isValidName(fileName)) {
             return Localization.getString("form.message.attachments.invalidFileName", InvalidChars.FILE.prettyPrint()); //$NON-NLS-1$
          }
       }
       
       return super.validateElement(element);
    }
    
    @Override
    protected boolean areRequiredFieldsFilled(JSAttachment data, boolean isLastItem) {
       // The trailing adding row always passes, so an empty last row never blocks saving. Every
       // other row needs a non-empty file name.
       if(isLastItem) {
          return true;
       }
        String fileName = data.getFilename();
        if (fileName != null && fileName.length() > 0) {
            return true;
        }
        return false;
    }

    @Override
    protected void createColumnModels() {
       // The order of these calls is the order of the table columns.
       createColumnModelForTitle();
       createColumnModelForFileName();
       createColumnModelForLength();
       createColumnModelForAuthor();
       createColumnModelForLastModified();
    }

    private void createColumnModelForTitle() {
       columnsModel.columns().add(new JSTableColumnModel<JSAttachment>(columnsModel, true, false, false, 150, false, "left") {
           @Override
           public String getId() {
               return "title";
           }
           @Override
           public void renderColumnHeader(IHTMLJsBuilder builder) {
               builder.appendText(JSSharedUtil.getFieldLabel("Attachment", "title"));
           }
           @Override
           public void renderColumnValue(IHTMLJsBuilder builder, JSAttachment data, IHTMLJsContainerWidget container) {
              // Rows being added, or already uploaded with instant upload, get a plain editable
              // text box. Saved rows get the update widget's title editor followed by the current
              // title as text.
              if(isAddingRow(data) || data.uploadedFileId != null) {
                  JTextBox titleTextBox = new JTextBox(null, data.getTitle(), false, false, null);
                  titleTextBox.setFullSize();
                  addTitleCallback(titleTextBox, data);
                  titleTextBox.render(builder);
                  registerChild(titleTextBox);
              } else {
                  renderUpdateTitle(builder, data, container);
                  builder.appendText(data.getTitle());
             }
           }
       });
    }

    /**
     * The same handler serves keyup and change, so the model's title follows each keystroke and
     * each row change is fired to listeners.
     */
    private void addTitleCallback(final JTextBox textBox, final JSAttachment data) {
       IJSEventHandler handler = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event,  Node target) {
               data.setTitle(textBox.getValue());
               fireElementChanged(data);
            }
        };
        textBox.setHandler("keyup", handler, true); //$NON-NLS-1$
        textBox.setHandler("change", handler, false); //$NON-NLS-1$
    }

    private void createColumnModelForFileName() {
        columnsModel.columns().add(new JSTableColumnModel<JSAttachment>(columnsModel, true, false, false, 260, false, "left") {
            @Override
            public String getId() {
                return "file_name";
            }
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(JSSharedUtil.getFieldLabel("Attachment", "fileName"));
            }
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSAttachment data, IHTMLJsContainerWidget container) {
                final String filename = data.getFilename();
                // Rendering fills the name map, so in overwrite mode every rendered row's name
                // takes part in the uniqueness check.
                if (allowOverwriteFiles && filename != null) {
                    attachments.put(filename, data);
                }
                // Three cases. A saved row with a URL shows the update control next to the
                // rendered attachment link. A row already uploaded shows only its name. Any other
                // row shows a file chooser.
                if (data.getUrl() != null) {
                 
                   builder.appendTable("0", "0", null, null);
                   builder.appendHTML("<tr>");
                   builder.appendCellStart(null, null, null, "top", null, null);
                   renderUpdateFileName(builder, data, container);                  
                   builder.appendHTML("</td><td>");
                   data.render(builder, true, true);
                   builder.appendHTML("</td></tr></table>");
                }
                else if(data.uploadedFileId != null) {
                   builder.appendText(filename);
                } else {
                   JSFileUpload fileUpload = fileUploads.get(data);
                   // The chooser is reused across renders, so its handler and its selection stay
                   // tied to the same row.
                   if (fileUpload == null) {
                        fileUpload = new JSFileUpload();
                        fileUpload.setUseDecoratedFilenameLabel(allowOverwriteFiles);
                        fileUpload.setHandler(getFileCallback(data, fileUpload));
                        fileUploads.put(data, fileUpload);
                        registerChild(fileUpload);
                    }
                    fileUpload.render(builder);
                }
            }
        });
    }

    protected void renderUpdateFileName(IHTMLJsBuilder builder, JSAttachment data, IHTMLJsContainerWidget container) {
       JSFileUpload fileUpload = initUpdateFileName(data);
       fileUpload.render(builder);
       // Sets the chooser's label to the saved file name after rendering it.
       fileUpload.setUserDefinedFileName(data.getFilename());
    }

    protected void renderUpdateTitle(IHTMLJsBuilder builder, JSAttachment data, IHTMLJsContainerWidget container) {
       JSFileUpload fileUpload = initUpdateFileName(data);
       // initUpdateFileName always returns an UpdateFieldUpload, so this draws the title editor of
       // the same widget that the file-name column and the actions use.
       if(fileUpload != null && fileUpload instanceof UpdateFieldUpload) {
          UpdateFieldUpload uploadField = (UpdateFieldUpload)fileUpload;
          uploadField.renderTitleEditor(builder, container);
       }
    }
    
    private JSFileUpload initUpdateFileName(JSAttachment data) {
       JSFileUpload fileUpload = fileUploads.get(data);
       // A plain chooser, or no widget at all, is replaced by an UpdateFieldUpload wired with both
       // the file handler and the title handler. A widget that is already an UpdateFieldUpload is
       // returned unchanged.
       if (fileUpload == null || !(fileUpload instanceof UpdateFieldUpload)) {
          fileUpload = new UpdateFieldUpload(data);
          UpdateFieldUpload updateUpload = (UpdateFieldUpload)fileUpload;
          updateUpload.setUseDecoratedFilenameLabel(allowOverwriteFiles);
          updateUpload.setHandler(getFileCallback(data, fileUpload));
          updateUpload.setTitleHandler(getTitleUpdateCallback(data, updateUpload));
          
          fileUploads.put(data, updateUpload);
          registerChild(fileUpload);
       }
       
       return fileUpload;
    }
    
    /**
     * Title edits made through the update widget also set the updateTitle flag, marking the saved
     * attachment's title as changed. Plain text-box edits do not set this flag.
     */
    private IJSEventHandler getTitleUpdateCallback(final JSAttachment data, final UpdateFieldUpload fileUpload) {
       return new IJSEventHandler() {
          
          @Override
          public void handleEvent(Event event, Node node) {
             data.setTitle(fileUpload.getTitleValue());
             data.setUpdateTitle(true);
             fireElementChanged(data);
          }
       };
    }

    protected void renderUpdateFileNameControl(IHTMLJsBuilder builder, JSAttachment data) {
      JSFileUpload fileUpload = initUpdateFileName(data);
      if(fileUpload instanceof UpdateFieldUpload) {
         UpdateFieldUpload uploadField = (UpdateFieldUpload)fileUpload;
         uploadField.renderControl(builder);
      }
 }

    @Override
    protected void renderActions(IHTMLJsBuilder builder, JSAttachment data) {
       // Rows already uploaded get no actions at all. Saved rows that can be modified get the
       // update control after the base actions.
       if (data.uploadedFileId != null) {
            return;
        }
        super.renderActions(builder, data);
        if (!isAddingRow(data) && !data.cannotModify()) {
           renderUpdateFileNameControl(builder, data);
        }
    }

    @NotNull
    private IJSEventHandler getFileCallback(final JSAttachment data, final JSFileUpload fUpload) {
        return new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                // Both flags are read when the event fires, not when the handler is built, so
                // changing them later also affects existing choosers.
                if (allowOverwriteFiles) {
                    handleFileSelectedWithOverwriting(data, fUpload);
                } else {
                    handleFileSelected(data, fUpload);
                }
                if (allowInstantUpload) {
                    uploadChangedFile(data);
                }
            }
            
        };
    }

    private void uploadChangedFile(@NotNull final JSAttachment attachment) {
        JSFileUpload fileUpload = fileUploads.get(attachment);
        // Does nothing unless a file is chosen. On success the server path goes into
        // uploadedFileId, which makes later renders show the plain name and hide the actions. On
        // failure an error dialog is shown.
        if (fileUpload.isFilled()) {
            fileUpload.upload(new JSFileUpload.ICallback() {
                
                @Override
                public void fileUploaded(String serverPath) {
                    attachment.uploadedFileId = serverPath;
                }
                
                @Override
                public boolean fileUploadFailed(Throwable caught) {
                    JSErrorDialog.getInstance().handleError(caught, false);
                    return true;
                }
            });
        }
    }

    private void handleFileSelected(@NotNull JSAttachment data, @NotNull JSFileUpload fUpload) {
        String fileName = fUpload.getFileName();
        data.setFilename(fileName);
      // updateExisting is true only for a saved row (neither adding nor added) with a chosen file.
      // Choosing a file on a saved row sets it; clearing the choice resets it to false.
      data.setUpdateExisting(!data.isAddingRow() && !data.isAdded() && (fileName != null));
        fireElementChanged(data);
    }

    private void handleFileSelectedWithOverwriting(@NotNull final JSAttachment data, @NotNull final JSFileUpload fUpload) {
       final String fileName = fUpload.getFileName();
       // New and added rows go through the uniqueness check. Everything below runs in the
       // confirmation callback with the name the user confirmed.
       if (data.isAddingRow() || data.isAdded()) {
          correctUniqueness(fileName, new JSImageDialog.IImageNameCallback() {
             @Override
             public void callback(String confirmedFileName) {
                // First undoes any replacement this row made with its previous name, then unmaps
                // that name, but only if it still points to this row and not to a row that has
                // since taken it.
                restoreOverwrittenAttachmentIfPresent(data);
                String previousFileName = data.getFilename();
                if (previousFileName != null && attachments.get(previousFileName) == data) {
                   attachments.remove(previousFileName);
                }
                fUpload.setUserDefinedFileName(confirmedFileName);
                if (confirmedFileName != null) {
                   // Sets the flag before removing the replaced row, so the remove listener does
                   // not restore a stash in the middle of this swap.
                   overwritingInProgress = true;
                   final JSAttachment overwrittenAttachment = attachments.get(confirmedFileName);
                   if (overwrittenAttachment != null) {
                      String overwrittenId = getOverwrittenId(overwrittenAttachment);

                      data.setOverwrittenId(overwrittenId);
                      // Only saved rows are stashed. A replaced row that was itself newly added is
                      // simply dropped.
                      if (!overwrittenAttachment.isAdded()) {
                         overwrittenAttachments.put(confirmedFileName, overwrittenAttachment);
                      }
                      ((List) editorModel.getData()).remove(overwrittenAttachment);
                      editorModel.fireElementRemoved(overwrittenAttachment);
                   }
                   overwritingInProgress = false;
                   // The confirmed name now maps to this row, so a later row choosing the same
                   // name will replace this one.
                   attachments.put(confirmedFileName, data);
                }
                data.setFilename(confirmedFileName);
                fireElementChanged(data);
             }

             // A saved row yields its own id. An added row that had itself replaced another passes
             // on that row's overwritten id, so a chain of replacements still points to the
             // original saved attachment. A plain new row yields null.
             private String getOverwrittenId(@NotNull final JSAttachment overwrittenAttachment) {
                String overwrittenId = null;
                if (!overwrittenAttachment.isAdded()){
                   overwrittenId = overwrittenAttachment.getId();
                } else if (overwrittenAttachment.isOverwriteExisting()) {
                   overwrittenId = overwrittenAttachment.getOverwrittenId();
                }
                return overwrittenId;
             }

          });

       } else {
          // an existing attachment keeps its original file name
          fUpload.setUserDefinedFileName(fileName == null ? fileName : data.getFilename());
          // For saved rows the chooser label keeps the stored name while a file is chosen.
          // updateExisting follows whether a file is chosen.
          data.setUpdateExisting(fileName != null);
          fireElementChanged(data);
       }
    }

    private void correctUniqueness(@Nullable final String fileName, @NotNull final JSImageDialog.IImageNameCallback fileNameCallback) {
       JSImageNameValidator.FilesInfoProvider filesInfoProvider = new JSImageNameValidator.FilesInfoProvider() {

          @NotNull
          @Override
          public InvalidChars getInvalidChars() {
             return InvalidChars.FILE;
          }

          @NotNull
          @Override
          public Collection<String> getExistingFileNames() {
             // Offers the validator a read-only view of the names currently in the map.
             return Collections.unmodifiableSet(attachments.keySet());
          }

          @Override
          public boolean checkIfFileAlreadyExists() {
             // Reports a clash only for a name some row already holds. A null name never clashes.
             if (fileName != null && attachments.containsKey(fileName)) {
                return true;
             }
             return false;             
          }
       };

       // Only non-empty names go through the validator, with the suffix taken from the name. A
       // null or empty name skips validation and goes straight to the callback after passing
       // through getNullOrNotEmptyTrimmed.
       if (fileName != null && !fileName.isEmpty()) {
          new JSImageNameValidator(
                fileName,
                false,
                JSImageNameValidator.getFileNameSuffix(fileName),
                filesInfoProvider,
                fileNameCallback).validate();

       } else {
          fileNameCallback.callback(StringUtils.getNullOrNotEmptyTrimmed(fileName));
       }
    }

    private void createColumnModelForLength() {
       columnsModel.columns().add(new JSTableColumnModel<JSAttachment>(columnsModel, true, false, false, 100, false, "left") {
           @Override
           public String getId() {
               return "length";
           }
           @Override
           public void renderColumnHeader(IHTMLJsBuilder builder) {
               builder.appendText(JSSharedUtil.getFieldLabel("Attachment", "length"));
           }
           @Override
           public void renderColumnValue(IHTMLJsBuilder builder, JSAttachment data, IHTMLJsContainerWidget container) {
              Long length = data.getLength();
              if (length != null) {
                // Shows the raw byte count, for example 2048 becomes "2048 B". A null length shows
                // as empty text.
                builder.appendText(length + " B");
              } else {
                builder.appendText("");
              }
           }
       });
    }

    private void createColumnModelForAuthor() {
       columnsModel.columns().add(new JSTableColumnModel<JSAttachment>(columnsModel, true, false, false, 100, false, "left") {
           @Override
           public String getId() {
               return "author";
           }
           @Override
           public void renderColumnHeader(IHTMLJsBuilder builder) {
               builder.appendText(JSSharedUtil.getFieldLabel("Attachment", "author"));
           }
           @Override
           public void renderColumnValue(IHTMLJsBuilder builder, JSAttachment data, IHTMLJsContainerWidget container) {
              // The adding row has no author yet, so the cell is left empty.
              if (isAddingRow(data)) {
                  builder.appendText("");
              } else {
                 JSRendererFactory.getInstance().render(builder, data.getAuthor(), false, true);
              }
           }
       });
    }
    
    private void createColumnModelForLastModified() {
       columnsModel.columns().add(new JSTableColumnModel<JSAttachment>(columnsModel, true, false, false, 100, false, "left") {
           @Override
           public String getId() {
               return "last_modified";
           }
           @Override
           public void renderColumnHeader(IHTMLJsBuilder builder) {
               builder.appendText(JSSharedUtil.getFieldLabel("Attachment", "updated"));
           }
           @Override
           public void renderColumnValue(IHTMLJsBuilder builder, JSAttachment data, IHTMLJsContainerWidget container) {
              JSDate updated = data.getUpdated();
              // The date label is shown only for saved rows that have a date. The trailing empty
              // append adds no text.
              if (updated != null && !isAddingRow(data)) {
                  builder.appendText(updated.getLabel());
              }
              builder.appendText("");
           }
       });        
    }

    public void uploadFiles(final RPCCallback callback) {
        // Covers every row that has an upload widget, whether or not a file was chosen.
        uploadFiles2(callback, fileUploads.keySet().iterator());
    }

    /**
     * Works as an asynchronous loop. Each step uploads one filled widget and continues from its
     * success callback, so uploads run strictly one after another. Widgets without a file are
     * skipped at once. The first failure calls onFailure and ends the chain. callback(null) is
     * called once all widgets are done, and at once when there are none.
     */
    public void uploadFiles2(final RPCCallback callback, final Iterator<JSAttachment> iter) {
        if (!iter.hasNext()) {
            callback.callback(null);
        } else {
           final JSAttachment att = iter.next();
            JSFileUpload fileUpload = fileUploads.get(att);
            if (fileUpload.isFilled()) {
                fileUpload.upload(new JSFileUpload.ICallback() {
                    
                    @Override
                    public void fileUploaded(String serverPath) {
                        // Storing the server path here is what lets later renders and actions
                        // treat the row as uploaded.
                        att.uploadedFileId = serverPath;
                        uploadFiles2(callback, iter);
                    }
                    
                    @Override
                    public boolean fileUploadFailed(Throwable caught) {
                       callback.onFailure(caught);
                       return true;
                     }
                });
            } else {
                uploadFiles2(callback, iter);
            }
        }
    }

    @Override
    protected void clearCachedReferences() {
        // Unregisters the widgets before clearing the map, so none stay registered as children
        // once their entries are gone.
        unRegisterChildren(fileUploads.values());
        fileUploads.clear();
        super.clearCachedReferences();
    }

    @Override
    protected void elementRemoved2(JSAttachment element) {
        // Drops the removed row's widget and unregisters it before the base class handles the
        // removal.
        unRegisterChild(fileUploads.remove(element));
        super.elementRemoved2(element);
    }

}
