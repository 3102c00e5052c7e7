/*
 * Reports ProviderKind.PROVIDER_C as its kind and keeps its constructor argument in value.
 */
package com.elvovia.ad;

final class ConstantProviderC implements ConstantProvider {
    final int value;

    ConstantProviderC(int kind) {
        this.value = kind;
    }

    @Override
    public final int getKind() {
        return ProviderKind.PROVIDER_C;
    }
}
