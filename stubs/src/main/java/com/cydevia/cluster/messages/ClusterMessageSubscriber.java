// Stand-in for the host cluster's subscriber of a message topic.
package com.cydevia.cluster.messages;

import org.jetbrains.annotations.NotNull;

public interface ClusterMessageSubscriber<T> {

    void receiveMessage(@NotNull ClusterMessage<T> message);
}
