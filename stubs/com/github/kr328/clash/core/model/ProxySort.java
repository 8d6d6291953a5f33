// Stand-in for the Clash core's proxy order of a group query.
package com.github.kr328.clash.core.model;

public enum ProxySort {
    Default, Title, Delay
}
