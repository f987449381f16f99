/*
 * Runs on the main thread from FileDeleteTask.onPostExecute and applies the delete result to the
 * cache service.
 */
package com.mivorio.dev283381.app337041;

/** Finishes AudioCacheService.deleteFromCache once FileDeleteTask has deleted the file. */
final class DeleteCallback {
    private final AudioCacheService service;
    private final String fromUri;
    private final String path;

    DeleteCallback(AudioCacheService service, String fromUri, String path) {
        this.service = service;
        this.fromUri = fromUri;
        this.path = path;
    }

    /**
     * A failed delete leaves the entry's cached flag and state unchanged and only broadcasts the
     * error text.
     */
    void onDeleted(boolean deleted) {
        if (deleted) {
            service.setCached(fromUri, false);
            service.setStatus(fromUri, CacheState.READY);
            service.broadcastDeleted(fromUri, path);
        } else {
            service.broadcastErrorMessage(fromUri, service.getString(R.string.unable_to_delete_file));
        }
    }
}
