/*
 * Runs a recursive depth-first search from a start node, visiting successors in sorted order and
 * returning the first goal, or the best-quality goal when exhaustive. The public entry points
 * reset the node budget and the dead-state cache, then recurse through search(SearchNode). A
 * BadStateError that climbs back to the top ends the search with null, and the start node is
 * always marked finished afterwards. Subtrees that fail are remembered by fingerprint in a bounded
 * cache so that later siblings with the same fingerprint can be skipped.
 */
package com.seltezo.xwd;

import com.seltezo.util.closedhash.ObjectSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DepthFirstSearch {
	private final SearchNode startNode;
	public int searchCount = 0;
	private int mxNodes;
	/**
	 * Keeps the insertion order of cached dead fingerprints so the oldest can be evicted from
	 * deadStates once maxDeadStates entries are held; with the default 4096, adding the 4097th
	 * evicts the first.
	 */
	private final LinkedList<SearchNode.Fingerprint> deadStateList = new LinkedList<>();
	private int maxDeadStates = 4096;
	private final ObjectSet<SearchNode.Fingerprint> deadStates = new ObjectSet<>(maxDeadStates, 0.7);
	private int maxDepth;
	private boolean isExhaustive;
	public int maxWidth = Integer.MAX_VALUE;

	protected int randomizeCount = -1; // no randomization

	public DepthFirstSearch(SearchNode startNode) {
		this.startNode = startNode;
	}

	public SearchNode search() {
		return search2(Integer.MAX_VALUE);
	}

	public SearchNode search(int mxNodes) {
		startNode.initForSearch();

		searchCount = 0;
		this.mxNodes = mxNodes;
		this.deadStateList.clear();
		this.deadStates.clear();
		
		try {
			// A BadStateError escaping the recursion means no level accepted the state, so the
			// whole search yields null.
			return search(startNode);
		} catch (BadStateError ex) {
			return null;
		} finally {
			startNode.markFinished();
		}
	}

	public SearchNode search2(int mxNodes) {
		// Filters out the partial non-goal node that search(int) hands back when the node budget
		// runs out.
		SearchNode result = search(mxNodes);
		
		if (result != null && result.isGoalNode())
			return result;
		else
			return null;
	}

	/**
	 * Returns a goal node, the best goal found in exhaustive mode, a non-goal node when the budget
	 * ran out, or null when the subtree is dead; dead subtrees are cached and marked via
	 * markDead(true).
	 */
	public SearchNode search(SearchNode node) throws BadStateError {
		SearchNodeProxy[] nextNodes;
		float lastBad = Float.NEGATIVE_INFINITY;

		int depth = node.depth;
		if (depth > maxDepth)
			maxDepth = depth;

		++searchCount;
		
		if (node.isGoalNode())
			return node;

		SearchNode result = null;
		float bestQuality = Float.NEGATIVE_INFINITY;
		nextNodes = node.generateSuccessors(lastBad);
		Arrays.sort(nextNodes);

		// With the default randomizeCount of -1 this is -1 and nothing is shuffled; with 3 and ten
		// successors only the first three sorted entries are shuffled, in place, because the
		// sublist writes through to the array.
		int nNext = Math.min(getRandomizeCount(node, nextNodes.length), nextNodes.length);
		if (nNext > 0)  {
			List<SearchNodeProxy> setToRandomize = Arrays.asList(nextNodes).subList(0, nNext);
			Collections.shuffle(setToRandomize);
		}
		
		// The width limit is applied after shuffling, so it keeps whatever order the shuffle
		// produced.
		nNext = Math.min(nextNodes.length, maxWidth);
		
		for (int j = 0; j < nNext; j++) {
			// handle the possibility of thread interruption
			if (Thread.currentThread().isInterrupted())
				return null;

			SearchNode nextNode = nextNodes[j].getNode();
			
			// don't waste time searching down a tree we have previously
			// searched and determined is a dead end
			nextNodes[j] = null;
			// Skips a child whose fingerprint is cached, or, while caching is on, whose
			// reconcileWithDeadStates check fails.
			if (deadStates.contains(nextNode.getFingerprint()) ||
					maxDeadStates > 0 && !nextNode.reconcileWithDeadStates(deadStates))
				continue;
			
			try {
				SearchNode found = search(nextNode);
				if (found != null) {
					if (!isExhaustive)
						return found;
					
					// exhaustive search: keep the best quality goal found so far
					float quality = found.getQuality();
					if (found.isGoalNode() && quality > bestQuality) {
						bestQuality = quality;
						result = found;
					}
				}
				// Once the visit count reaches the budget, every level on the way up returns here,
				// handing back the best goal so far or, failing that, its own node as a partial
				// result.
				if (searchCount >= mxNodes) {
					if (result == null)
						result = node;
					return result;
				}
			} catch (BadStateError ex) {
				// The node that raised the error is left alone; any other failing child is cached
				// and marked dead. The error propagates further only when acceptableState rejects
				// this node.
				if (nextNode != ex.getSource()) {
					if (maxDeadStates > 0) {
					
						if ( deadStateList.size() == maxDeadStates)
							deadStates.remove(deadStateList.removeFirst());
						SearchNode.Fingerprint fingerprit = nextNode.getFingerprint();
						deadStateList.addLast(fingerprit);
						deadStates.add(fingerprit);
					}
					nextNode.markDead(false);
				}
				
				if (!ex.acceptableState(node, startNode)) 
					throw(ex);
			} 
		}
		
		if (result != null)
			return result;
		else {
			// Same bounded FIFO insert as above: evict the oldest fingerprint once the list is
			// full, then append.
			if (maxDeadStates > 0) {

				if ( deadStateList.size() == maxDeadStates)
					deadStates.remove(deadStateList.removeFirst());
				SearchNode.Fingerprint fingerprit = node.getFingerprint();
				deadStateList.addLast(fingerprit);
				deadStates.add(fingerprit);
			}
	
			node.markDead(true);
			return null;
		}
	}
	
	public void setRandomizeCount(int saveCount) {
		randomizeCount = saveCount;
	}
	
	public int getRandomizeCount(SearchNode parent, int nNext) {
		return randomizeCount;
	}

	public void setExhaustive(boolean val) {
		isExhaustive = val;
	}
	
	public boolean getIsExhaustive() {
		return isExhaustive;
	}

	public void setMaxDeadStates(int val) {
		this.maxDeadStates = val;
	}
	
	public int getMaxDeadStates() {
		return maxDeadStates;
	}
	
	public int getSearchedNodeCount() {
		return searchCount;
	}
}
