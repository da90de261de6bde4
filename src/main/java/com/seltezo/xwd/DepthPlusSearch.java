/*
 * Runs a search that expands nodes in parallel batches drawn from a priority queue, keeping the
 * deepest and highest-priority entries first. search(int) repeatedly calls advance(), which
 * removes up to optWidth entries and turns each into a node on worker tasks. It then generates
 * successors for the non-goal ones on a second round of tasks and enqueues them. Nodes with no
 * successors are marked dead, and ancestors whose liveChildCount counts down to zero are marked
 * dead in turn. A BadStateError from marking triggers doBacktrack, which marks ancestors finished
 * so that queued tasks below them are dropped.
 */
package com.seltezo.xwd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class DepthPlusSearch {
	private final int optWidth;
	private final SearchNode startNode;
	private final LinkedList<SearchNode.Fingerprint> deadStateList = new LinkedList<>();
	/**
	 * deadStates holds at most maxDeadStates fingerprints, with deadStateList giving their
	 * insertion order for eviction; search(int) empties both.
	 */
	private int maxDeadStates;
	private HashSet<SearchNode.Fingerprint> deadStates;
	private boolean isExhaustive;
	public int maxWidth = Integer.MAX_VALUE;

	protected int randomizeCount = -1; // no randomization

	/**
	 * Written from worker tasks (maxDepth) and from advance(); searchCount is bumped once per
	 * advance() batch, not once per node.
	 */
	private volatile int searchCount = 0;
	private volatile int maxDepth;
	private Random rand = new Random();
	/**
	 * Orders deeper entries first, then higher priority first: for depths 4 and 3 the depth-4
	 * entry leads, and at equal depth priorities 0.9 and 0.5 put 0.9 first. The hash-code fallback
	 * lets proxies of equal depth and priority coexist in the TreeSet when their hash codes
	 * differ.
	 */
	TreeSet<SearchNodeProxy> queue = new TreeSet<>((SearchNodeProxy nd1, SearchNodeProxy nd2) -> {
		int diff = nd2.getDepth() - nd1.getDepth();
		if (diff != 0)
			return diff;
	
		float diff2 = nd2.getPriority() - nd1.getPriority(); 
		if (diff2 != 0)
			return diff2 < 0 ? -1 : 1;
		
		// must return something not zero
		// so distinct objects are not exactly equal
		return Integer.compare(nd1.hashCode(), nd2.hashCode());
	});

	private boolean trackLastBad = false;
	
	public DepthPlusSearch(SearchNode startNode) {
		this(startNode, 5);
	}
	
	/**
	 * optWidth caps how many queue entries one advance() call expands; setMaxDeadStates builds the
	 * deadStates set, which search(int) needs to exist before clearing it.
	 */
	public DepthPlusSearch(SearchNode startNode, int optWidth) {
		this.startNode = startNode;
		this.optWidth = optWidth;
		setMaxDeadStates(4096);
	}

	public SearchNode search() {
		return search2(Integer.MAX_VALUE);
	}

	public SearchNode search2(int mxNodes) {
		SearchNode result = search(mxNodes);
		
		if (result != null && result.isGoalNode())
			return result;
		else
			return null;
	}

	/**
	 * Synchronized so only one search runs at a time on this instance; doBacktrack takes the same
	 * lock re-entrantly from advance() on this thread.
	 */
	public synchronized SearchNode search(final int mxNodes) {
		startNode.initForSearch();
		
		searchCount = 0;
		this.deadStateList.clear();
		this.deadStates.clear();
		this.queue.clear();
		
		// startNode goes into the queue directly, so SearchNode is itself a SearchNodeProxy.
		queue.add(startNode);
		
		float bestQuality = Float.NEGATIVE_INFINITY;
		SearchNode bestNode = null;
		SearchNode deepestNode = null;
		SearchNode nextNode;
		while (!queue.isEmpty()) {
			// handle the possibility of thread interruption
			if (Thread.currentThread().isInterrupted())
				return null;

			nextNode = advance();
			
			// A null from advance() means every task in the batch was dropped or the thread was
			// interrupted; the loop then rechecks the interrupt flag, the queue and the budget.
			if (nextNode != null) {
				if (nextNode.isGoalNode()) {
					if (!isExhaustive) {
						bestNode = nextNode;
						break;
					}
					
					float quality = nextNode.getQuality();
					if (quality > bestQuality) {
						bestNode = nextNode;
						bestQuality = quality;
					}
				} else {
					// Among non-goal results the deepest is kept as the fallback answer.
					if (deepestNode == null || nextNode.depth > deepestNode.depth) 
						deepestNode = nextNode;
				}
			}
			
			// searchCount rises once per batch, so with mxNodes 2 the loop stops after the third
			// batch, returning the best goal or else the deepest node.
			if (searchCount <= mxNodes)
				continue;

			if (bestNode == null)
				bestNode = deepestNode;
			break;
		}
		
		startNode.markFinished();
		
		return bestNode;
	}
	
	/**
	 * Tasks run through Threads.getInstance().invokeAll and their futures are read in list order,
	 * so firstNode is the earliest surviving pick of the batch.
	 */
	public SearchNode advance() {
		try {
			// populate the list of tasks so we can run them in parallel
			ArrayList<Callable<ExpandResult>> listExpandResults = new ArrayList<>();
			for (int i = 0; i < optWidth && !queue.isEmpty(); ++i) {
				// handle the possibility of thread interruption
				if (Thread.currentThread().isInterrupted())
					return null;

				SearchNode parent = queue.first().getParent();
				int randomizeCount = this.randomizeCount;
				if (parent != null)
					randomizeCount = getRandomizeCount(parent, parent.getLiveChildCount());
				// Clamps the pick window to between 1 and the queue size: with the default -1 the
				// window is 1 and the head entry is always taken; with 3 and ten entries, any of
				// the first three may be taken.
				randomizeCount = Math.max(1, Math.min(randomizeCount, queue.size()));
				
				int j = rand.nextInt(randomizeCount);
				Iterator<SearchNodeProxy> iter = queue.iterator();
				for (int k = 0; k < j; ++k)
					iter.next();
				
				final SearchNodeProxy nextNode = iter.next();
				iter.remove();
				
				// Runs on a worker thread and returns null when any ancestor has been marked
				// finished, which doBacktrack does for abandoned branches; such entries are then
				// dropped from the queue for good.
				Callable<ExpandResult> runExpand = () -> {
					int depth = nextNode.getDepth();
					if (depth > maxDepth)
						maxDepth = depth;
					
					// check for the possibility that a parent was marked finished
					// before we started this task, no point doing work on it now
					SearchNode parent2 = nextNode.getParent();
					while (parent2 != null) {
						if (parent2.isFinished())
							return null;
						
						parent2 = parent2.getParent();
					}
					
					return new ExpandResult(nextNode, nextNode.getNode());
				};
				
				listExpandResults.add(runExpand);
			}
			
			// actually run the proxy expansions in separate threads
			List<Future<ExpandResult>> listFuturesExpandResults = Threads.getInstance().invokeAll(listExpandResults);
			++searchCount;
			
			// process the results of the node expansions and 
			// populate the list tasks for next trip around
			SearchNode firstNode = null;
			SearchNode goalNode = null;
			ArrayList<Callable<SuccessorsResult>> listSuccessorsResults = new ArrayList<>();
			for (Future<ExpandResult> future : listFuturesExpandResults) {
				// handle the possibility of thread interruption
				if (Thread.currentThread().isInterrupted())
					return null;
				
				ExpandResult expandResult = future.get();
				if (expandResult == null)
					continue;
				
				SearchNode expandedNode = expandResult.node;

				if (firstNode == null)
					firstNode = expandedNode;
				
				// Once a goal turns up in this batch, later expanded entries are not processed;
				// their proxies go back in the queue for later batches.
				if (goalNode != null) {
					// re-add node we should have returned
					queue.add(expandResult.proxy);
					continue;
				}
				
				if (expandedNode.isGoalNode()) {
					goalNode = expandedNode;
					continue;
				}
	
				Callable<SuccessorsResult> runSuccessors = () -> new SuccessorsResult(expandedNode, expandedNode.generateSuccessors(Float.NEGATIVE_INFINITY));
				listSuccessorsResults.add(runSuccessors);
			}
			
			// Returns early only when no successor work remains; otherwise successor tasks for
			// entries picked before the goal still run, and the goal is returned at the end.
			if (goalNode != null && listSuccessorsResults.isEmpty())
				return goalNode;

			// actually run the successor expansions in separate threads
			List<Future<SuccessorsResult>> listFuturesSuccessorsResults = Threads.getInstance().invokeAll(listSuccessorsResults);
			
			// process the results of the successor expansions 
			SearchNode nextNode;
			SearchNodeProxy[] successorNodes;
			for (Future<SuccessorsResult> future : listFuturesSuccessorsResults) {
				// handle the possibility of thread interruption
				if (Thread.currentThread().isInterrupted())
					return null;

				SuccessorsResult successorsResult = future.get();
				nextNode = successorsResult.node;
				successorNodes = successorsResult.successors;
				
				if (successorNodes == null || successorNodes.length == 0) {
					if (maxDeadStates > 0) {
						if ( deadStateList.size() == maxDeadStates)
							deadStates.remove(deadStateList.removeFirst());
						SearchNode.Fingerprint fingerprit = nextNode.getFingerprint();
						deadStateList.addLast(fingerprit);
						deadStates.add(fingerprit);
					}
					
					try {
						nextNode.markDead(true);
					} catch (BadStateError ex) {
						doBacktrack(ex, nextNode);
					}
					
					SearchNode parentNode = nextNode.parent;
					// Each ancestor loses one live child; for example, a parent with
					// liveChildCount 1 drops to 0, is marked dead and recorded, and the walk moves
					// on to its parent.
					while (parentNode != null && --parentNode.liveChildCount == 0) {
						try {
							parentNode.markDead(true);
						} catch (BadStateError ex) {
							doBacktrack(ex, parentNode);
						}

						if (maxDeadStates > 0) {
							if ( deadStateList.size() == maxDeadStates)
								deadStates.remove(deadStateList.removeFirst());
							SearchNode.Fingerprint fingerprit = parentNode.getFingerprint();
							deadStateList.addLast(fingerprit);
							deadStates.add(fingerprit);
						}
					}
				} else {
					Arrays.sort(successorNodes);
					int nNext = Math.min(successorNodes.length, maxWidth);
					
					for (int j = 0; j < nNext; j++) {
						queue.add(successorNodes[j]);
					}
		
					// liveChildCount counts only the enqueued children, which is what the
					// dead-child walk above counts down.
					nextNode.setLiveChildCount(nNext);
				}
			}
	
			// The goal of the batch if one turned up, else the first expanded node of the batch;
			// search uses it to track the deepest node.
			return goalNode != null ? goalNode : firstNode;
		} catch (InterruptedException ex) {
			// Restores the interrupt flag so that search(int) sees it on its next check and
			// returns null.
			Thread.currentThread().interrupt();
			return null;
		} catch (ExecutionException ex) {
			// A failure inside a task is rethrown unchecked with its original cause.
			throw new IllegalStateException(ex.getCause());
		}
	}
	
	/**
	 * Climbs from marked toward the root, marking each node finished and every node except marked
	 * dead and recorded, stopping at the root or at the first ancestor that acceptableState
	 * accepts; the climb leaves that stopping node untouched. For marked at depth 3 whose
	 * grandparent is accepted, depth 3 is finished, depth 2 is finished and marked dead, and the
	 * climb ends at depth 1.
	 */
	private synchronized void doBacktrack(BadStateError ex, SearchNode marked) {
		SearchNode beforeGood = null;
		SearchNode node = marked;
		int backtrackCount = 0;
		do {
			++backtrackCount;

			// this marks everything from the marked node up to
			// the next one to go (not marked as finished)
			// this stops all threads from searching these paths
			// deeper in the tree
			node.markFinished();

			if (node != marked) {
				if (maxDeadStates > 0) {
					if ( deadStateList.size() == maxDeadStates)
						deadStates.remove(deadStateList.removeFirst());
					SearchNode.Fingerprint fingerprit = node.getFingerprint();
					deadStateList.addLast(fingerprit);
					deadStates.add(fingerprit);
				}
				
				try {
					// Errors from marking these ancestors are ignored so the climb always
					// completes.
					node.markDead(false);
				} catch (BadStateError ex2) {
					// ignore
				}
			}

			beforeGood = node;
			node = node.parent;
		} while (node != null && node.parent != null && !ex.acceptableState(node, startNode));
		
		if (trackLastBad && beforeGood != null) {
			if (backtrackCount <= 2)
				return;
			
			SearchNode parentNode = node.parent;
			while (parentNode != null && --parentNode.liveChildCount == 0) {
				try {
					parentNode.markDead(true);
				} catch (BadStateError ex2) {
					doBacktrack(ex, parentNode);
				}

				if (maxDeadStates > 0) {
					if ( deadStateList.size() == maxDeadStates)
						deadStates.remove(deadStateList.removeFirst());
					SearchNode.Fingerprint fingerprit = parentNode.getFingerprint();
					deadStateList.addLast(fingerprit);
					deadStates.add(fingerprit);
				}
			}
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

	/**
	 * Replaces deadStates with an empty set sized for val entries; HashSet rejects a negative val
	 * with IllegalArgumentException, and entries in deadStateList stay until search(int) clears
	 * it.
	 */
	public void setMaxDeadStates(int val) {
		this.maxDeadStates = val;
		this.deadStates = new HashSet<>(this.maxDeadStates, 0.7f);
	}
	
	public int getMaxDeadStates() {
		return maxDeadStates;
	}
	
	/**
	 * Pairs an expanded node with the successors generated for it, so results from parallel tasks
	 * can be matched back to their node.
	 */
	private static class SuccessorsResult {
		public final SearchNode node;
		public final SearchNodeProxy[] successors;

		public SuccessorsResult(SearchNode node, SearchNodeProxy[] successors) {
			this.node = node;
			this.successors = successors;
		}
	}

	/**
	 * Pairs a dequeued proxy with the node it produced, keeping the proxy so it can be re-queued
	 * when a goal ends the batch.
	 */
	private static class ExpandResult {
		public final SearchNodeProxy proxy;
		public final SearchNode node;

		public ExpandResult(SearchNodeProxy proxy, SearchNode node) {
			this.proxy = proxy;
			this.node = node;
		}
	}
}
