/*
 * Builds one row of a signatures list editor, either from an existing signature (public
 * constructor) or for a newly invited user (createNewRow). The constructor builds the three cell
 * widgets, keyed "icon", "name" and "verdict", which the editor reads back through getCell. The
 * name cell shows the user and a role area whose form depends on the verdict: an editable role
 * input only while the verdict is "invited", read-only role text otherwise. Removal is only
 * flagged here, and a typed role is read back through getRoleIfChanged and roleChanged by
 * comparing it with the role captured at construction.
 */
package com.cydevia.alm.shared.dle.sidebar.signatures;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.editor.ListEditorModel;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SignaturesListEditorRowModel implements ListEditorModel.ListEditorRowModel {

	/**
	 * Only the public constructor sets this; rows from createNewRow leave it null, and several
	 * cell builders branch on that.
	 */
	private SignatureModel model;

	private transient @NotNull UiContext context;

	/**
	 * Filled once during construction, so getCell returns null for any id other than the three
	 * keys.
	 */
	private final @NotNull Map<String, SharedWidget<?>> cells = new HashMap<String, SharedWidget<?>>();

	private boolean removed;
	private boolean isNew;
	private @NotNull SharedItemImplWithId user;

	/**
	 * Role as it was when the row was built, and the baseline that getRoleIfChanged compares the
	 * input text against; it stays null for new rows.
	 */
	private @Nullable String signerRole;

	/**
	 * Stays null until addRoleInput runs, either during construction or on the first click of the
	 * sign-as button; getRoleIfChanged returns null while it is null.
	 */
	private SharedInput roleInput;

	private @NotNull WorkflowSignatureModel contextModel;


	public SignaturesListEditorRowModel(@NotNull SignatureModel model, @NotNull WorkflowSignatureModel contextModel, @NotNull UiContext context) {
		this.model = model;
		this.contextModel = contextModel;

		this.signerRole = model.getSignerRole();
		this.context = context;
		user = model.getSignedBy();
		// Must come after model, signerRole, context and user are assigned, because the cell
		// builders read all of them.
		createCells();
	}

	private SignaturesListEditorRowModel(@NotNull SharedItemImplWithId user, @NotNull WorkflowSignatureModel contextModel, @NotNull UiContext context) {
		this.user = user;
		this.contextModel = contextModel;
		this.context = context;
		// Makes isRemovable return true before it would dereference the null model.
		isNew = true;
		createCells();
	}

	@NotNull
	public static SignaturesListEditorRowModel createNewRow(@NotNull SharedItemImplWithId user, @NotNull WorkflowSignatureModel contextModel
			, @NotNull UiContext context) {
		SignaturesListEditorRowModel newRow = new SignaturesListEditorRowModel(user, contextModel, context);
		return newRow;
	}

	private void createCells() {
		cells.put("icon", createIcon());
		cells.put("name", createUserCell());
		cells.put("verdict", createVerdictLabel());
	}

	@NotNull
	private SharedSimplePanel createIcon() {
		// Default avatar, used when the user has no icon of its own.
		String icon = "/cydevia/ria/images/avatar.png";
		String userIcon = user.getIcon();
		if (userIcon != null) {
			icon = userIcon;
		}
		SharedSimplePanel iconWrapper = context.create().composite().simplePanel().setStylePrimaryName("cydevia-ListEditor-iconWrapper");
		iconWrapper.setContent(context.create().simple().image(icon).setStylePrimaryName("cydevia-ListEditor-icon"));
		return iconWrapper;
	}

	@NotNull
	private SharedPanel createUserCell() {
		SharedPanel userCell = context.create().composite().verticalPanel();
		userCell.add(createUserLabel());
		userCell.add(createRoleEditor());
		return userCell;
	}

	@NotNull
	private SharedWidget createRoleEditor() {
		final SharedPanel rolePanel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-SignaturesSidebar-invite-rolePanel");

		// A new row has no model and is treated as "invited", so it gets the editable role area.
		String verdict = model != null ? model.getVerdict() : "invited";
		final boolean isRoleFilled = !JSSharedUtil.isEmptyString(signerRole);
		if ("invited".equals(verdict)) {
			if (isRoleFilled) {
				// With a role already set, the input is shown at once, pre-filled with that role.
				addRoleInput(rolePanel);
			} else {
				SharedButton signAsLink = context.create().button().plain().setStylePrimaryName("cydevia-SignaturesSidebar-invite-signAsButton");
				signAsLink.setLabel(context.localization().getString("signatures.sidebar.dialog.signAs"));

				signAsLink.addClickHandler(new SharedEventHandler() {

					@Override
					public void handle(@Nullable SharedEvent event) {
						// Ensures the input is created only once, so later clicks just refocus it;
						// addRoleInput also clears the panel, which removes this button.
						if (roleInput == null) {
							addRoleInput(rolePanel);
						}
						roleInput.setFocus(true);
					}
				});
				rolePanel.add(signAsLink);
			}

		} else {
			// For any other verdict the role is read-only text; with no role the panel stays
			// empty.
			if (isRoleFilled) {
				rolePanel.add(context.create().simple().label(context.localization().getString("signatures.sidebar.dialog.roleAs"))
						.setStylePrimaryName("cydevia-SignaturesSidebar-invite-roleText"));
				SharedLabel roleLabel = context.create().simple().label(signerRole);
				roleLabel.setStylePrimaryName("cydevia-SignaturesSidebar-invite-roleLabel");
				rolePanel.add(roleLabel);
			}
		}

		return rolePanel;
	}

	private void addRoleInput(@NotNull SharedPanel rolePanel) {
		// Clears the panel first, so calling this from the button handler replaces the button
		// instead of adding beside it.
		rolePanel.removeAll();
		rolePanel.add(context.create().simple().label(context.localization().getString("signatures.sidebar.dialog.roleAs"))
				.setStylePrimaryName("cydevia-SignaturesSidebar-invite-roleText"));
		String value = signerRole != null ? signerRole : "";
		roleInput = context.create().input().plain().setValue(value).setStylePrimaryName("cydevia-SignaturesSidebar-invite-roleInput");
		rolePanel.add(roleInput);
	}

	@NotNull
	private SharedLabel createUserLabel() {
		String userName;
		// A new row labels the passed user; an existing row reads the name from the signature's
		// signer.
		if (model == null) {
			userName = user.getLabel();
		} else {
			userName = model.getSignedBy().getLabel();
		}
		SharedLabel label = context.create().simple().label(userName).setStylePrimaryName("cydevia-SignaturesSidebar-invite-nameLabel");

		return label;
	}

	@NotNull
	private SharedLabel createVerdictLabel() {
		// Starts from the invited verdict; only an existing row with a non-null verdict id is
		// resolved through forId.
		DleSignaturesModel.Verdicts verdicts = getContextModel().getDleSignaturesModel().verdicts();
		SharedItemImplWithId verdict = verdicts.invited();
		if (model != null) {
			String verdictId = model.getVerdict();
			if (verdictId != null) {
				verdict = verdicts.forId(verdictId);
			}
		}
		SharedLabel label = context.create().simple().label(verdict.getLabel());
		label.setStylePrimaryName("cydevia-SignaturesSidebar-invite-verdictLabel");
		// Ids are compared rather than objects, so a verdict resolved by forId still gets the
		// "pending" style when it is the invited one.
		if (verdicts.invited().getId().equals(verdict.getId())) {
			label.addStyleDependentName("pending");
		}
		return label;
	}

	@Override
	public @Nullable SharedWidget<?> getCell(@NotNull String id) {
		return cells.get(id);
	}

	@Override
	public @Nullable String getCellValue(@NotNull String id) {
		// Cells are widgets only, so no text value is returned for any id.
		return null;
	}

	@Override
	public boolean isRemovable() {
		// A new row is always removable; an existing one only while its verdict is null or is
		// neither signed nor declined, e.g. "invited" is removable and signed is not.
		if (isNew) {
			return true;
		}

		String verdict = model.getVerdict();
		DleSignaturesModel.Verdicts verdicts = contextModel.getDleSignaturesModel().verdicts();
		if (verdict == null || (!verdict.equals(verdicts.signed().getId()) && !verdict.equals(verdicts.declined().getId()))) {
			return true;
		}
		return false;
	}

	@Override
	public void remove() {
		// Only sets the flag; the editor reads isRemoved to act on it.
		removed = true;
	}

	@Override
	public boolean isRemoved() {
		return removed;
	}

	public @NotNull SignatureModel getSignatureModel() {
		return model;
	}

	@Override
	public boolean isNew() {
		return isNew;
	}

	public boolean roleChanged() {
		String role = getRoleIfChanged();
		// A non-null result from getRoleIfChanged already differs from signerRole, so this is true
		// exactly when that result is non-null.
		if (role != null && !role.equals(signerRole)) {
			return true;
		}
		return false;
	}

	public @NotNull SharedItemImplWithId getUser() {
		return user;
	}

	/**
	 * Returns the input text only when an input exists and its text differs from signerRole, e.g.
	 * "Reviewer" edited to "QA" gives "QA", while an unchanged "Reviewer" gives null.
	 */
	public @Nullable String getRoleIfChanged() {
		if (roleInput == null) {
			return null;
		}
		String value = roleInput.getValue();
		if (!value.equals(signerRole)) {
			return value;
		}
		return null;
	}

	public WorkflowSignatureModel getContextModel() {
		return contextModel;
	}
}
