package edu.calvevio.ikcap.KP.graph;

// a source of random integers, shaped like java.util.Random's nextInt
public interface IRandom {
	/**
	 * Expected to return a value from 0 up to but not including i.
	 */
	public int nextInt(int i);
}
