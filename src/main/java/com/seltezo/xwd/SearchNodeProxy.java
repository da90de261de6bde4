package com.seltezo.xwd;

/**
 * SearchNode implements this itself, with getNode returning the node.
 */
public interface SearchNodeProxy {

    /**
     * Returns the real SearchNode to which this proxy resolves.
     * 
     * @return the SearchNode for which this is a proxy
     */
	SearchNode getNode();

	int getDepth();

	SearchNode getParent();

	float getPriority();

}
