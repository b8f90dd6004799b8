/*
 * Stand-in for the instance store of the larger program's integrate core bundle: one connected
 * instance, with an active user, for each folder of the server folder. add, remove, connect,
 * disconnect, logout and login are what the larger program's preferences and connection views do.
 */
package io.toro.coder.integrate.core;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceChangedEvent;
import io.toro.coder.integrate.api.IntegrateInstanceListener;
import io.toro.coder.integrate.api.IntegrateInstanceStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalInstanceStore implements IntegrateInstanceStore {

    private static final String USER = System.getProperty("user.name");

    private final File root;
    private final Map<String, Instance> instances = new ConcurrentSkipListMap<>();
    private final List<IntegrateInstanceListener> listeners = new CopyOnWriteArrayList<>();

    public LocalInstanceStore(File root) {
        this.root = root;
        File[] folders = root.listFiles(File::isDirectory);
        for (File folder : folders == null ? new File[0] : folders) {
            instances.put(folder.getName(), new Instance(folder.getName()));
        }
    }

    @Override
    public Optional<IntegrateInstance> getInstanceByName(String name) {
        return Optional.ofNullable(instances.get(name));
    }

    @Override
    public List<IntegrateInstance> getInstances() {
        return new ArrayList<>(instances.values());
    }

    @Override
    public Optional<String> getActiveUser(IntegrateInstance instance) {
        return Optional.ofNullable(((Instance) instance).user);
    }

    @Override
    public void addIntegrateInstanceListener(IntegrateInstanceListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeIntegrateInstanceListener(IntegrateInstanceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Adds an instance for the server folder of that name, made if missing.
     */
    public void add(String name) {
        new File(root, name).mkdirs();
        Instance instance = new Instance(name);
        instances.put(name, instance);
        fire(new IntegrateInstanceChangedEvent(List.of(instance), List.of(), List.of(), List.of(), List.of()));
    }

    /**
     * Forgets the instance; its server folder stays.
     */
    public void remove(String name) {
        Instance instance = get(name);
        instances.remove(name);
        fire(new IntegrateInstanceChangedEvent(List.of(), List.of(instance), List.of(), List.of(), List.of()));
    }

    public void connect(String name) {
        Instance instance = get(name);
        instance.connected = true;
        fire(new IntegrateInstanceChangedEvent(List.of(), List.of(), List.of(), List.of(instance), List.of()));
    }

    public void disconnect(String name) {
        Instance instance = get(name);
        instance.connected = false;
        fire(new IntegrateInstanceChangedEvent(List.of(), List.of(), List.of(), List.of(instance), List.of(instance)));
    }

    public void logout(String name) {
        Instance instance = get(name);
        instance.user = null;
        fire(new IntegrateInstanceChangedEvent(List.of(), List.of(), List.of(instance), List.of(), List.of()));
    }

    public void login(String name) {
        Instance instance = get(name);
        instance.user = USER;
        fire(new IntegrateInstanceChangedEvent(List.of(), List.of(), List.of(instance), List.of(), List.of()));
    }

    private Instance get(String name) {
        return Optional.ofNullable(instances.get(name)).orElseThrow(() -> new IllegalArgumentException("No instance " + name));
    }

    private void fire(IntegrateInstanceChangedEvent event) {
        listeners.forEach(listener -> listener.handleChanges(event));
    }

    private static class Instance implements IntegrateInstance {

        private final String name;
        private volatile boolean connected = true;
        private volatile String user = USER;

        Instance(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }
    }
}
