package com.elvovia.ad;

import android.location.Location;
import android.support.annotation.Nullable;

/**
 * Provide location functionality to get an available user's location.
 */
interface LocationProvider {
    /**
     *
     * @return latest stored location or null if unavailable
     */
    @Nullable
    Location getLocation();
}
