/*
 * Marks the given ActivityTracker as active for each connection that passes through this filter,
 * then hands the streams and parameters on to the rest of the chain unchanged.
 */
package de.zendero.blueid.sdk.conn;

import de.zendero.core.util.filter.ConnectionFilter;
import de.zendero.core.util.filter.ConnectionFilterChain;
import de.zendero.core.util.filter.ConnectionParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ActivityFilter implements ConnectionFilter {

	private ActivityTracker target;
	
	public ActivityFilter(ActivityTracker target) {
		this.target = target;
	}
	
	@Override
	public void doFilter(InputStream input, OutputStream output, ConnectionParameters params, ConnectionFilterChain chain) throws IOException {
		// Set before calling the chain, so the tracker is already active while later filters run.
		target.setActive(true);
		chain.doFilter(input, output, params);
	}

}
