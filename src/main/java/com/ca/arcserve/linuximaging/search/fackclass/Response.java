/*
 * Holds a result that is ready at construction: isDone always reports true, and get returns the
 * stored value without blocking.
 */
package com.ca.arcserve.linuximaging.search.fackclass;

import java.util.concurrent.ExecutionException;

public class Response<T> {
	T responser;
	public Response(T responser) {
		this.responser = responser;
	}

	public boolean isDone() {
		return true;
	}

	public T get() throws InterruptedException, ExecutionException {
		return this.responser;
	}

}
