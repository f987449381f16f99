package com.mivorio.dev283381.app337041;

/** Broadcasts the state changes of the map AudioCacheService starts with. */
final class ServiceCacheListener implements CacheListener {
    private final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, CacheState state) {
        service.broadcastStatusChange(uri, state);
    }
}
