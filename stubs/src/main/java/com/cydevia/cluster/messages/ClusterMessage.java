// Stand-in for the host cluster's message as handed to subscribers of a topic.
package com.cydevia.cluster.messages;

public class ClusterMessage<T> {

    private final String topic;
    private final T data;

    public ClusterMessage(String topic, T data) {
        this.topic = topic;
        this.data = data;
    }

    public String getTopic() {
        return topic;
    }

    public T getData() {
        return data;
    }
}
