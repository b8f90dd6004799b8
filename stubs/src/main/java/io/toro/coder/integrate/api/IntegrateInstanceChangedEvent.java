/*
 * Stand-in for the integrate API bundle of the larger program: one change of the instance store.
 */
package io.toro.coder.integrate.api;

import java.util.List;

public class IntegrateInstanceChangedEvent {

    private final List<IntegrateInstance> added;
    private final List<IntegrateInstance> removed;
    private final List<IntegrateInstance> changedUser;
    private final List<IntegrateInstance> connectionChanged;
    private final List<IntegrateInstance> disconnected;

    public IntegrateInstanceChangedEvent(List<IntegrateInstance> added, List<IntegrateInstance> removed,
            List<IntegrateInstance> changedUser, List<IntegrateInstance> connectionChanged,
            List<IntegrateInstance> disconnected) {
        this.added = added;
        this.removed = removed;
        this.changedUser = changedUser;
        this.connectionChanged = connectionChanged;
        this.disconnected = disconnected;
    }

    public List<IntegrateInstance> getAdded() {
        return added;
    }

    public List<IntegrateInstance> getRemoved() {
        return removed;
    }

    public List<IntegrateInstance> getChangedUser() {
        return changedUser;
    }

    public List<IntegrateInstance> getConnectionChanged() {
        return connectionChanged;
    }

    public List<IntegrateInstance> getDisconnected() {
        return disconnected;
    }
}
