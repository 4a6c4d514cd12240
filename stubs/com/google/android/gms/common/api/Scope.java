package com.google.android.gms.common.api;

/** Stand-in for Google Play services' Scope, which the registries here don't serve: an OAuth scope. */
public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }
}
