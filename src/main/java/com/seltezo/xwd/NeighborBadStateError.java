/*
 * Error that decides whether a search state is acceptable by asking its owning grid node whether
 * neighbors stay accessible, using the severity and exit points fixed at construction.
 */
package com.seltezo.xwd;

import java.util.BitSet;

final class NeighborBadStateError extends BadStateError {
    private int severity;
    private BitSet neighbors;
    private GridSearchNode owner;
    
    NeighborBadStateError(GridSearchNode owner, int severity, BitSet exitPoints, int seedWord) {
        this.owner = owner;
        this.severity = severity;
        // The caller's BitSet is stored by reference, so later changes to it alter what
        // acceptableState checks.
        this.neighbors = exitPoints;
    }
    public boolean acceptableState(SearchNode b, SearchNode iter) {
        return owner.checkNeighborsAccessible(severity, neighbors, b, iter);
    }
    public SearchNode getSource() { return owner; }
}
