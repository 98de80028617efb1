package com.soltavio.wsl.sdk;

/**
 * Resource identifiers.
 */
public final class R {
    private R() {
    }

    /**
     * Style definitions for WSL SDK.
     */
    public static final class style {
        public static int Theme_WSLSDK_Web = 0x7f130348;

        private style() {
        }
    }

    /**
     * XML resources for SDK components.
     */
    public static final class xml {
        public static int wsl_sdk_file_paths = 0x7f150010;

        private xml() {
        }
    }
}
