/*
 * Marker interface with no members; it is the type that AdHandleFactory creates.
 */
package com.elvovia.ad;

interface AdHandle {

}
