package com.melnovio.common.api;

/**
 * Server config read from the app's preset asset: API hosts besides the product URLs.
 */
public class ServerConfig {
    public Boolean enabled;
    public String[] hosts;
}
