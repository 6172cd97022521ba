package io.loop.fusion.api;

/**
 * Config, permission and intent action constants for <strong>Fusion</strong>.
 */
final class Fusion {
    private Fusion() {
    }

    static final class Config {
        /**
         * Every module binder reports this constant through getModuleApiVersion(), so the host
         * sees the SDK version a module was built against.
         */
        public static final int API_VERSION = 2;

        private Config() {
        }

    }

    /**
     * The permission required by <strong>Fusion</strong> for module bindings.
     */
    static final class Permissions {
        /**
         * FusionModule.onCreate() throws unless the service's manifest declares exactly this
         * permission.
         */
        public static final String BIND_MODULE = "io.loop.fusion.permission.BIND_MODULE";

        private Permissions() {
        }
    }

    /**
     * The intent actions used by <strong>Fusion</strong> to bind the various module kinds.
     */
    static final class Intents {
        /**
         * Each module kind returns its binder only for a bind intent that carries its own action.
         */
        public static final String ACTION = "io.loop.fusion.module.ACTION";
        public static final String EVENT = "io.loop.fusion.module.EVENT";
        public static final String STATE = "io.loop.fusion.module.STATE";


        private Intents() {
        }

    }
}
