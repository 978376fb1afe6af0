package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit: the base type of what {@link Fabric#with} takes. The real SDK cannot be
 * had here.
 */
public abstract class Kit {
}
