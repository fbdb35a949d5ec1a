package com.wm.app.tn.data;

/**
 * Two values that belong together.
 */
public class TuplePair<F, S> {

    private final F first;
    private final S second;

    /**
     * Both references are kept as given, and either may be null.
     */
    public TuplePair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }
}
