/*
 * Gives OkHttp a resolver that answers for exactly one host name, returning the fixed address
 * list. Any other name throws UnknownHostException.
 */
package com.melnovio.common.api.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

final class FixedHostDns implements Dns {
  private final String hostName;
  private final List<InetAddress> addresses;

  FixedHostDns(String hostName, List<InetAddress> addresses) {
    this.hostName = hostName;
    this.addresses = addresses;
  }

  @Override
  public List<InetAddress> lookup(String hostname) throws UnknownHostException {
    // This is an exact, case-sensitive match, so "Example.com" fails against "example.com".
    if (!hostName.equals(hostname)) {
      throw new UnknownHostException("BootstrapDns called for " + hostname + " instead of " + hostName);
    }
    return addresses;
  }
}
