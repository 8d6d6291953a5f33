/*
 * Collects the outcome of a VPN check: one list of items each for the ping, DNS and liveness
 * tests, plus one bandwidth result. Gson-style mapping matches JSON keys to the capitalised field
 * names exactly as written.
 */
package com.melnovio.common.connect.entity;

import model.ReportEntity;

import java.util.List;

public class CheckVpnResult implements ReportEntity {

   public List<PingResultItem> PingResult;
   public List<DnsResultItem> DnsResult;
   public List<CheckaliveResultItem> CheckaliveResult;
   public BindWidthResult BindWidthResult;



   public static class PingResultItem {
      public String host;
      public int latency;
      public int count;
   }

   public static class CheckaliveResultItem {
      public String host;
      public int latency;
   }

   public static class DnsResultItem {
      public String host;
      public String address;
      public int responseTime;
   }
   public static class BindWidthResult {
      public int uploadSpeed;
      public int downloadSpeed;
      public int upload;
      public int download;

   }

}
