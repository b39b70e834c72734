/*
 * Checked exception with a message and optional cause; PropertiesDefinition throws it listing all
 * collected parameter errors.
 */
package com.brireria.eNmsWorkers.core.exception;

public class WrongArgumentsException extends Exception {
    private static final long serialVersionUID = -7329017457518758855L;

	public WrongArgumentsException(String msg){
        super(msg);
    }

    public WrongArgumentsException(String msg, Throwable t){
        super(msg, t);
    }
}
