/*
 * Reports ProviderKind.PROVIDER_D as its kind and holds no state.
 */
package com.elvovia.ad;

final class ConstantProviderD implements ConstantProvider {
    @Override
    public final int getKind() {
        return ProviderKind.PROVIDER_D;
    }
}
