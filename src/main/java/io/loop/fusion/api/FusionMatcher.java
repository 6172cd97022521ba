package io.loop.fusion.api;

/**
 * Interface rule for every FusionEvent and FusionState.
 * Since each module may inherently use different logic to match the stored and current value a matcher
 * definition needs to be implemented.
 * This definition does not have to be very complex. One of the most simple example could be to return true if both objects has the same data.
 *
 * @see FusionEvent
 * @see FusionState
 */
interface FusionMatcher<T> {
    /**
     * Checks whether the given event or state matches to the stored condition.
     *
     * @param current Current module state or event which needs to be tested
     * @param condition  Already stored condition
     * @return <code>true</code> if the values match, otherwise <code>false</code>
     */
    boolean match(T current, T condition);
}
