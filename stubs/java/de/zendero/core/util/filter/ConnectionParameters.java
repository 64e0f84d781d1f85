// Stand-in (stubs/, see README) for the connection library's parameters, which can't be had here: only what the app calls.
package de.zendero.core.util.filter;

public class ConnectionParameters {
}
