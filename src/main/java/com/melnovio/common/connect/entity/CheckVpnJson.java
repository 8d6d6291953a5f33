/*
 * Default settings for a VPN check run: listen ports, start delay, MTU, log level, and three test
 * groups with default target domains, DNS servers and ping hosts. Every field is initialised
 * inline, so a new instance already carries these defaults.
 */
package com.melnovio.common.connect.entity;

import model.ReportEntity;

public class CheckVpnJson implements ReportEntity {


   public int port = 7777;
   public int fdPort = 7778;
   public int checkStartTime = 5;
   public boolean useFD = false;
   public int mtu = 1500;
   public int logLevel = 1;

   public CheckAliveTest checkaLiveTest = new CheckAliveTest();
   public DnsTest dnsTest = new DnsTest();
   public IcmpTest icmpTest = new IcmpTest();


   public static class CheckAliveTest {
      public String[] domains = { "www.google.com" ,"www.twitter.com"};
   }

   public static class DnsTest {
      public String[] domains = { "www.google.com" };
      public String[] dnsServers = { "8.8.8.8" ,"208.67.222.222", "1.1.1.1"};
   }

   public static class IcmpTest {
      public String[] hosts = { "www.google.com"};
      public int count = 10;
   }

}
