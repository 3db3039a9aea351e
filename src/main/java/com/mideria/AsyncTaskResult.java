package com.mideria;

/**
 * The result of a background task: either a value or the exception that stopped it.
 */
class AsyncTaskResult<T> {
    private final T result;
    private final Exception error;

    AsyncTaskResult(T result) {
        this.result = result;
        this.error = null;
    }

    AsyncTaskResult(Exception error) {
        this.result = null;
        this.error = error;
    }

    T getResult() {
        return result;
    }

    Exception getError() {
        return error;
    }
}
