package com.quavitix.app.snagscope.api;

/**
 * A task that computes a result from parameters supplied at call time.
 *
 * @param <V> the result type of task execution.
 * @param <W> the type of the parameters used in task execution.
 */
public interface ParameterizedCallable<V, W> {

    /**
     * Computes a result, or throws an exception if unable to do so.
     *
     * @return computed result
     * @throws Exception if unable to compute a result
     */
    V call(W... params) throws Exception;
}
