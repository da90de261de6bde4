/*
 * Keeps an ordered, growable list of rebus entries, each addressed by its position in the list;
 * equality and hashing follow the list contents in order.
 */
package com.seltezo.xwd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class RebusState {
	
	private final ArrayList<RebusInfo> rebuses;
	
	public RebusState(Collection<RebusInfo> rebuses) {
		// The entries are copied into a new list, so later adds or removes on either side do not
		// affect the other; the entry objects themselves are shared.
		this.rebuses = new ArrayList<RebusInfo>(rebuses);
	}
	
	public RebusState(RebusState proto) {
		this.rebuses = new ArrayList<RebusInfo>(proto.rebuses);
	}
	
	public RebusState() {
		this.rebuses = new ArrayList<RebusInfo>();
	}
	
	public int getRebusCount() {
		return rebuses.size();
	}
	
	public RebusInfo getRebus(int id) {
		return rebuses.get(id);
	}
	
	public List<RebusInfo> getRebuses() {
		// Read-only view that still reflects later additions and removals on this state.
		return Collections.unmodifiableList(rebuses);
	}
	
	public void addRebus(RebusInfo rebus) {
		rebuses.add(rebus);
	}
	
	/**
	 * Removes by position, so the id of every later entry drops by one.
	 */
	public RebusInfo removeRebus(int rebusID) {
		return rebuses.remove(rebusID);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((rebuses == null) ? 0 : rebuses.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RebusState other = (RebusState) obj;
		if (rebuses == null) {
			if (other.rebuses != null)
				return false;
		} else if (!rebuses.equals(other.rebuses))
			return false;
		return true;
	}
	
	
}
