package com.seltezo.xwd;

import com.seltezo.util.Starlog;
import com.seltezo.util.closedhash.ObjectSet;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.TreeSet;

public class BestFirstSearch implements Iterator<SearchNode> {

    private static final Starlog DEBUG = Starlog.get(5);

    private final int MAX_DEAD_STATES = 4096;

    private final TreeSet<SearchNode> heap;

    private final SearchNode startNode;

    /**
     * A list of fingerprints of nodes that have previously been determined to
     * be dead. To reduce computational waste, supersequences of dead searches
     * may be immediately pruned.
     * <p/>
     * The size of this list will not exceed <code>MAX_DEAD_STATES</code>,
     * and will remain synchronized with the set <code>deadStates</code>.
     *
     * @see #deadStates
     */
    private final LinkedList<SearchNode.Fingerprint> deadStateList =
            new LinkedList<SearchNode.Fingerprint>();

    /**
     * A set of fingerprints of nodes that have previously been
     * determined to be dead. To reduce computational waste, supersequences of
     * dead searches may be immediately pruned.
     * <p/>
     * The size of this set will not exceed <code>MAX_DEAD_STATES</code>,
     * and will remain synchronized with the list <code>deadStateList</code>.
     *
     * @see #deadStateList
     */
    private final ObjectSet<SearchNode.Fingerprint> deadStates =
            new ObjectSet<SearchNode.Fingerprint>(MAX_DEAD_STATES, 0.7);

    int maxNodes = Integer.MAX_VALUE;
    Random rand = new Random();

    /**
     * A node representing negative infinity.
     */
    private static SearchNode MIN_NODE = new SearchNode(null) {
        @Override
        public float getPriority() {
            return Float.NEGATIVE_INFINITY;
        }

        @Override
        public boolean isGoalNode() {
            return false;
        }

        @Override
        public SearchNodeProxy[] generateSuccessors(float minPriority) {
            return new SearchNode[0];
        }

        @Override
        public SearchNode.Fingerprint getFingerprint() {
            return new IDFingerprint(this);
        }
    };

    public BestFirstSearch(SearchNode root) {
        startNode = root;

        heap = new TreeSet<SearchNode>(new Comparator<SearchNode>() {
            public int compare(SearchNode n1, SearchNode n2) {
                if (n1 == n2) {
                    return 0;
                }

                // Higher priority sorts first, so first() is the best node and last() the worst.
                // Equal priorities fall back to the ID so that distinct nodes are not merged as
                // duplicates by the TreeSet.
                float p = n1.getPriority() - n2.getPriority();
                if (p < 0.0f) {
                    return 1;
                }
                if (p > 0.0f) {
                    return -1;
                }
                return n1.getID() - n2.getID();
            }
        });

        heap.add(root);
    }

    public int getMaxNodes() {
        return maxNodes;
    }

    public void setMaxNodes(int maxNodes) {
        this.maxNodes = maxNodes;
    }

    /**
     * Returns <code>true</code> if the search space has not yet been
     * exhausted. If so, there are still candidate solutions to be considered.
     *
     * @return <code>true</code> if there are more nodes to be considered
     * during this search, otherwise <code>false</code>
     */
    public boolean hasNext() {
        return heap.size() > 0;
    }

    /**
     * Unsupported operation.
     */
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the next node to consider in matching the search criteria.
     * If no more nodes exist, the behavior of calling this method is
     * undefined. Implemented per the interface requirement.
     *
     * @return the next node to consider in this search
     */
    public SearchNode next() {
        return nextNode();
    }

    /**
     * Notifies the given node that one of its children has died. If that
     * leaves the node in a bad state, the search backtracks.
     *
     * @param node the parent that has been notified of the death of one of its
     *             children
     */
    public void markDeadChild(SearchNode node) {
        if (node != null) {
            try {
                // Dropping the count can leave the parent in a bad state; the error names the node
                // to backtrack from.
                node.decrementLiveChildCount();
            } catch (BadStateError e) {
                doBacktrack(e, e.getSource());
            }
        }
    }

    /**
     * Returns the next node to consider in matching the constraints of this
     * search.
     *
     * @return the next node to consider in matching the constraints of this
     *         search
     */
    public SearchNode nextNode() {
        SearchNode next = heap.first();
        heap.remove(next);

        if (DEBUG != null) {
            DEBUG.logf("Search depth %d: score %f%n",
                    next.depth, next.getPriority());
        }
        if (next.isGoalNode()) {
            return next;
        }

        float minPriority = Float.NEGATIVE_INFINITY;
        // One slot short of maxNodes, any successor below the worst queued priority would be
        // trimmed straight away, so that priority is passed as the lower bound for generation.
        if (heap.size() >= maxNodes - 1) {
            // we will hit maxNodes with this addition
            minPriority = heap.last().getPriority();
        }

        SearchNodeProxy[] children = next.generateSuccessors(minPriority);
        // A node with no successors, or whose fingerprint was already recorded as dead, is handled
        // as a dead end instead of being expanded.
        if (children.length != 0
                && !deadStates.contains(next.getFingerprint())) {
            // Set before the children are queued, because trimming inside the loop can already
            // decrement this count through markDeadChild.
            next.setLiveChildCount(children.length);
            for (int i = 0; i < children.length; ++i) {
                heap.add(children[i].getNode());

                // Keeps the queue at no more than maxNodes by dropping its lowest-priority node,
                // which costs that node's parent one live child.
                if (heap.size() > maxNodes) {
                    SearchNode last = heap.last();
                    heap.remove(last);

                    // decrement live child count of dead node's parent
                    markDeadChild(last.parent);
                }
            }
        }
        else {
            // mark a synchronized set of fingerprints that are dead; we use
            // the list just for managing which fingerprint to remove from
            // the set to keep the set from getting too large
            if (deadStateList.size() == MAX_DEAD_STATES) {
                // The list is in insertion order, so the oldest fingerprint is evicted from both
                // collections, keeping them equal and within MAX_DEAD_STATES.
                deadStates.remove(deadStateList.removeFirst());
            }
            SearchNode.Fingerprint dead = next.getFingerprint();
            deadStateList.addLast(dead);
            deadStates.add(dead);

            // exhausted all paths to solution
            try {
                // Either this call or the parent notification can throw BadStateError, which
                // starts the backtrack from this node.
                next.markDead(true);

                // notify next's parent that a child has been separated from
                // the solution tree
                markDeadChild(next.parent);
            } catch (BadStateError e) {
                doBacktrack(e, next);
            }
        }

        return next;
    }

    private void doBacktrack(BadStateError e, SearchNode next) {
        // backtrack
        SearchNode last = null;

        SearchNode ancestor = next;
        for (;;) {
            // The starting node is only marked finished; every ancestor above it is also recorded
            // as a dead fingerprint.
            ancestor.markFinished();
            if (ancestor != next) {
                if (deadStateList.size() == MAX_DEAD_STATES) {
                    deadStates.remove(deadStateList.removeFirst());
                }
                SearchNode.Fingerprint dead = ancestor.getFingerprint();
                deadStateList.addLast(dead);
                deadStates.add(dead);
                try {
                    ancestor.markDead(false);
                } catch (BadStateError b) {
                    // failures while marking ancestors dead are ignored
                }
            }

            last = ancestor;
            ancestor = ancestor.parent;

            // The climb stops at the child of the root, or earlier at the first ancestor the error
            // accepts. `last` is then the top of the abandoned subtree.
            if (ancestor.parent == null
                    || e.acceptableState(ancestor, startNode)) {
                break;
            }
        }

        // drop every queued node descending from the abandoned subtree
        Iterator<SearchNode> iter = heap.iterator();
        while (iter.hasNext()) {
            SearchNode lin = iter.next();
            // A queued node is dropped if `last` appears anywhere on its chain of parents.
            for (SearchNode parent = lin; parent != null;
                 parent = parent.parent) {
                if (parent == last) {
                    iter.remove();
                    break;
                }
            }
        }

        // tell the new ancestor that the old one has died
        if (ancestor.parent != null) {
            // The root is never notified, since it has no parent to report to.
            markDeadChild(ancestor);
        }

    }

    public SearchNode search() {
        return search(Integer.MAX_VALUE);
    }

    public SearchNode search(int steps) {
        while (heap.size() > 0) {
            // if the thread has been interrupted, just bail out
            if (Thread.currentThread().isInterrupted()) {
                // isInterrupted leaves the flag set, so the caller can still see the interrupt.
                return null;
            }

            SearchNode child = nextNode();
            if (child.isGoalNode()) {
                return child;
            }
            // Counts nextNode calls: search(3) expands at most three nodes, and search(0) or
            // search(1) still runs one.
            if (steps-- <= 1) {
                return child;
            }
        }

        return null;
    }

    /**
     * Array-backed max-heap ordered by priority, with children of slot i at 2i+1 and 2i+2.
     */
    public static class Heap {
        private SearchNode[] nodes;
        private int size = 0;
        private int maxSize = Integer.MAX_VALUE;

        public Heap() {
            nodes = new SearchNode[10];
        }

        private SearchNode getNode(int addr) {
            if (addr >= size) {
                // Slots past the end read as negative infinity, so sift-down treats a missing
                // child as smaller than any real node and stops at the leaves.
                return MIN_NODE;
            }
            return nodes[addr];
        }

        public int size() {
            return size;
        }

        public SearchNode add(SearchNode n) {
            if (size >= nodes.length) {
                SearchNode[] na
                        = new SearchNode[Math.min(size * 2, maxSize)];
                System.arraycopy(nodes, 0, na, 0, nodes.length);
                nodes = na;
            }

            int cNode = size++;
            float priority = n.getPriority();
            for (;;) {
                int pNode = (cNode - 1) / 2;

                // The parent moves down only when its priority is not at least the new one, so
                // equal priorities keep the earlier node on top.
                if (cNode != 0 && !(nodes[pNode].getPriority() >= priority)) {
                    nodes[cNode] = nodes[pNode];
                    cNode = pNode;
                } else {
                    break;
                }
            }

            nodes[cNode] = n;

            // if we've exceeded maxSize, remove the last element
            // reducing the heap to size = maxSize - 1 members
            if (size == maxSize) {
                --size;
                return nodes[size];
            }

            return null;
        }

        public SearchNode getLargest() {
            if (size == 0) {
                throw new ArrayIndexOutOfBoundsException();
            }

            return nodes[0];
        }

        public SearchNode removeLargest() {
            if (size == 0) {
                throw new ArrayIndexOutOfBoundsException();
            }

            SearchNode n = nodes[0];
            SearchNode last = nodes[--size];
            nodes[size] = null;

            if (size > 0) {
                int cNode = 0;
                float priority = last.getPriority();
                for (;;) {
                    int lChild = cNode * 2 + 1;
                    int rChild = lChild + 1;
                    float lcp = getNode(lChild).getPriority();
                    float rcp = getNode(rChild).getPriority();

                    // Ties go to the right child. Since the stop test is strict, a node equal to
                    // the larger child keeps sinking.
                    if (lcp > rcp) { // left child is larger (max-heap)
                        if (priority > lcp) {
                            break;
                        }
                        nodes[cNode] = nodes[lChild];
                        cNode = lChild;
                    } else { // right child is larger (max-heap)
                        if (priority > rcp) {
                            break;
                        }
                        nodes[cNode] = nodes[rChild];
                        cNode = rChild;
                    }
                }

                nodes[cNode] = last;
            }

            return n;
        }

        public int getMaxSize() {
            return maxSize;
        }

        public void setMaxSize(int maxSize) {
            this.maxSize = maxSize;
        }
    }

}
