/*
 * Reports ProviderKind.PROVIDER_A as its kind and holds no state.
 */
package com.elvovia.ad;

final class ConstantProviderA implements ConstantProvider {
    @Override
    public final int getKind() {
        return ProviderKind.PROVIDER_A;
    }
}
