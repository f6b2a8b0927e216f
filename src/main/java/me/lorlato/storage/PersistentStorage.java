package me.lorlato.storage;

/**
 * The storage a SessionClient hands to each of its requests.
 */
public final class PersistentStorage implements Storage {
}
