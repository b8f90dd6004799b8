/*
 * Stand-in for the instance server's package model: what can happen to a package.
 */
package io.toro.integrate.core.ipackage;

public interface Package {

    enum Event {
        ADDED, DELETED, STARTED
    }
}
