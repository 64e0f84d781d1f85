/*
 * Checks that ActivityFilter sets the boolean it is given to true. It also checks that the filter
 * passes the very same input stream, output stream and parameters on to the next link of the
 * chain.
 */
package de.zendero.blueid.sdk.conn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import de.zendero.core.util.filter.ConnectionParameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

public class ActivityFilterTest {

    @Test
    public void marksTheTrackerActiveAndContinuesTheChainWithTheSameStreams() throws Exception {
        // Single-element and three-element arrays let the lambdas record what they receive, since
        // lambdas can only capture effectively final locals.
        boolean[] active = new boolean[1];
        InputStream input = new ByteArrayInputStream(new byte[0]);
        OutputStream output = new ByteArrayOutputStream();
        ConnectionParameters params = new ConnectionParameters();
        Object[] handedOn = new Object[3];

        new ActivityFilter(value -> active[0] = value).doFilter(input, output, params, (in, out, p) -> {
            handedOn[0] = in;
            handedOn[1] = out;
            handedOn[2] = p;
        });

        assertTrue(active[0]);
        assertArrayEquals(new Object[] {input, output, params}, handedOn);
    }
}
