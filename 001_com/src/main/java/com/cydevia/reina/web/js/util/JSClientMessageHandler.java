/*
 * Routes messages by topic string to subscribers held in one shared instance that is created on
 * first use. publish delivers synchronously to a snapshot of the topic's subscribers, while
 * publishFromFrame only queues the message. A 100 ms timer, started by the first subscribe on the
 * client, drains that queue through publish. publishMethod exposes the queueing entry point to
 * JavaScript as window.PUBLISH, so page scripts can post into the same topics.
 */
package com.cydevia.reina.web.js.util;

import com.google.gwt.core.shared.GWT;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JSClientMessageHandler
{
   public interface ISubscriber<T>
   {
      void message(T message);
   }

   private static class MessageFromFrame
   {
      public MessageFromFrame(String topic2, Object message2)
      {
         topic = topic2;
         message = message2;
      }

      public String topic;
      public Object message;
   }

   /**
    * Maps each topic to its subscribers in subscription order; a topic gets an empty list the
    * first time it is looked up, even by isSubscribed or unsubscribe.
    */
   private Map<String, List<ISubscriber>> subscribers = new HashMap<String, List<ISubscriber>>();
   private static JSClientMessageHandler instance = null;
   private List<MessageFromFrame> messagesFromFrames = new ArrayList<MessageFromFrame>();
   private IJSCallback timerCallback;
   public static final String MSG_ATTEMPT_LAYOUT_CHANGE = "attempt_layout_change";
   private JSClientMessageHandler()
   {
   }

   public static JSClientMessageHandler getInstance()
   {
      if (instance == null)
      {
         instance = new JSClientMessageHandler();
      }
      return instance;
   }

   /**
    * The same subscriber may be added twice and is then called twice per message; every call tries
    * to start the timer, which is armed only once.
    */
   public void subscribe(String topic, ISubscriber subscriber)
   {
      List<ISubscriber> list = getSubscribersFor(topic);
      list.add(subscriber);
      Logger.debug("added subscriber for topic " + topic + ": " + list.size() + " subscribers");
      startTimerForFrames();
   }

   /**
    * starts timer that processes messages from child frames that could not be delivered to this
    * frame directly
    */
   private void startTimerForFrames()
   {
      // Outside the client nothing is scheduled, so queued messages stay in the queue.
      if (GWT.isClient())
      {
         if (timerCallback == null)
         {
            timerCallback = new IJSCallback()
            {
               @Override
               public void callBack()
               {
                  // The next tick is scheduled before processing, so polling continues even if a
                  // subscriber throws while the queue is drained.
                  JSContext.setJSTimeout(timerCallback, 100);
                  processMessagesFromFrames();
               }
            };
            JSContext.setJSTimeout(timerCallback, 100);
         }
      }
   }

   private void processMessagesFromFrames()
   {
      for (Iterator<MessageFromFrame> iter = messagesFromFrames.iterator(); iter.hasNext();)
      {
         MessageFromFrame element = iter.next();
         // Each queued message is removed before delivery, so it is published once only, even if
         // a subscriber throws.
         iter.remove();
         publish(element.topic, element.message);
      }
   }

   public void unsubscribe(String topic, ISubscriber subscriber)
   {
      List<ISubscriber> list = getSubscribersFor(topic);
      // Removes only the first equal entry, so a subscriber added twice needs two calls.
      if (list.remove(subscriber))
      {
         Logger.debug("removed subscriber for topic " + topic + ": " + list.size() + " subscribers");
      }
   }

   /**
    * Drops every topic, but the timer keeps polling the queue.
    */
   public void unsubscribeAll()
   {
      subscribers.clear();
   }

   public void publish(String topic, Object message)
   {
      // Iterates a copy, so subscribers may subscribe or unsubscribe during delivery without
      // changing this round; a topic with no subscribers drops the message.
      List<ISubscriber> list = new ArrayList<ISubscriber>(getSubscribersFor(topic));
      for (ISubscriber iSubscriber : list)
      {
         iSubscriber.message(message);
      }
   }

   public void publishFromFrame(String topic, Object message)
   {
      messagesFromFrames.add(new MessageFromFrame(topic, message));
   }

   public static void publishFromFrame2(String topic, Object message)
   {
      getInstance().publishFromFrame(topic, message);
   }

   /**
    * Assigns the static publishFromFrame2 to window.PUBLISH, so script calling PUBLISH(topic,
    * message) queues the message instead of delivering it at once.
    */
   public static native void publishMethod() /*-{
                                             $wnd.PUBLISH = @com.cydevia.reina.web.js.util.JSClientMessageHandler::publishFromFrame2(Ljava/lang/String;Ljava/lang/Object;);
                                             }-*/;

   public boolean isSubscribed(@NotNull String topic)
   {
      return !getSubscribersFor(topic).isEmpty();
   }

   @NotNull
   private List<ISubscriber> getSubscribersFor(String topic)
   {
      List<ISubscriber> result = subscribers.get(topic);
      if (result == null)
      {
         result = new ArrayList<ISubscriber>();
         subscribers.put(topic, result);
      }
      return result;
   }

   /**
    * Empty lists left by lookups add zero, so only actual registrations are counted.
    */
   public int getSubscribersCount()
   {
      int result = 0;
      for (List<ISubscriber> list : subscribers.values())
      {
         result += list.size();
      }
      return result;
   }
}
