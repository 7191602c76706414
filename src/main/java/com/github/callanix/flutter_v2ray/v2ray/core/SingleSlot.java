/*
 * Keeps one resource at a time, and every change goes through synchronized replace, clear or
 * forgetIfCurrent. The disposer is supplied once at construction and is called only for resources
 * that leave the slot through replace or clear. forgetIfCurrent gives a resource up without
 * disposing it. Because the disposer runs while the monitor is held, a disposer that calls back
 * into the slot re-enters the same lock and already sees the new state.
 */
package com.github.callanix.flutter_v2ray.v2ray.core;

/**
 * Holds at most one live resource and makes "replace" and "release" the only way to change it, so an orphan cannot be created by accident.
 *
 * The new value is stored before the predecessor is disposed. Disposal runs under the slot's own monitor, so concurrent replacements dispose in the same order as their stores.
 *
 * {@link #forgetIfCurrent} covers self-release: the caller holds no handle, but knows which object instance it is. Deciding by instance rules out a stale callback evicting a newer resource.
 *
 * A RuntimeException from the disposer is swallowed: the resource counts as released so the slot never jams on it.
 */
public final class SingleSlot<T> {

    /** What is done to a displaced or withdrawn resource. A RuntimeException is swallowed. */
    public interface Disposer<T> {
        void dispose(T resource);
    }

    /**
     * This is called while the slot's lock is held, so a slow disposer blocks every other slot
     * operation until it returns.
     */
    private final Disposer<T> disposer;
    private T current;

    public SingleSlot(Disposer<T> disposer) {
        this.disposer = disposer;
    }

    /**
     * Publishes {@code next} and disposes the predecessor. Replacing with the identical instance disposes nothing.
     */
    public synchronized void replace(T next) {
        T previous = current;
        current = next;
        // The identity check means replacing a value with itself disposes nothing, so a resource
        // that was just published is never torn down.
        if (previous != null && previous != next) {
            safeDispose(previous);
        }
    }

    /** Withdraws and disposes the current resource, leaving the slot empty. */
    public synchronized void clear() {
        T previous = current;
        // The field is emptied before disposal, so a disposer that calls get() sees null, not the
        // resource it is disposing.
        current = null;
        if (previous != null) {
            safeDispose(previous);
        }
    }

    /**
     * Forgets {@code resource} (by instance) without disposing it, for the case where it has just released itself. Returns whether the slot was actually holding it.
     */
    public synchronized boolean forgetIfCurrent(T resource) {
        // Comparison is by reference, not equals(). A null argument never matches, because a null
        // current is rejected first.
        if (current != null && current == resource) {
            current = null;
            return true;
        }
        return false;
    }

    public synchronized T get() {
        return current;
    }

    /** Instance check under the lock - the same rule {@link #forgetIfCurrent} applies. */
    public synchronized boolean isCurrent(T resource) {
        return resource != null && resource == current;
    }

    private void safeDispose(T resource) {
        // Only RuntimeException is caught; an Error from the disposer still propagates, but by
        // then the slot has already been updated.
        try {
            disposer.dispose(resource);
        } catch (RuntimeException ignored) {
            // Swallowed by contract: the handle leaves the slot regardless.
        }
    }
}
