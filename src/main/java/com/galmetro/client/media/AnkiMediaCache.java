/*
 * Shares one media-file fetch future per filename, so repeated requests reuse the ANKI_CLIENT
 * download. Blank or null names get an already completed empty result.
 */
package com.galmetro.client.media;

import com.galmetro.client.GalmeTroClient;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public final class AnkiMediaCache {
    private static final int MAX_BINARY_CACHE = 128;

    private static final Map<String, CompletableFuture<Optional<byte[]>>> BYTES = new ConcurrentHashMap<>();

    private AnkiMediaCache() {
    }

    public static CompletableFuture<Optional<byte[]>> bytes(String filename) {
        if (filename == null || filename.isBlank()) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        // Once the map holds more than 128 entries, all cached futures are dropped before the new
        // lookup.
        if (BYTES.size() > MAX_BINARY_CACHE) {
            BYTES.clear();
        }
        return BYTES.computeIfAbsent(filename, GalmeTroClient.ANKI_CLIENT::retrieveMediaFile);
    }

}
