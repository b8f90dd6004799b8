/*
 * Stand-in for the integrate API bundle of the larger program: a server event with the instance
 * it came from.
 */
package io.toro.coder.integrate.api.event;

import io.toro.coder.integrate.api.IntegrateInstance;

public class CoderIntegrateEvent<T> {

    private final IntegrateInstance instance;
    private final T event;

    public CoderIntegrateEvent(IntegrateInstance instance, T event) {
        this.instance = instance;
        this.event = event;
    }

    public IntegrateInstance getInstance() {
        return instance;
    }

    public T getEvent() {
        return event;
    }
}
