package com.mivorio.dev283381.app337041;

import android.content.Intent;

/**
 * Told of the activity chosen from a ChooserDataModel before it is recorded and started.
 */
interface ModelListener {
    /**
     * @return true if the choice was handled here, so the model neither records nor returns it
     */
    boolean onChooseActivity(ChooserDataModel host, Intent intent);
}
