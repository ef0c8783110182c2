/*
 * Holds a replaceable static Provider that creates DeviceInfo objects. The default creates a
 * PrinterProfile from create and returns null from the other two methods. setFactory swaps the
 * provider for all later calls and rejects null, so the static methods always have a provider to
 * call.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.capability;

import app.device.DeviceInfo;

/**
 * Printer settings factory.
 */
public final class SettingsFactory {
    private static Provider factory = new Provider() {
        @Override
        public DeviceInfo create() {
            return new PrinterProfile();
        }

        @Override
        public DeviceInfo createAlternate() {
            return null;
        }

        @Override
        public DeviceInfo createFallback() {
            return null;
        }
    };

    public static DeviceInfo createSettings() {
        return factory.create();
    }

    public static void setFactory(Provider factory) {
        if (factory == null) {
            throw new IllegalArgumentException("factory cannot be null");
        }
        SettingsFactory.factory = factory;
    }

    public static DeviceInfo createAlternate() {
        return factory.createAlternate();
    }

    public static DeviceInfo createFallback() {
        return factory.createFallback();
    }

    public interface Provider {
        DeviceInfo create();
        DeviceInfo createAlternate();
        DeviceInfo createFallback();
    }
}
