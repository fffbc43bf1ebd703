/*
 * Interface with a single clearInstance method for implementers to define.
 */
package com.evsano;

public interface Singleton {
	public void clearInstance();
}
