package com.zenravex.core;

/**
 * Immutable record representing a single analytics event waiting to be sent,
 * stored in EventSender's batch and pending queues.
 */
public final class QueuedEvent {

    public final String name;
    /**
     * Microseconds since the epoch, as stamped by EventSender.logEvent.
     */
    public final long timestamp;
    public final IVAnalyticsParameter[] parameters;

    public QueuedEvent(String name, IVAnalyticsParameter[] parameters, long timestamp) {
        this.name = name;
        this.timestamp = timestamp;
        // The array is kept as given, not copied.
        this.parameters = parameters;
    }
}
