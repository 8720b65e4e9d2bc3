/*
 * Supplies random integers to the graph package through a single java.util.Random.
 */
package edu.calvevio.ikcap.KP;

import edu.calvevio.ikcap.KP.graph.IRandom;

import java.util.Random;

public class IRandomImpl implements IRandom {

    private Random r;

    public IRandomImpl() {
	r = new Random();
    }

    /**
     * top must be positive; the result lies from 0 to top - 1.
     */
    public int nextInt(int top) {
        return r.nextInt(top);
    }

}
