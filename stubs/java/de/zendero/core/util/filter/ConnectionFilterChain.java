// Stand-in (stubs/, see README) for the connection library's filter chain, which can't be had here: only what the app calls.
package de.zendero.core.util.filter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands the streams on to the chain's next filter.
 */
public interface ConnectionFilterChain {

    void doFilter(InputStream input, OutputStream output, ConnectionParameters params) throws IOException;
}
