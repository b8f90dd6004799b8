/*
 * Stand-in for the integrate API bundle of the larger program: told of every change of the
 * instance store.
 */
package io.toro.coder.integrate.api;

public interface IntegrateInstanceListener {

    void handleChanges(IntegrateInstanceChangedEvent event);
}
