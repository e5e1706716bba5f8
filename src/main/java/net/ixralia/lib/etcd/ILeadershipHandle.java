package net.ixralia.lib.etcd;

/**
 * Represents an instance in a leader campaign. Can be used to check if this
 * node is the leader.
 */
public interface ILeadershipHandle {

	/**
	 * Check if this instance is the leader
	 * 
	 * @return true if it is the leader false otherwise.
	 */
	boolean isLeader();

	/**
	 * Returns the lease id of a newly elected leader or an invalid id (-1) when
	 * leadership was attributed but a newly created lease was not provided.
	 * 
	 * @return the lease id, or -1 by default
	 */
	default long leaseId() {
		// -1 is the same "no lease" value that KeepAliveLease uses.
		return -1L;
	}

}
