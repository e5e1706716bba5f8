package net.ixralia.lib.etcd;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Callbacks for gaining and losing leadership; the id given on gain is the lease id.
 */
public interface ILeadershipListener {

	/**
	 * Called when the instance is installed as leader of a group of node. The
	 * provided id is created accordingly
	 */
	void obtainedLeadership(long id) throws InterruptedException, ExecutionException, TimeoutException;

	/**
	 * Called when the instance lost its leadership
	 */
	public void lostLeadership(ISeppuku s);

	public interface ISeppuku {
		void commit();
	}

}
