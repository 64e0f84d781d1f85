// Stand-in (stubs/, see README) for the connection library's filter type, which can't be had here: only what the app calls.
package de.zendero.core.util.filter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One link of a filter chain around a connection's streams.
 */
public interface ConnectionFilter {

    void doFilter(InputStream input, OutputStream output, ConnectionParameters params, ConnectionFilterChain chain) throws IOException;
}
