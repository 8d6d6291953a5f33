// Stand-in for the Clash service's per-app mode: all apps, only the selected ones, or all but them.
package com.github.kr328.clash.service.model;

public enum AccessControlMode {
    AcceptAll, AcceptSelected, DenySelected
}
