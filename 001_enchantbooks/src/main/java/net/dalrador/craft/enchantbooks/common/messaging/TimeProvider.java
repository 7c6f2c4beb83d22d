package net.dalrador.craft.enchantbooks.common.messaging;

/**
 * Small test-friendly time provider.
 * Package-private so tests in the same package can instantiate and inject.
 */
interface TimeProvider {
    /**
     * Returns epoch milliseconds, the same scale as System.currentTimeMillis.
     */
    long currentTimeMillis();
}
