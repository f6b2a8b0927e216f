package me.lorlato.api;

/**
 * A loaded resource that a reward carries for display.
 */
public final class Resource {
}
