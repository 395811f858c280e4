/*
 * addLink returns a selector that yields a CreateLinkCommand for the chosen target, and
 * removeLink's selector yields a Boolean for that target and role.
 */
package com.cydevia.alm.shared.api.model.wi;

import org.jetbrains.annotations.NotNull;

public interface UpdatableWorkItemLinkedWorkItemsField extends WorkItemLinkedWorkItemsField
{

	@NotNull
	WorkItemSelector<CreateLinkCommand> addLink();

	@NotNull
	WorkItemSelector<Boolean> removeLink(@NotNull String role);

}
