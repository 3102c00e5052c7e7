/*
 * Reports ProviderKind.PROVIDER_E as its kind and holds no state.
 */
package com.elvovia.ad;

final class ConstantProviderE implements ConstantProvider {
    @Override
    public final int getKind() {
        return ProviderKind.PROVIDER_E;
    }
}
