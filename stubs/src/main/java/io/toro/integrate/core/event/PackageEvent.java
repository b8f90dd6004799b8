/*
 * Stand-in for the instance server's event model: a change of one package.
 */
package io.toro.integrate.core.event;

import io.toro.integrate.core.ipackage.Package;

public record PackageEvent(Package.Event event) implements IntegrateEvent {
}
