// Stand-in for the messaging host.
package com.prilavia.sma;

public interface MessageChannel {
    enum Qos { BestEffort, Guaranteed }
    void join(String[] filters, int flags) throws SmaException;
    void leave(int flags) throws SmaException;
    boolean send(MessageView view, int flags) throws SmaException;
    void close() throws SmaException;
}
