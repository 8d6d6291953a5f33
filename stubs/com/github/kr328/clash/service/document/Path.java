// Stand-in for the Clash service's document Path (not served): what PathParser.parsePath returns,
// a profile UUID, the scope inside it and the segments below the scope (each null when absent).
package com.github.kr328.clash.service.document;

import java.util.List;
import java.util.UUID;

public final class Path {
    public enum Scope {
        Configuration, Providers
    }

    public final UUID uuid;
    public final Scope scope;
    public final List<String> relative;

    public Path(UUID uuid, Scope scope, List<String> relative) {
        this.uuid = uuid;
        this.scope = scope;
        this.relative = relative;
    }
}
