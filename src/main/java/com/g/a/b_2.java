package com.g.a;

import java.io.IOException;
import java.net.Proxy;

/**
 * Both methods take a Proxy and may throw IOException.
 */
public interface b_2 {
  v a(Proxy proxy, x input) throws IOException;

  v b(Proxy proxy, x input) throws IOException;
}
