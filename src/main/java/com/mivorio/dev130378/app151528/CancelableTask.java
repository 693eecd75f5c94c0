package com.mivorio.dev130378.app151528;

/**
 * A cancelable task.
 */
public interface CancelableTask extends Cancelable {
}
