// Stand-in for the host cluster's message bus: with a single node, a published message reaches the subscribers in this JVM.
package com.cydevia.cluster.messages;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClusterMessageService {

    private final Map<String, List<ClusterMessageSubscriber<?>>> subscribers = new ConcurrentHashMap<>();

    public <T> void subscribe(String topic, ClusterMessageSubscriber<T> subscriber) {
        subscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(subscriber);
    }

    @SuppressWarnings("unchecked")
    public <T> void publishMessage(String topic, T data) {
        List<ClusterMessageSubscriber<?>> list = subscribers.get(topic);
        if (list == null) {
            return;
        }
        ClusterMessage<T> message = new ClusterMessage<>(topic, data);
        for (ClusterMessageSubscriber<?> subscriber : list) {
            ((ClusterMessageSubscriber<T>) subscriber).receiveMessage(message);
        }
    }
}
