/*
 * Provides registration hooks; only the data-type hook prints anything.
 */
package edu.calvevio.ikcap.KP;

public class InstrumentationTypeRegistry {

    protected void registerITLActions() {
    }

    protected void registerITLDataTypes() {
        System.out.println("Registering ITL data types in KP");
    }

}
