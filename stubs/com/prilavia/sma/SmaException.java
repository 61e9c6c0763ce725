// Stand-in for the messaging host.
package com.prilavia.sma;

public class SmaException extends Exception {
    public SmaException(String message) { super(message); }
    public SmaException(String message, Throwable cause) { super(message, cause); }
}
