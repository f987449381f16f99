/*
 * Each run refreshes the holder's radio list and then its progress, in that order.
 */
package com.mivorio.dev283381.app337041;

final class RefreshRunnable implements Runnable {
    final RadioHolder owner;

    RefreshRunnable(RadioHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.radio.refreshList();
        owner.radio.refreshProgress();
    }
}
