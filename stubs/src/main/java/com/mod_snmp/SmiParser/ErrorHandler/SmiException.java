package com.mod_snmp.SmiParser.ErrorHandler;

/**
 * Stand-in for the error of a MIB parser that no registry serves; the project only names it in a
 * throws clause.
 */
public class SmiException extends Exception {

	private static final long serialVersionUID = 1L;
}
