// Stand-in for the Clash service's registry of the app's ServiceComponent factory.
package com.github.kr328.clash.service.expose;

public class ServiceComponents {
    public static ServiceComponent.Factory factory;
}
