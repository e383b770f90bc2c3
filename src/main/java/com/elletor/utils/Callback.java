package com.elletor.utils;

/**
 * Called on the main thread when a CustomThread or Webservices query has finished.
 */
public interface Callback {
	/**
	 * The argument's type depends on the query that finished, so callers cast it.
	 */
	public void run(Object o);
}
