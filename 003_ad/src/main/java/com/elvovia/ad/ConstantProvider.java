/*
 * Declares getKind, which reports an integer kind for a provider.
 */
package com.elvovia.ad;

interface ConstantProvider {
    int getKind();
}
