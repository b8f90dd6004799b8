/*
 * Stand-in for the integrate API bundle of the larger program: the instances the IDE knows, with
 * their active users.
 */
package io.toro.coder.integrate.api;

import java.util.List;
import java.util.Optional;

public interface IntegrateInstanceStore {

    Optional<IntegrateInstance> getInstanceByName(String name);

    List<IntegrateInstance> getInstances();

    Optional<String> getActiveUser(IntegrateInstance instance);

    void addIntegrateInstanceListener(IntegrateInstanceListener listener);

    void removeIntegrateInstanceListener(IntegrateInstanceListener listener);
}
