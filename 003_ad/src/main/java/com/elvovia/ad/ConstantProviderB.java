/*
 * Reports ProviderKind.PROVIDER_B as its kind and holds no state.
 */
package com.elvovia.ad;

final class ConstantProviderB implements ConstantProvider {
    @Override
    public final int getKind() {
        return ProviderKind.PROVIDER_B;
    }
}
