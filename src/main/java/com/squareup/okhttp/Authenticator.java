/*
 * Declares two callbacks, each turning a proxy and a received Response into a Request.
 */
package com.squareup.okhttp;

import java.io.IOException;
import java.net.Proxy;

public interface Authenticator {
  Request authenticate(Proxy proxy, Response input) throws IOException;

  Request authenticateProxy(Proxy proxy, Response input) throws IOException;
}
