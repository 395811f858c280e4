/*
 * Connects a PlanDetail to the client message bus. subscribe() registers four handlers, one per
 * topic constant, and each forwards its message to the matching PlanDetail method; unsubscribe()
 * removes them again. The subscribers list also serves as the subscribed flag. A repeated
 * subscribe() while subscribed does nothing, and unsubscribe() on an empty list is a no-op.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.cydevia.reina.web.js.util.JSClientMessageHandler;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * listens to client messages
 */
public class PlanDetailsSubscriptionHandler {
	

	public static final String REFRESH_TOPIC = "refresh_plan";
	public static final String REMOVE_TOPIC = "remove_plan";
	public static final String SHOW_PROPERTIES = "show_plan_properties";
	public static final String SHOW_HISTORY = "show_plan_history";



	
	/**
	 * Binds a handler to one topic so that it can register and unregister itself with the shared
	 * message handler instance.
	 */
	private static abstract class Subscriber implements JSClientMessageHandler.ISubscriber<String>
	{
		private final String topic;

		Subscriber(String topic)
		{
			this.topic = topic;
		}
		
		void subscribe(){
			JSClientMessageHandler.getInstance().subscribe(topic, this );
		}
		
		void unsubscribe(){
			JSClientMessageHandler.getInstance().unsubscribe(topic, this );
		}
	}
	
	private @NotNull
	final PlanDetail planDetail;
	
	PlanDetailsSubscriptionHandler(@NotNull final PlanDetail planDetail) {
		super();
		this.planDetail = planDetail;
	}
	
	private final ArrayList<Subscriber> subscribers = new ArrayList<Subscriber>();
	
	void subscribe() {
		// An empty list means not subscribed, and this guard prevents a second set of handlers
		// from being registered.
		if (subscribers.isEmpty()){
			// The refresh and history handlers ignore the message path; the remove and properties
			// handlers pass it on.
			subscribers.add(new Subscriber(REFRESH_TOPIC) {
				@Override
				public void message(String path) {
					planDetail.refreshPlan();
				}
			});
			subscribers.add(new Subscriber(REMOVE_TOPIC) {
				@Override
				public void message(String path) {
					planDetail.removePlan(path);
				}
			});
			subscribers.add(new Subscriber(SHOW_PROPERTIES) {
				@Override
				public void message(String path) {
					planDetail.showProperties(path);
				}
			});
			subscribers.add(new Subscriber(SHOW_HISTORY) {
				@Override
				public void message(String path) {
					planDetail.showHistory();
				}
			});

			for (Subscriber subscriber : subscribers)
			{
				subscriber.subscribe();
			}
		}
	}
	
	void unsubscribe() {
		if (!subscribers.isEmpty()){
			for (Subscriber subscriber : subscribers)
			{
				subscriber.unsubscribe();
			}
			// Clearing the list lets a later subscribe() create and register a fresh set.
			subscribers.clear();
		}
	}
}
