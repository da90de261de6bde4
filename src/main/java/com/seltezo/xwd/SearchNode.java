/*
 * Base node for a priority-ordered search tree: each node gets a process-wide id, knows its parent
 * and depth, and counts its live children. When that count reaches zero the node is marked dead
 * and the decrement passes to the parent, so dead subtrees collapse upward. Subclasses supply
 * priority, goal test, successors and fingerprints, and a node whose fingerprint matches one in a
 * dead set can be rejected.
 */
package com.seltezo.xwd;

import com.seltezo.util.closedhash.ObjectSet;

/**
 * Lowest-level abstract class for trees.
 *
 */

public abstract class SearchNode
    implements Comparable<SearchNode>, SearchNodeProxy
{
    private static int nextNumber = 0;
    
    private int idNumber;
    
    protected void assignID() {
        // Locks on the class because the counter is static and shared by every node.
        synchronized (SearchNode.class) {
            idNumber = nextNumber++;
        }
    }

    public int getID() {
        return idNumber;
    }

    public int getDepth() {
        return this.depth;
    }

    public SearchNode getParent() {
        return parent;
    }

    public void setLiveChildCount(int liveChildCount) {
        this.liveChildCount = liveChildCount;
    }

    public int getLiveChildCount() {
        return liveChildCount;
    }
    
    public void decrementLiveChildCount() throws BadStateError {
    	
        if (this.liveChildCount <= 0)
            this.liveChildCount += 0;
        --this.liveChildCount;
        this.checkLiveCount();
    }
    
    public void checkLiveCount() throws BadStateError {
        // Reaching zero marks this node dead and decrements the parent, which may reach zero in
        // turn, repeating toward the root.
        if (this.liveChildCount == 0) {
            this.markDead(true);
            if (this.parent != null)
                this.parent.decrementLiveChildCount();
        } else if (this.liveChildCount < 0)
            this.liveChildCount += 0;
    }
    
    /**
     * Leaves parent null, depth zero and the live child count zero.
     */
    public SearchNode() {
    	this.assignID();
    }
    
    public SearchNode(SearchNode newParent) {
        this.assignID();
        this.parent = newParent;
        if (newParent == null)
            this.depth = 0;
        else
            this.depth = newParent.depth + 1;
        // Starts at Integer.MAX_VALUE so the node is not treated as having no live children before
        // the real count is set.
        this.liveChildCount = Integer.MAX_VALUE;
    }

    public SearchNode parent;
    public int depth;
    protected int liveChildCount;
    
    public abstract float getPriority();

    public float getQuality() {
    	return getPriority();
    }
    
    public abstract boolean isGoalNode();
    
    public abstract SearchNodeProxy[] generateSuccessors(float threshold);

    public void branchFailed(int whichChild) throws BadStateError {
    }

    /**
     * Higher priority sorts first: a node with priority 3 compared with one of priority 5 gives 1,
     * so it comes after.
     */
    public int compareTo(SearchNode e) {
        float thisPriority = this.getPriority();
        float ePriority = e.getPriority();
        float diff = thisPriority - ePriority;
        if (diff < 0)
            return 1;
        else if (diff == 0)
            return 0;
        else
            return -1;
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;
        else if (!(o instanceof SearchNode))
            return false;
        SearchNode e = (SearchNode) o;
        // Nodes are equal when their priorities are equal, whatever else differs between them.
        return e.getPriority() == this.getPriority();
    }

    public abstract Fingerprint getFingerprint();
    
    public static abstract class Fingerprint {
    	public abstract boolean matches(SearchNode n);
    }
    
    /**
     * Fingerprint that matches only the given node.
     *
     */
    public static class IDFingerprint extends Fingerprint {
    	private final SearchNode thisNode;
    	
    	public IDFingerprint(SearchNode n) {
    		thisNode = n;
    	}
    	
    	public boolean matches(SearchNode n) {
    		return n == thisNode;
    	}
    }

    public void markDead(boolean interceptChildren) throws BadStateError {
    }
    
    /**
     * @return false if any of the given dead fingerprints matches this node
     */
    public boolean reconcileWithDeadStates(ObjectSet<Fingerprint> deadFingerprints)
    {
    	// Checks every dead fingerprint; the first match rejects the node.
    	ObjectSet.Iter it = deadFingerprints.getIterator();
    	while (it.advance()) {
    		if (((Fingerprint) it.getKey()).matches(this))
    			return false;
    	}
    	return true;
    }

    boolean isFinished;
    
    public void markFinished() {
    	this.isFinished = true;
    }
    
    public boolean isFinished() {
    	return this.isFinished;
    }

    public void initForSearch() {
    }
    
    public SearchNode getNode() {
    	return this;
    }
}
