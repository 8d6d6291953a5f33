/*
 * A tree of public fields matching a configuration document's snake_case keys, with one nested
 * bean each for TLS, TCP, multiplexing, routing, websocket, API, MySQL, forward proxy, shadowsocks
 * and transport plugin. @Keep on each class stops code shrinking from removing or renaming the
 * classes, so reflective mapping still finds them.
 */
package com.melnovio.common.connect.entity;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class TrojanInfo {

   @Keep
   public static class WebsocketBean {
      public boolean enabled;
      public String host;
      public String path;

   }

   public String run_type;
   public int log_level;
   public String log_file;
   public String remote_addr;
   public int remote_port;
   public String local_addr;
   public int local_port;
   public int udp_timeout;
   public boolean disable_http_check;
   public SslBean ssl;
   public TcpBean tcp;
   public MuxBean mux;
   public RouterBean router;
   public WebsocketBean websocket;
   public ApiBean api;
   public MysqlBean mysql;
   /**
    * Declared as List<?> with no element type. Gson fills untyped elements with strings, numbers,
    * lists or maps according to the JSON. block, proxy, bypass, client_cert, arg and env work the
    * same way.
    */
   public List<?> password;
   public ForwardProxyBean forward_proxy;
   public ShadowsocksBean shadowsocks;
   public TransportPluginBean transport_plugin;


   @Keep
   public static class SslBean {
      public boolean verify;
      public boolean verify_hostname;
      public String cert;
      public String key;
      public String key_password;
      public String cipher;
      public boolean prefer_server_cipher;
      public String sni;
      public boolean reuse_session;
      public boolean session_ticket;
      public String plain_http_response;
      public String curves;
      public String fallback_addr;
      public int fallback_port;
      public String fingerprint;
      public List<String> alpn;
   }

   @Keep
   public static class TcpBean {
      public boolean no_delay;
      public boolean keep_alive;
      public boolean prefer_ipv4;
   }

   @Keep
   public static class MuxBean {
      public boolean enabled;
      public int concurrency;
      public int idle_timeout;
   }

   @Keep
   public static class RouterBean {
      public boolean enabled;
      public String default_policy;
      public String domain_strategy;
      public String geoip;
      public String geosite;
      /**
       * Rule lists whose items are untyped, like password.
       */
      public List<?> block;
      public List<?> proxy;
      public List<?> bypass;
   }

   @Keep
   public static class ApiBean {
      public boolean enabled;
      public String api_addr;
      public int api_port;
      /**
       * The API's own TLS settings. This type is separate from the top-level SslBean and has a
       * different set of fields.
       */
      public SslBeanX ssl;

      @Keep
      public static class SslBeanX {
         public boolean enabled;
         public String key;
         public String cert;
         public boolean verify_client;
         public List<?> client_cert;
      }
   }

   @Keep
   public static class MysqlBean {
      public boolean enabled;
      public String server_addr;
      public int server_port;
      public String database;
      public String username;
      public String password;
      public int check_rate;
   }

   @Keep
   public static class ForwardProxyBean {
      public boolean enabled;
      public String proxy_addr;
      public int proxy_port;
      public String username;
      public String password;
   }

   @Keep
   public static class ShadowsocksBean {
      public boolean enabled;
      public String method;
      public String password;
   }

   @Keep
   public static class TransportPluginBean {
      public boolean enabled;
      public String type;
      public String command;
      public String option;
      public List<?> arg;
      public List<?> env;
   }

}
