/*
 * Single-method source from which callers read a device location.
 */
package com.elvovia.ad;

import android.location.Location;

interface LocationSource {
    Location getLocation();
}
