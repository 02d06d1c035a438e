// A small replacement of the BLE manager library com.clj.fastble, written from this project's callers:
// what a scan looks for, how long it lasts, and whether connections auto-connect.
package com.clj.fastble.scan;

import java.util.UUID;

public class BleScanRuleConfig {

    public static final long DEFAULT_SCAN_TIME = 10000;

    private UUID[] serviceUuids;
    private String[] deviceNames;
    private boolean fuzzy;
    private boolean autoConnect;
    private long scanTimeOut = DEFAULT_SCAN_TIME;

    /** The service UUIDs a device must advertise; none: any device. */
    public UUID[] getServiceUuids() {
        return serviceUuids;
    }

    /** The names a device must have; none: any device. */
    public String[] getDeviceNames() {
        return deviceNames;
    }

    /** Whether a name matches when it contains one of the names, rather than equals it. */
    public boolean isFuzzy() {
        return fuzzy;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    /** In milliseconds; 0 or less: the scan runs until cancelled. */
    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {

        private UUID[] serviceUuids;
        private String[] deviceNames;
        private boolean fuzzy;
        private boolean autoConnect;
        private long scanTimeOut = DEFAULT_SCAN_TIME;

        public Builder setServiceUuids(UUID[] uuids) {
            this.serviceUuids = uuids;
            return this;
        }

        public Builder setDeviceName(boolean fuzzy, String... names) {
            this.fuzzy = fuzzy;
            this.deviceNames = names;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            this.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            BleScanRuleConfig config = new BleScanRuleConfig();
            config.serviceUuids = serviceUuids;
            config.deviceNames = deviceNames;
            config.fuzzy = fuzzy;
            config.autoConnect = autoConnect;
            config.scanTimeOut = scanTimeOut;
            return config;
        }
    }
}
