/*
 * Forwards every cache state change for a URI to the receiver's service, which broadcasts it; the
 * listener keeps no state of its own.
 */
package com.mivorio.dev283381.app337041;

/** Broadcasts the state changes of a map AudioCacheLoader loaded. */
final class LoadedCacheListener implements CacheListener {
    private final AudioCacheService$AudioCacheLoaderReceiver receiver;

    LoadedCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String uri, CacheState state) {
        receiver.service.broadcastStatusChange(uri, state);
    }
}
