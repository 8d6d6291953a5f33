// Stand-in for the Clash service's profile model: only its source type is used.
package com.github.kr328.clash.service.model;

public class Profile {
    public enum Type {
        File, Url, External
    }
}
