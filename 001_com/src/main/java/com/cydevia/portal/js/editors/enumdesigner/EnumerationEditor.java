/*
 * Edits the entries of one enumeration as rows of a table-based list editor, and serializes them
 * to XML. The enumeration id given to the constructor decides which columns are built, which
 * validation rules apply and which entry class a new row gets. Each column makes its input widget
 * for an entry on the first render and caches it in a map keyed by that entry, so later renders
 * reuse it. Widget events write the value back into the entry, mark the entry modified and fire an
 * element change. The Initial and Default checkbox columns share editor fields so that checking
 * one box unchecks the box checked before it. Moving a row swaps both its list position and its
 * sortOrder with its neighbour.
 */
package com.cydevia.portal.js.editors.enumdesigner;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.wipicker.JSWorkItemPicker;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.shared.statusdesigner.EnumerationInfo;
import com.cydevia.portal.shared.statusdesigner.WILinkRoleInfo;
import com.cydevia.portal.shared.workflowdesigner.WFStatusInfo;
import com.cydevia.portal.shared.xmlbuilder.CollectionElementBuilder;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The entries live in editorModel, which comes from the list editor base class. Every widget map
 * below is keyed by entry, so a rerender finds and reuses the widgets already made for each row.
 */
public class EnumerationEditor extends JSListEditor<EnumerationInfo> {

	/**
	 * Created on the first call to css2 and kept for every later call.
	 */
	private static CssBundle CSSB;

	/**
	 * Creates the bundle and injects its stylesheet only on the first call, so the CSS is added to
	 * the page once. Later calls return the same resource. Its Box class styles the icon URL text
	 * box.
	 */
	public static final CSS css2() {
		if (CSSB == null) {
			CSSB = GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}

	public interface CSS extends CssResource {
		String Box();
	}

	protected interface CssBundle extends ClientBundle {
		@Source("EnumerationEditor.css")
		CSS css();
	}

	public static final String STATUS_GENERIC_IMAGE = "/cydevia/ria/images/enums/status_generic.gif";
    private static final String GENERIC_IMAGE = "/cydevia/ria/images/dot_clear.gif";

	/**
	 * When true, the Initial column is added and new rows are created as WFStatusInfo. The Initial
	 * column casts every row to that type.
	 */
	private boolean withInitial;

	/**
	 * The full set of characters rejected in an id includes space, tab, CR and LF, which cannot be
	 * shown in a message. ID_INVALID_CHARS_UI is that set without those four, and it is the text
	 * listed in the error message.
	 */
	public static String ID_INVALID_CHARS = "\\ /:*?\"<>|#';$^`%~\t\r\n!";
	public static String ID_INVALID_CHARS_UI = "\\/:*?\"<>|#';$^`%~!";
	
	/**
	 * The initial checkbox that was checked most recently, or the last one rendered as checked. It
	 * is unchecked when a different box gets checked.
	 */
	protected JSCheckBox lastInitialCheckBox;
	protected JSCheckBox lastDefaultCheckBox;
	  
	private Dialog<IconPickerPage> iconPicker;

	/**
	 * Each of these raw maps holds one widget per entry, keyed by the entry. An entry's widget is
	 * created when its column first renders that entry.
	 */
	protected Map idTextboxes = new HashMap();

	protected Map nameTextboxes = new HashMap();
	
	protected Map typeTextboxes = new HashMap();
	
	protected Map oppositeNameTextboxes = new HashMap();

	protected Map descTextboxesMap = new HashMap();

	protected Map iconTextboxesMap = new HashMap();

	protected Map iconButtonsMap = new HashMap();

	protected Map defaultCheckboxesMap = new HashMap();

	protected Map hiddenCheckboxesMap = new HashMap();
	
	protected Map terminalCheckboxesMap = new HashMap();
	
	protected Map requiredCheckboxesMap = new HashMap();
	
	protected Map multiCheckboxesMap = new HashMap();
	
	protected Map parentCheckboxesMap = new HashMap();
	
	protected Map createDefectCheckboxesMap = new HashMap();

	protected Map initialCheckboxesMap = new HashMap();

	protected Map colorTextboxesMap = new HashMap();
	
	protected Map columnWidthTextboxesMap = new HashMap();
	
	protected Map templateTextboxesMap = new HashMap();
	
	protected Map minValueTextboxesMap = new HashMap();

	protected Map upIconsMap = new HashMap();

	protected Map downIconsMap = new HashMap();

	/**
	 * Filled only by the template column. The id column's handler looks here so it can narrow the
	 * picker to the new id.
	 */
	protected Map workItemPickersMap = new HashMap();
	
	protected Map<EnumerationInfo, JSCheckBox> requiresSignatureCheckboxesMap = new HashMap<EnumerationInfo, JSCheckBox>(); // only for the test run type enumeration

	/**
	 * Compared against fixed strings to choose the columns, the extra validation, the entry class
	 * for new rows and the link-role selection behaviour.
	 */
	private String enumId;

	/**
	 * When true, widgets are created read-only with no handlers attached. Row actions and the icon
	 * Select button are not rendered, and no selection listener is installed.
	 */
	private boolean disabled;

	private PortalSiteContext context;

	/**
	 * The fields are assigned before super.init() so they are already set for anything init runs
	 * on this editor. validateAll is set before init as well.
	 */
	public EnumerationEditor(String enumId, boolean withInitial, boolean disabled, PortalSiteContext context, final IJSCallback selectionChangeCallback) {
		super();
		this.enumId = enumId;
		this.withInitial = withInitial;
		this.disabled = disabled;
		this.context = context;
		validateAll = true;
			
		super.init();
		
		setSupportsMove(true);
		
		// The callback fires on every change of the selected nodes. It is only wired when a
		// callback is given and the editor is editable.
		if (selectionChangeCallback != null && !disabled) {
		   treeModel.addModelListener(new JTreeModel.DefaultTreeModelListener() {
		        @Override
		        public void selectedNodesChanged(Set nodes) {
		           selectionChangeCallback.callBack();
		        }
           });
		}
		
		
	}

	/**
	 * Writes an "enumeration" root element. Each entry, in the order of editorModel's data,
	 * appends its own XML through buildXML on the shared builder.
	 */
	public String serializeToXML() {
		final XMLBuilder builder = new XMLBuilder("enumeration");
		CollectionElementBuilder collectionBuilder = new CollectionElementBuilder() {
			@Override
			public void buildElement(Object element) {
				EnumerationInfo info = (EnumerationInfo) element;
				info.buildXML(builder);
			}
		};
		builder.addCollection((Collection) editorModel.getData(), collectionBuilder);
		return builder.toString();
	}

	/**
	 * The last row acts as the slot for a new entry. It passes if it was never touched, or if it
	 * was touched but both id and label are empty. Every other row needs a non-empty id and label.
	 * Example: a last row with id "a" and an empty label fails.
	 */
	@Override
	protected boolean areRequiredFieldsFilled(EnumerationInfo data, boolean isLastItem) {
		// check ignoring "empty" last element
		if (isLastItem && data.isModified() &&
			(JSSharedUtil.isEmptyString(data.id)  &&  JSSharedUtil.isEmptyString(data.label))) {
			return true;
		}
		//check last emtpy element
		if (isLastItem && !data.isModified())
			return true;

		// Null and empty are both treated as missing.
		if (data.id==null || data.id.length()==0) 
			return false;

		if (data.label==null || data.label.length()==0) 
			return false;

		return true;
	}
	
	/**
	 * A null element or an element with a null id skips the checks here and goes straight to the
	 * base validation. Each check returns the first message it produces, so only one problem is
	 * reported at a time.
	 */
	@Override
    protected String validateElement(EnumerationInfo element) {

		//process new "empty" item as valid
        if (element != null && element.id != null) {
        	
                // Test step keys get two extra checks first: the InvalidChars.ID name and
                // foreign-character test, then the column width format checked by isValidWidth.
                if ("testing/test-step-keys".equals(enumId)) {
                    if(InvalidChars.ID.containsForeignChars(element.id) || !InvalidChars.ID.isValidName(element.id) ) {
                        return Localization.getString("administration.testing.label.forbiddenCharsTabsSpacesLinefeedForeign", element.label, ID_INVALID_CHARS_UI);
                    }
                    if (!isValidWidth(element.columnWidth)) {
                        return Localization.getString("administration.testing.label.invalidColumnWidthFormat", element.label, "30px, 50%");
                    }
                }
                
                String invalidChars = ID_INVALID_CHARS;
                String invalidCharsUI = ID_INVALID_CHARS_UI;
                // For oslc-link-role, backslash, space, slash, colon and hash are dropped from the
                // forbidden set. Both the checked set and the displayed set change together.
                if ("oslc-link-role".equals(enumId)) {
                    invalidChars = "*?\"<>|';$^`%~\t\r\n!";
                    invalidCharsUI = "*?\"<>|';$^`%~!";
                }
                
                // Scans for each forbidden character and stops at the first one found. Example:
                // the id "my id" fails here for most enumerations because of the space, but passes
                // for oslc-link-role.
                for (int i = 0; i < invalidChars.length(); i++) {
                        if (element.id.indexOf(invalidChars.charAt(i)) >= 0) {
                                return Localization.getString("administration.testing.label.forbiddenCharsTabsSpacesLinefeed", element.label, invalidCharsUI);
                        }
                }
        }

        // Reached only when no check above returned a message.
        return super.validateElement(element);
    }

	/**
	 * A blank or null width is accepted. Otherwise the trimmed value must end in "px" or "%", and
	 * the rest must parse as an int. Percentages above 100 are rejected. Examples: "30px" and "
	 * 50% " pass, "150%" fails, "12em" fails, and "30 px" fails because "30 " does not parse.
	 */
	private static boolean isValidWidth(String width) {
	    if (!JSSharedUtil.isEmptyStringTrimmed(width)) {
	        width = width.trim();
	        String number;
	        boolean percents = false;
            if (width.endsWith("px")) {
                number = width.substring(0, width.length() - "px".length());
            } else if (width.endsWith("%")) {
                percents = true;
                number = width.substring(0, width.length() - "%".length());
            } else {
                return false;
            }
            try {
                int numberValue = Integer.parseInt(number);
                if (percents && numberValue > 100) {
                    return false;
                } else {
                    return true;
                }
            } catch (NumberFormatException e) {
                return false;
            }
	    } else {
	        return true;
	    }
	}

	/**
	 * Columns appear in the order they are added. Id and Name always come first, and for
	 * oslc-link-role they are the only columns. Description is added after every other column.
	 */
	@Override
	protected void createColumnModels() {

		createIdColumnModel();
		createNameColumnModel();

		boolean isWIType = "work-item-type".equals(enumId);
		boolean isTestStepKeys = "testing/test-step-keys".equals(enumId);
		// Every column below belongs to the non-oslc enumerations only.
		if (!"oslc-link-role".equals(enumId)) {
			if ("wi-link-role".equals(enumId)) { //link role
				createOppositeNameColumnModel();	
				createParentColumnModel();
			}
			if (!"wi-link-role".equals(enumId) && !isTestStepKeys) {
				createIconColumnModel();
			}
			if (withInitial) { //wi status
				createInitialColumnModel();
			}
			if (!"status".equals(enumId) && !"documents/document-status".equals(enumId) && !isTestStepKeys) {
			    //not status, not document's status -> default
				createDefaultColumnModel();
			}
			if ("testing/testrun-type".equals(enumId)) {

				createRequiresSignatureColumnModel();
			}
			// Hidden is offered only when the enumeration is none of the ones listed here.
			if (!"wi-link-role".equals(enumId) && !"testing/test-result".equals(enumId)
					&& !"testing/testrun-type".equals(enumId) && !"testing/testrun-status".equals(enumId)
					&& !"plans/plan-status".equals(enumId) 
					&& !isWIType
					&& !"status".equals(enumId)
					&& !"documents/document-status".equals(enumId)
					&& !isTestStepKeys) {
				createHiddenColumnModel();
			}
			if ("testing/testrun-status".equals(enumId) || "plans/plan-status".equals(enumId)) {
				createTerminalColumnModel();
			}
			if ("testing/test-result".equals(enumId)) {
				createCreateDefectColumnModel();
			}
			if (isWIType) {
				createTemplateColumnModel();
			}

			if (!"wi-link-role".equals(enumId) && !"testing/testrun-type".equals(enumId) && !isTestStepKeys) {
				//no link role -> color
				createColorColumnModel();
			}

			if ("priority".equals(enumId)){
				createMinValueColumnModel();
			}
			if ("wi-link-role".equals(enumId)) {
			    //link role -> rules count
			    createRulesCountColumnModel();
			}
			if (isTestStepKeys) {
			    createColumnWidthColumnModel();
			}
            //desc always last
			createDescriptionColumnModel();
		}
		
	}

	/**
	 * Each column method below follows one pattern. It adds a column model with a fixed id, a
	 * localized header and a per-row renderer, and the renderer looks the row's widget up in its
	 * map before creating one.
	 */
	private void createCreateDefectColumnModel() {
		columnsModel.columns().add(new JSTableColumnModel<EnumerationInfo>(columnsModel, true, false, true, 100, false, "left") {

			@Override
			public String getId() {
				return "createDefect";
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder builder) {
				builder.appendElementStart("span", null, null, HTMLBuilder.createTitleParamString(Localization.getString("administration.enumerationDesigner.createDefectTooltip")));
				builder.appendText(Localization.getString("administration.enumerationDesigner.createDefect"));
				builder.appendHTML("</span>");
			}

			@Override
			public void renderColumnValue(IHTMLJsBuilder builder, final EnumerationInfo data, IHTMLJsContainerWidget container) {

				// Creating the checkbox only once per entry keeps its state and callback across
				// rerenders. registerChild attaches the new widget to this editor.
				JSCheckBox box = (JSCheckBox) createDefectCheckboxesMap.get(data);
				if (box == null) {
					box = new JSCheckBox("", data.createDefect, disabled);
					createDefectCheckboxesMap.put(data, box);
					final JSCheckBox b = box;
					if (!disabled) {
						box.setValueChangedCallback(new IJSCallback() {
							public void callBack() {
								data.createDefect = b.isChecked();
								data.setModified(true);
								fireElementChanged(data);
							}
						});
					}
					registerChild(box);
				}
				box.render(builder);
			}

		});
	}

	/**
	 * The id column is 600 wide for oslc-link-role and 140 wide otherwise.
	 */
	private void createIdColumnModel() {
		int width = 140;
		if ("oslc-link-role".equals(enumId)) {
			width = 600;
		}
		columnsModel.columns().add(new JSTableColumnModel<EnumerationInfo>(columnsModel, true, false, true, width, false, "left") {
						
			@Override
			public String getId() {
				return "id";
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder builder) {
				builder.appendText(Localization.getString("definition.id"));
			}

			@Override
			public void renderColumnValue(IHTMLJsBuilder builder, final EnumerationInfo data, IHTMLJsContainerWidget container) {

				JTextBox box = (JTextBox) idTextboxes.get(data);
				if (box == null) {
					box = new JTextBox("", data.id, disabled, true, null);
					box.setFullSize();
					idTextboxes.put(data, box);
					final JTextBox b = box;
					if (!disabled) {
						// Besides copying the id, this handler gives a row without a sortOrder the
						// previous row's sortOrder plus one. If the previous row has none, the
						// row's own index is used, and the first row gets "1". Example: at index 2
						// with a previous sortOrder of "5" the row gets "6"; with a null previous
						// value it gets "2".
						IJSEventHandler handler = new IJSEventHandler() {
							@Override
							public void handleEvent(Event event, Node target) {								
								data.id = b.getValue();
								data.setModified(true);
								if (data.sortOrder == null || data.sortOrder.equals("")){									
									int indexOf = ((List)editorModel.getData()).indexOf(data);
									
									//take sortOrder from previous one, if it has one
									if (indexOf>0){
										EnumerationInfo prev = ((List<EnumerationInfo>) (List) editorModel.getData()).get(indexOf - 1);
										if (prev.sortOrder!=null){
											data.sortOrder = String.valueOf(Integer.parseInt(prev.sortOrder)+1);
										} else {
											data.sortOrder = String.valueOf(indexOf);
										}
									}
									else // first item in the table
										data.sortOrder = "1";
								}
								// the picker only exists when the template column is shown
								JSWorkItemPicker picker = (JSWorkItemPicker)workItemPickersMap.get(data);
								// The picker's allowed types follow the id the user just typed.
								if (picker!=null){
									if (data.id != null) {
										HashSet<String> types = new HashSet<String>();
										types.add(data.id);
										picker.setAllowedTypes(types);
									} else {
										picker.setAllowedTypes(null);
									}									
								}	
								fireElementChanged(data);
							}
						};
						
						// Registering both keyup and change updates the entry on every keystroke
						// and again when the value is committed.
						box.setHandler("keyup", handler, true);
						box.setHandler("change", handler, false);
					}
					registerChild(box);
				}
				box.render(builder);

			}

		});
	}

	private void createNameColumnModel() {
		columnsModel.columns().add(new JSTableColumnModel<EnumerationInfo>(columnsModel, true, false, true, 140, false, "left") {

			@Override
			public String getId() {
				return "name";
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder builder) {
				builder.appendText(Localization.getString("definition.name"));

			}

			@Override
			public void renderColumnValue(IHTMLJsBuilder builder, final EnumerationInfo data, IHTMLJsContainerWidget container) {

				JTextBox box = (JTextBox) nameTextboxes.get(data);
				if (box == null) {

					String name = data.label;
					box = new JTextBox("", name, disabled, true, null);
					box.setFullSize();
					nameTextboxes.put(data, box);
					final JTextBox b = box;
					if (!disabled) {
						IJSEventHandler handler = new IJSEventHandler() {
							@Override
							public void handleEvent(Event event, Node target) {
								data.label = b.getValue();
								data.setModified(true);
								fireElementChanged(data);
							}
						};
						box.setHandler("keyup", handler, true);
						box.setHandler("change", handler, false);
					}
					registerChild(box);
				}
				box.render(builder);
			}
		});
	}
	
	private void createOppositeNameColumnModel() {
		columnsModel.columns().add(new JSTableColumnModel<EnumerationInfo>(columnsModel, true, false, true, 140, false, "left") {

			@Override
			public String getId() {
				return "oppositeName";
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder builder) {
				builder.appendText(Localization.getString("administration.workItems.oppositeName"));

			}

			@Override
			public void renderColumnValue(IHTMLJsBuilder builder, final EnumerationInfo data, IHTMLJsContainerWidget container) {

				JTextBox box = (JTextBox) oppositeNameTextboxes.get(data);
				if (box == null) {
					box = new JTextBox("", data.oppositeName, disabled, true, null);
					box.setFullSize();
					oppositeNameTextboxes.put(data, box);
					final JTextBox b = box;
					if (!disabled) {
						IJSEventHandler handler = new IJSEventHandler() {
							@Override
							public void handleEvent(Event event, Node target) {
								data.oppositeName = b.getValue();
								data.setModified(true);
								fireElementChanged(data);
							}
						};
						// Unlike most text columns, the opposite name is written back only on
						// change, not on keyup.
						box.setHandler("change", handler, false);
					}
					registerChild(box);
				}
				box.render(builder);
			}
		});
	}

	private void createParentColumnModel() {


		columnsModel.columns().add(new JSTableColumnModel<EnumerationInfo>(columnsModel, true, false, true, 50, false, "left") {

			@Override
			public String getId() {
				return "parent";
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder builder) {
				builder.appendText(Localization.getString("administration.workItems.parent"));

			}

			@Override
			public void renderColumnValue(IHTMLJsBuilder builder, final EnumerationInfo data, IHTMLJsContainerWidget container) {

				JSCheckBox box = (JSCheckBox) parentCheckboxesMap.get(data);
				if (box == null) {
					box = new JSCheckBox("", data.isParent(), disabled);
					parentCheckboxesMap.put(data, box);
					final JSCheckBox b = box;
					if (!disabled) {
						box.setValueChangedCallback(new IJSCallback() {
							public void callBack() {								
								// parentOption stores the checkbox state as the string "true" or
								// "false".
								data.parentOption = String.valueOf(b.isChecked());
								data.setModified(true);
								fireElementChanged(data);
							}
						});
					}
					registerChild(box);
				}
				box.render(builder);
			}
		});
	
	}

	private void createDescriptionColumnModel() {
		columnsModel.columns().add(new JSTableColumnModel<EnumerationInfo>(columnsModel, true, false, true, 140, false, "left") {

			@Override
			public String getId() {
				return "desc";
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder builder) {
				builder.appendText(Localization.getString("definition.description"));

			}

			@Override
			public void renderColumnValue(IHTMLJsBuilder builder, final EnumerationInfo data, IHTMLJsContainerWidget container) {

				JTextBox box = (JTextBox) descTextboxesMap.get(data);
				if (box == null) {
					box = new JTextBox("", data.description, disabled, true, null);
					box.setFullSize();
					descTextboxesMap.put(data, box);
					final JTextBox b = box;
					if (!disabled) {
						IJSEventHandler handler = new IJSEventHandler() {
							@Override
							public void handleEvent(Event event, Node target) {
								data.description = b.getValue();
								data.setModified(true);
								fireElementChanged(data);
							}
						};
						box.setHandler("keyup", handler, true);
						box.setHandler("change", handler, false);
					}
					registerChild(box);
				}
				box.render(builder);
			}
		});

	}

	private void createIconColumnModel() {
		columnsModel.columns().add(new JSTableColumnModel<EnumerationInfo>(columnsModel, true, false, true, 160, false, "left") {

			@Override
			public String getId() {
				return "icon";
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder builder) {
				builder.appendText(Localization.getString("definition.icon"));

			}

			@Override
			public void renderColumnValue(IHTMLJsBuilder builder, final EnumerationInfo data, IHTMLJsContainerWidget container) {

				// The icon image is rebuilt on every render from the entry's current URL, falling
				// back to GENERIC_IMAGE when the URL is null. The text box and the Select button
				// are cached.
				final JIcon icon = new JIcon(data.getIconUrl() == null ? EnumerationEditor.GENERIC_IMAGE : data.getIconUrl(), true);

				JTextBox box = (JTextBox) iconTextboxesMap.get(data);
				JButton select = (JButton) iconButtonsMap.get(data);
				if (box == null) {

					box = new JTextBox("", data.iconURL, disabled, true, EnumerationEditor.css2().Box());
					box.setFullSize();
					iconTextboxesMap.put(data, box);
					final JTextBox b = box;
					if (!disabled) {
						IJSEventHandler handler = new IJSEventHandler() {
							public void handleEvent(Event event, Node target) {
								data.iconURL = b.getValue();

								icon.setSrc(data.iconURL);
								data.setModified(true);
								fireElementChanged(data);
							}
						};
						box.setHandler("keyup", handler, true);
						box.setHandler("change", handler, false);						

					}
					registerChild(box);
				}

				// The Select button is cached apart from the text box. It opens the icon dialog
				// for that row's box.
				if (select == null) {
					final JTextBox b = box;
					select = new JButton(Localization.getString("definition.select"), null, null, new IJSEventHandler() {
						@Override
						public void handleEvent(Event event, Node target) {
							selectIcon(b);
						}
					}, false, null);
					iconButtonsMap.put(data, select);
					registerChild(select);
				}

				// Lays the cell out as a fixed three-column table: an 18px icon, the text box, and
				// a 50px cell that holds the button only when the editor is editable.
				builder.appendTable("0", "1", null, "width:100%;table-layout:fixed");
				builder.appendHTML("<tr>");
				builder.appendElementStart("td", null, "width:18px", null);
				icon.render(builder);
				builder.appendHTML("</td><td>");
				box.render(builder);
				builder.appendHTML("</td>");
				builder.appendElementStart("td", null, "width:50px", null);
				if (!disabled) {
					select.render(builder);
				}
				builder.appendHTML("</td></tr></table>");

			}

		});

	}

	/**
	 * Reads and writes WFStatusInfo.isInitial. This relies on the rows being WFStatusInfo, which
	 * createEmptyDataInstance provides when withInitial is set.
	 */
	private void createInitialColumnModel() {

		columnsModel.columns().add(new JSTableColumnModel<EnumerationInfo>(columnsModel, true, false, true, 50, false, "left") {

			@Override
			public String getId() {
				return "initial";
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder builder) {
				builder.appendText(Localization.getString("administration.workItems.initial"));

			}

			@Override
			@SuppressWarnings("unchecked")
			public void renderColumnValue(IHTMLJsBuilder builder, final EnumerationInfo data, IHTMLJsContainerWidget container) {

				final WFStatusInfo d = (WFStatusInfo) data;
				JSCheckBox box = (JSCheckBox) initialCheckboxesMap.get(data);
				if (box == null) {
					box = new JSCheckBox("", d.isInitial, disabled);
					initialCheckboxesMap.put(data, box);
					final JSCheckBox b = box;
					if (!disabled) {
						box.setValueChangedCallback(new IJSCallback() {
							public void callBack() {
								d.isInitial = b.isChecked();
								data.setModified(true);
								fireElementChanged(data);

								// Checking a box unchecks the one remembered before it. Either
								// way, the box just clicked becomes the remembered one. Example:
								// with A checked, checking B unchecks A and remembers B.
								if (lastInitialCheckBox != null && b.isChecked() && b != lastInitialCheckBox) {
									//uncheck previous checkbox
									lastInitialCheckBox.setChecked(false);
								}
								//remember last selected checkbox
								lastInitialCheckBox = b;
							}
						});
					}
					registerChild(box);
				}

				//initialize lastly checked
				if (d.isInitial) {
					lastInitialCheckBox = box;
				}
				box.render(builder);
			}
							
		});

	}

	/**
	 * Default is stored as the string form of the checkbox state in defaultOption.
	 */
	private void createDefaultColumnModel() {
		columnsModel.columns().add(new JSTableColumnModel<EnumerationInfo>(columnsModel, true, false, true, 65, false, "left") {

			@Override
			public String getId() {
				return "default";
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder builder) {
				builder.appendText(Localization.getString("definition.default"));
			}

			@Override
			public void renderColumnValue(IHTMLJsBuilder builder, final EnumerationInfo data, IHTMLJsContainerWidget container) {

				JSCheckBox box = (JSCheckBox) defaultCheckboxesMap.get(data);
				if (box == null) {
					box = new JSCheckBox("", data.isDefault(), disabled);
					defaultCheckboxesMap.put(data, box);
					final JSCheckBox b = box;
					if (!disabled) {
						box.setValueChangedCallback(new IJSCallback() {
							public void callBack() {
								data.defaultOption = String.valueOf(b.isChecked());
								data.setModified(true);
								fireElementChanged(data);

								//take care of only one possible default
								if (b.isChecked()) {
									// Unlike the Initial column, a box is remembered here only
									// when it is checked. Unchecking leaves the remembered box
									// unchanged.
									if (lastDefaultCheckBox != null && lastDefaultCheckBox != b) {
										//uncheck previous
										lastDefaultCheckBox.setChecked(false);
									}
									//remember last checked
									lastDefaultCheckBox = b;
								}
							}
						});
					}
					registerChild(box);
				}

				//initialize the last checked
				if (data.isDefault()) {
					lastDefaultCheckBox = box;
				}

				box.render(builder);
			}
		});

	}

	private void createRequiresSignatureColumnModel() {
		columnsModel.columns().add(new JSTableColumnModel<EnumerationInfo>(columnsModel, true, false, true, 65, false, "left") {

			@Override
			public String getId() {
				return "requiresSignature";
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder builder) {
				// The header is built with the HTML fragment builder as a decorated label with a
				// tooltip, then appended as raw HTML.
				HtmlFragmentBuilder fragment = ClientUiContext.getInstance().createHtmlFragmentBuilderFor().gwt();
				fragment
					.decoratedLabel()
					.tooltip(Localization.getString("administration.testing.types.requiresSignature.tooltip"))
					.append()
					.text(Localization.getString("administration.testing.types.requiresSignature"));
				fragment.finished();
				builder.appendHTML(fragment.toString());
			}

			@Override
			public void renderColumnValue(IHTMLJsBuilder builder, final EnumerationInfo data, IHTMLJsContainerWidget container) {

				JSCheckBox box = requiresSignatureCheckboxesMap.get(data);
				if (box == null) {
					box = new JSCheckBox("", data.requiresSignature(), disabled);
					requiresSignatureCheckboxesMap.put(data, box);
					final JSCheckBox b = box;
					if (!disabled) {
						box.setValueChangedCallback(new IJSCallback() {
							public void callBack() {
								data.setRequiresSignature(b.isChecked());
								data.setModified(true);
								fireElementChanged(data);
							}
						});
					}
					registerChild(box);
				}
				box.render(builder);
			}
		});
		
	}

	private void createHiddenColumnModel() {
		columnsModel.columns().add(new JSTableColumnModel<EnumerationInfo>(columnsModel, true, false, true, 60, false, "left") {

			@Override
			public String getId() {
				return "hidden";
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder builder) {
				builder.appendText(Localization.getString("definition.hidden"));
			}

			@Override
			public void renderColumnValue(IHTMLJsBuilder builder, final EnumerationInfo data, IHTMLJsContainerWidget container) {

				JSCheckBox box = (JSCheckBox) hiddenCheckboxesMap.get(data);
				if (box == null) {
					box = new JSCheckBox("", data.isHidden(), disabled);
					hiddenCheckboxesMap.put(data, box);
					final JSCheckBox b = box;
					if (!disabled) {
						box.setValueChangedCallback(new IJSCallback() {
							public void callBack() {
								// Stored as the string "true" or "false".
								data.hidden  = String.valueOf(b.isChecked());
								data.setModified(true);
								fireElementChanged(data);
							}
						});
					}
					registerChild(box);
				}
				box.render(builder);
			}
		});
	}
	
	private void createTerminalColumnModel() {
		columnsModel.columns().add(new JSTableColumnModel<EnumerationInfo>(columnsModel, true, false, true, 68, false, "left") {

			@Override
			public String getId() {
				return "terminal";
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder builder) {
				builder.appendText(Localization.getString("definition.terminal"));
			}

			@Override
			public void renderColumnValue(IHTMLJsBuilder builder, final EnumerationInfo data, IHTMLJsContainerWidget container) {

				JSCheckBox box = (JSCheckBox) terminalCheckboxesMap.get(data);
				if (box == null) {
					box = new JSCheckBox("", data.isTerminal(), disabled);
					terminalCheckboxesMap.put(data, box);
					final JSCheckBox b = box;
					if (!disabled) {
						box.setValueChangedCallback(new IJSCallback() {
							public void callBack() {
								// Stored as the string "true" or "false".
								data.terminal  = String.valueOf(b.isChecked());
								data.setModified(true);
								fireElementChanged(data);
							}
						});
					}
					registerChild(box);
				}
				box.render(builder);
			}
		});
	}
	
	/**
	 * The colour is free text and is not checked by validateElement.
	 */
	private void createColorColumnModel() {
		columnsModel.columns().add(new JSTableColumnModel<EnumerationInfo>(columnsModel, true, false, true, 140, false, "left") {

			@Override
			public String getId() {
				return "color";
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder builder) {
				builder.appendText(Localization.getString("administration.workItems.color"));

			}

			@Override
			public void renderColumnValue(IHTMLJsBuilder builder, final EnumerationInfo data, IHTMLJsContainerWidget container) {

				JTextBox box = (JTextBox) colorTextboxesMap.get(data);
				if (box == null) {
					box = new JTextBox("", data.color, disabled, true, null);
					box.setFullSize();
					colorTextboxesMap.put(data, box);
					final JTextBox b = box;
					if (!disabled) {
						IJSEventHandler handler = new IJSEventHandler() {
							@Override
							public void handleEvent(Event event, Node target) {
								data.color = b.getValue();
								data.setModified(true);
								fireElementChanged(data);
							}
						};
						
						box.setHandler("keyup", handler, true);
						box.setHandler("change", handler, false);
					}
					registerChild(box);
				}
				box.render(builder);

			}

		});
	}

	/**
	 * The width entered here is checked by isValidWidth during validateElement for test step keys.
	 */
	private void createColumnWidthColumnModel() {
	    columnsModel.columns().add(new JSTableColumnModel<EnumerationInfo>(columnsModel, true, false, true, 140, false, "left") {

	        @Override
	        public String getId() {
	            return "columnWidth";
	        }

	        @Override
	        public void renderColumnHeader(IHTMLJsBuilder builder) {
	            builder.appendText(Localization.getString("administration.workItems.columnWidth"));

	        }

	        @Override
	        public void renderColumnValue(IHTMLJsBuilder builder, final EnumerationInfo data, IHTMLJsContainerWidget container) {

	            JTextBox box = (JTextBox) columnWidthTextboxesMap.get(data);
	            if (box == null) {
	                box = new JTextBox("", data.columnWidth, disabled, true, null);
	                box.setFullSize();
	                columnWidthTextboxesMap.put(data, box);
	                final JTextBox b = box;
	                if (!disabled) {
	                    IJSEventHandler handler = new IJSEventHandler() {
	                        @Override
	                        public void handleEvent(final Event event, final Node target) {
	                            data.columnWidth = b.getValue();
	                            data.setModified(true);
	                            fireElementChanged(data);
	                        }
	                    };

	                    box.setHandler("keyup", handler, true);
	                    box.setHandler("change", handler, false);
	                }
	                registerChild(box);
	            }
	            box.render(builder);

	        }

	    });
	}

	
	private void createTemplateColumnModel() {
		columnsModel.columns().add(new JSTableColumnModel<EnumerationInfo>(columnsModel, true, false, true, 140, false, "left") {

			@Override
			public String getId() {
				return "template";
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder builder) {
				builder.appendText(Localization.getString("administration.workItems.template"));

			}

			@Override
			public void renderColumnValue(IHTMLJsBuilder builder, final EnumerationInfo data, IHTMLJsContainerWidget container) {

				JTextBox box = (JTextBox) templateTextboxesMap.get(data);
				JSWorkItemPicker picker = (JSWorkItemPicker) workItemPickersMap.get(data);
				// The text box and the work item picker are created together on the first render,
				// so one entry always owns both or neither. The picker searches within the editor
				// context's scope.
				if (box == null) {
					box = new JTextBox("", data.template, disabled, true, null);
					box.setFullSize();
					templateTextboxesMap.put(data, box);
					final JTextBox b = box;
					if (!disabled) {
						IJSEventHandler handler = new IJSEventHandler() {
							@Override
							public void handleEvent(Event event, Node target) {
								data.template = b.getValue();
								data.setModified(true);
								fireElementChanged(data);
							}
						};
						
						box.setHandler("keyup", handler, true);
						box.setHandler("change", handler, false);						
						
					}
					registerChild(box);					
					
					picker = new JSWorkItemPicker();
					picker.setScope(context.getScope());
					workItemPickersMap.put(data, picker);
					
					final JTextBox box2 = box;
					picker.addListener(new JSWorkItemPicker.Listener() {
				        
				        public void wisClicked(List<String> workItemIds) {
				        }
				        @Override
				        public void wisClicked2(List<JSWorkItem> workItems){
				            // Only the first picked work item is used. Its id gets a "project/"
				            // prefix when it belongs to a different project than the current
				            // scope. Example: item "WI-7" from project B while the scope is
				            // project A gives "B/WI-7".
				            if (workItems.size()>0) {
				                JSWorkItem wi = workItems.iterator().next();
				                String wiId = wi.getId();
				                if (!wi.getProjectId().equals(EnumerationEditor.this.context.getScope().getProjectId())) {
				                	wiId = wi.getProjectId()  +"/"+ wiId;
				                }
				                box2.setValue(wiId);
				            }
				        }
				    });
											
					registerChild(picker);	
				}
				
				// Allowed types are reset on every render from the row's current id, so a picker
				// made before the id was set still gets narrowed later.
				if (data.id != null) {
                    HashSet<String> types = new HashSet<String>();
                    types.add(data.id);
                    picker.setAllowedTypes(types);
                }

				// The text box fills the first cell and the picker sits in a 16px second cell.
				builder.appendTable("0", "1", null, "width:100%;table-layout:fixed");
				builder.appendHTML("<tr>");
				builder.appendHTML("<td>");
				box.render(builder);
				builder.appendElementStart("td", null, "width:16px", null);				
				picker.render(builder);
				builder.appendHTML("</td></tr></table>");
				
			}

		});
	}
	
	private void createMinValueColumnModel(){
		columnsModel.columns().add(new JSTableColumnModel<EnumerationInfo>(columnsModel,true, false, true, 140, false, "left") {

			@Override
			public String getId() {
				return "minValue";
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder builder) {
				builder.appendText(Localization.getString("administration.workItems.minimalValue"));

			}

			@Override
			public void renderColumnValue(IHTMLJsBuilder builder, final EnumerationInfo data, IHTMLJsContainerWidget container) {				
				JTextBox box = (JTextBox) minValueTextboxesMap.get(data);
				if (box == null) {
					box = new JTextBox("", data.minValue, disabled, true, null);
					box.setFullSize();
					minValueTextboxesMap.put(data, box);
					final JTextBox b = box;
					if (!disabled) {
						IJSEventHandler handler = new IJSEventHandler() {
							@Override
							public void handleEvent(Event event, Node target) {
								data.minValue = b.getValue();
								data.setModified(true);
								fireElementChanged(data);
							}
						};
						
						box.setHandler("keyup", handler, true);
						box.setHandler("change", handler, false);						
						
					}
					
					registerChild(box);
				}
				box.render(builder);
			}
		});						
	}

	/**
	 * Only one icon dialog is kept registered. The previous one is unregistered before a new
	 * dialog is built around the row's text box.
	 */
	protected void selectIcon(JTextBox box) {

		if (iconPicker != null) {
			unRegisterChild(iconPicker);
		}
		iconPicker = new Dialog<IconPickerPage>(new IconPickerPage(box), Localization.getString("administration.testing.selectIcon"), false);
		iconPicker.setHeight(550);
		iconPicker.setWidth(490);
		registerChild(iconPicker);
		iconPicker.show();
	}

	/**
	 * withInitial is tested first, so it takes precedence over the wi-link-role entry class.
	 */
	@Override
	protected EnumerationInfo createEmptyDataInstance() {
		EnumerationInfo info;
		if (withInitial) {
			info = new WFStatusInfo();
		} else if ("wi-link-role".equals(enumId)) {
			info = new WILinkRoleInfo();
		} else {
			info = new EnumerationInfo();
		}
		return info;
	}

	/**
	 * Row actions are not rendered at all when the editor is disabled.
	 */
	@Override
	protected void renderActions(IHTMLJsBuilder builder, EnumerationInfo data) {
		if (disabled)
			return;

		super.renderActions(builder, data);
	}

	/**
	 * Swaps the entry with its neighbour in both the list and sortOrder, so list position and
	 * sortOrder move together. Example: A(sort "1") and B(sort "2") become B(sort "1") and A(sort
	 * "2") when B moves up. The list is then set again and a data change is fired so the table
	 * rerenders.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void move(boolean up, EnumerationInfo data) {
		List<IJSListItem> data2 = editorModel.getData();
		int indexOf = data2.indexOf(data);
		if (up) {
			EnumerationInfo switchData = (EnumerationInfo)data2.get(indexOf - 1);
			String sortOrder = data.sortOrder;
			data.sortOrder = switchData.sortOrder;
			switchData.sortOrder = sortOrder;
			data2.set(indexOf - 1, data);
			data2.set(indexOf, switchData);
		} else {
			EnumerationInfo switchData = (EnumerationInfo)data2.get(indexOf + 1);
			String sortOrder = data.sortOrder;
			data.sortOrder = switchData.sortOrder;
			switchData.sortOrder = sortOrder;
			data2.set(indexOf + 1, data);
			data2.set(indexOf, switchData);
		}
		super.editorModel.setData(data2);
		super.editorModel.fireDataChanged();
	}

	/**
	 * Returns true as soon as any entry carries the modified flag that the column handlers set. An
	 * empty list gives false.
	 */
	public boolean isModified() {
		List<IJSListItem> data = getModel().getData();
		for (Iterator iterator = data.iterator(); iterator.hasNext();) {
			Object element = iterator.next();
			EnumerationInfo info = (EnumerationInfo) element;
			if (info.isModified()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For link roles, this turns on selection and highlighting and then asks the first row's node
	 * to select itself. The selection listener from the constructor, if one was installed, can
	 * fire as a result.
	 */
	@Override
	public void setEditOnDemand(boolean newValue) {
		super.setEditOnDemand(newValue);
		if ("wi-link-role".equals(enumId)) {
			table.setSelectionAllowed(true);
			table.setHighlightAllowed(true);
			List<JTreeModelNode<EnumerationInfo>> children = treeModel.getRootNode().getChildren();
			if (children.size()>0) {
				children.get(0).select(false);
			}
		}
	}

    /**
     * Returns the first node in the selected set's iteration order, or null when nothing is
     * selected.
     */
    public EnumerationInfo getSelectedEnum() {
        Set<JTreeModelNode<EnumerationInfo>> selectedNodes = treeModel.getSelectedNodes();
        if (selectedNodes != null && selectedNodes.size()>0) {
            JTreeModelNode<EnumerationInfo> node = selectedNodes.iterator().next();
            return node.getData();
        }
        return null;
    }
    
    /**
     * Counts the non-null rules that are not removed, leaving out the last rule. The last rule
     * counts only if it has isSameType set or any from or to types. Example: [r1, removed r2,
     * empty last] gives 1. A count of zero leaves the cell empty.
     */
    private void createRulesCountColumnModel() {
        columnsModel.columns().add(new JSTableColumnModel<EnumerationInfo>(columnsModel, true, false, true, 50, false, "left") {
            
            @Override
            public String getId() {
                return "rules_count";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.rules"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final EnumerationInfo data, IHTMLJsContainerWidget container) {
                WILinkRoleInfo info = (WILinkRoleInfo)data;
                List<WILinkRoleInfo.Rule> rules = info.rules;
                if (rules == null || rules.size()<=0) {
                    return;
                }
                int count = 0;
                for (int i = 0; i < rules.size() -1/* check all but last one*/ ; i++) {
                    WILinkRoleInfo.Rule rule = rules.get(i);
                    if (rule != null && !rule.isRemoved()) {
                        count++;
                    }
                }
                WILinkRoleInfo.Rule last = rules.get(rules.size() - 1);
                if (last != null && (last.isSameType || last.fromTypes != null || last.toTypes != null)) {
                    count++;
                }
                if (count>0) {
                    builder.appendText(""+count);
                }
            }
        });
    }

}
