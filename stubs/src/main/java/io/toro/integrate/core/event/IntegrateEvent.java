/*
 * Stand-in for the instance server's event model: any event the server pushes.
 */
package io.toro.integrate.core.event;

public interface IntegrateEvent {
}
