package me.lorlato.storage;

/**
 * Storage that API requests carry for their signer.
 */
public interface Storage {
}
