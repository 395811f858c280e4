/*
 * Second dialog page: shows the detail parts in a flow panel, optionally inside a scroll panel,
 * and coordinates them. The factory wires every part into one validation handler and a broadcast
 * of type changes, so validation calls on the view cover all parts. changeModel runs the parts'
 * model updates, starting a MultiTypeMapping part first when there is one, and reports success to
 * the caller only after every part has finished.
 */
package com.cydevia.alm.shared.reqif.autoconfiguration;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.reqif.validation.CanValidate;
import com.cydevia.alm.shared.reqif.validation.HierarchicValidationHandler;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.ICallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AutoConfigurationDetailsView implements CanValidate {
	
	@NotNull
	private final UiContext context;
	
	@NotNull
	private final StrictList<AutoConfigurationPart> parts;
	
	/**
	 * Set only by getContent when canScroll is true; setHeight has no effect until then.
	 */
	@Nullable
	private SharedScrollPanel scroll;
	
	private final boolean canScroll;
	
	@NotNull
	private final HierarchicValidationHandler validationHandler = new HierarchicValidationHandler();
	
	/**
	 * Private so construction goes through createView, which also registers the listeners.
	 */
	private AutoConfigurationDetailsView(@NotNull UiContext context, @NotNull StrictList<AutoConfigurationPart> parts, boolean canScroll) {
		this.context = context;
		this.parts = parts;
		this.canScroll = canScroll;
	}
	
	@NotNull
	public static AutoConfigurationDetailsView createView(@NotNull UiContext context, @NotNull StrictList<AutoConfigurationPart> parts, boolean canScroll) {
		AutoConfigurationDetailsView view = new AutoConfigurationDetailsView(context, parts, canScroll);
		view.initializeChangeTypeListener();
		return view;
	}
	
	@NotNull
	public static AutoConfigurationDetailsView createView(@NotNull UiContext context, @NotNull StrictList<AutoConfigurationPart> parts) {
		return createView(context, parts, true);
	}
	
	@NotNull
	public SharedWidget<?> getContent() {
		// Every call builds a new panel from the parts' UI proxies and, when scrolling is on, a
		// new scroll panel that replaces the stored one.
		SharedWidget<?> result = createContent();
		if (canScroll) {
			scroll = context.create().composite().scroll().setVerticalScrollbarCanBeVisible(true);
			result = scroll.setContent(result);
		}
		return result;
	}
	
	@NotNull
	private SharedCompositePanel createContent() {
		SharedCompositePanel mainPanel = context.create().composite().flowPanel();
		
		for (AutoConfigurationPart part : parts) {
			mainPanel.add(part.getUiProxy(context));
		}
		return mainPanel;
	}
	
	/**
	 * Registers every part for validation and forwards the type changes of
	 * any part to all parts.
	 */
	public void initializeChangeTypeListener() {
		for (final AutoConfigurationPart subjectPart : parts) {
			validationHandler.addChild(subjectPart);
			subjectPart.setChangeTypeCallback(new ICallback<ReadOnlyStrictList<ChangeTypeData>>() {
				
				@Override
				public void callback(ReadOnlyStrictList<ChangeTypeData> changedTypes) {
					for (AutoConfigurationPart observerPart : parts) {
						observerPart.changeTypeHandler(changedTypes);
					}
				}
			});
		}
	}
	
	public void changeModel(@NotNull final RPCCallback<Void> callback) {
		// A one-element array so the anonymous callbacks can decrement the shared count of
		// unfinished parts.
		final int[] waitingFor = { parts.size() };
		
		final RPCCallback<Void> doneCallback = new RPCCallback<Void>(callback) {
			
			@Override
			public void callback(Void result) {
				// Example with three parts and no MultiTypeMapping: completions lower the count
				// from 3 to 2, 1, then 0, and only the last one refreshes all parts and reports
				// success.
				--waitingFor[0];
				if (waitingFor[0] == 0) {
					for (AutoConfigurationPart part : parts) {
						part.refresh();
					}
					callback.onSuccess(null);
				}
				
			}
		};
		boolean isMultiTypeMappingPartExists = false;
		for (AutoConfigurationPart part : parts) {
			// Only the first MultiTypeMapping part found is run ahead of the others; break stops
			// the search.
			if (part instanceof MultiTypeMapping) {
				isMultiTypeMappingPartExists = true;
				part.changeModel(new RPCCallback<Void>(callback) {
					
					@SuppressWarnings("synthetic-access")
					@Override
					public void callback(Void result) {
						--waitingFor[0];
						// If it was the only part, success is reported at once without refresh;
						// otherwise the remaining parts start only after it completes and share
						// doneCallback, e.g. three parts lower the count from 3 to 2 here, then to
						// 1 and 0 in doneCallback.
						if (waitingFor[0] == 0) {
							callback.onSuccess(null);
						} else {
							for (AutoConfigurationPart part : parts) {
								if (!(part instanceof MultiTypeMapping)) {
									part.changeModel(doneCallback);
								}
							}
						}
						
					}
					
				});
				break;
			}
			
		}
		// Without such a part all parts start at once; with no parts at all nothing starts and
		// callback is never invoked.
		if (!isMultiTypeMappingPartExists) {
			for (AutoConfigurationPart part : parts) {
				part.changeModel(doneCallback);
			}
		}
		
	}
	
	public void setHeight(int height) {
		if (!canScroll) {
			return;
		}
		if (scroll != null) {
			scroll.setHeight(height);
		}
	}
	
	@Override
	public boolean isValid() {
		return validationHandler.isValid();
	}
	
	@Override
	public void enableValidation() {
		validationHandler.enableValidation();
	}
	
	@Override
	public void registerValidationListener(@NotNull ICallback<Boolean> validationCallback) {
		validationHandler.registerValidationListener(validationCallback);
	}
	
}
