package com.elvovia.ad;

/**
 * The timer AdComponents hands to the resource loader; it declares no members.
 */
final class AdTimer {
}
