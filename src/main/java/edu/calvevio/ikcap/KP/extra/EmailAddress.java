/*
 * Empty type with no fields or methods; Email keeps its addresses as lists of it.
 */
package edu.calvevio.ikcap.KP.extra;

public class EmailAddress {
	
}
