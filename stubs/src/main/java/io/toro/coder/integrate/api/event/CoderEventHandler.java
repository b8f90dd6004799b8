/*
 * Stand-in for the integrate API bundle of the larger program: a service that the instance
 * connection hands the server's events to.
 */
package io.toro.coder.integrate.api.event;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.integrate.core.event.IntegrateEvent;

public interface CoderEventHandler {

    boolean support(IntegrateEvent event);

    void handle(IntegrateInstance instance, IntegrateEvent event);
}
