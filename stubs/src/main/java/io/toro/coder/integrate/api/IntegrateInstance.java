/*
 * Stand-in for the integrate API bundle of the larger program: an instance server the IDE knows.
 */
package io.toro.coder.integrate.api;

public interface IntegrateInstance {

    String getName();

    boolean isConnected();
}
