package com.mivorio.dev130378.app151528;

/**
 * A logically cancelable object. That is, similar to a FutureTask object, or ListenableFuture, marks an object as
 * cancelable in an abstract sense.
 */
public interface Cancelable {
    /**
     * The argument follows Future.cancel: whether a running task may be interrupted.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
