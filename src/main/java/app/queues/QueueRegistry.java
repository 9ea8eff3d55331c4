/*
 * A lazily created singleton that maps each queue name to one TaskQueue, built on first request
 * and reused afterward.
 */
package app.queues;

import com.torbedor.threadpool.queue.TaskQueue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class QueueRegistry {
    private static QueueRegistry instance;
    private Map<String, TaskQueue> queues = Collections.synchronizedMap(new HashMap<String, TaskQueue>());

    private QueueRegistry() {
    }

    public static synchronized QueueRegistry getInstance() {
        if (instance == null) {
            instance = new QueueRegistry();
        }
        return instance;
    }

    /**
     * The method lock makes the get-then-put atomic, so concurrent first requests for a name share
     * one queue.
     */
    public synchronized TaskQueue getQueue(String queueName) {
        TaskQueue queue = queues.get(queueName);
        if (queue == null) {
            queue = new TaskQueue(queueName);
            queues.put(queueName, queue);
        }
        return queue;
    }
}
