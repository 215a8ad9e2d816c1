/*
 * Marks a GSS call as coming from HTTP Negotiate, carrying the HttpCallerInfo that GSSUtil uses
 * for login.
 */
package com.ibm.security.jgss;

import sun.net.www.protocol.http.HttpCallerInfo;

/**
 * Wraps around an <code>HttpCallerInfo</code> object.
 * 
 * @see GSSCaller
 */
public class HttpCaller extends GSSCaller {
    private final HttpCallerInfo hci;

    public HttpCaller(HttpCallerInfo hci) {
        this.hci = hci;
    }

    public HttpCallerInfo info() {
        return hci;
    }

}
