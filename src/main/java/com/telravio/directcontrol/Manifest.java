/*
 * Groups permission name strings as compile-time constants in a nested class, so code can refer to
 * a permission by field name instead of repeating the literal.
 */
package com.telravio.directcontrol;

/**
 * Manifest is final and declares no members of its own; it only serves as the namespace that holds
 * the nested permission class.
 */
public final class Manifest {
    /**
     * Values come from three prefixes: com.telravio.agent.permission,
     * com.telravio.directcontrol.permission, and one under com.samsung.knoxemm.mdm; each constant
     * keeps the prefix it was declared with.
     */
    public static final class permission {
        /**
         * Every constant's name is exactly the last segment of its value after "permission.", so
         * the field name shows which permission it holds. As static final String literals, these
         * values are inlined into the code that uses them, so changing one here takes effect only
         * after that code is recompiled.
         */
        public static final String TelravioKnoxIntentConverterReceiver = "com.telravio.agent.permission.TelravioKnoxIntentConverterReceiver";
        public static final String RECEIVE_MDM_COMPLETED = "com.telravio.directcontrol.permission.RECEIVE_MDM_COMPLETED";
        public static final String KnoxIntentService = "com.telravio.agent.permission.KnoxIntentService";
        public static final String SIM_CHANGED = "com.telravio.directcontrol.permission.SIM_CHANGED";
        public static final String AGENT_DEACTIVATED = "com.telravio.directcontrol.permission.AGENT_DEACTIVATED";
        public static final String TelravioAliasAfw = "com.telravio.directcontrol.permission.TelravioAliasAfw";
        public static final String ELMReceiver = "com.telravio.directcontrol.permission.ELMReceiver";
        public static final String KIOSK_RESULT = "com.telravio.directcontrol.permission.KIOSK_RESULT";
        public static final String ContainerStateReceiver = "com.telravio.directcontrol.permission.ContainerStateReceiver";
        public static final String IntentConverterReceiver = "com.telravio.agent.permission.IntentConverterReceiver";
        public static final String KLMSReceiver = "com.telravio.directcontrol.permission.KLMSReceiver";
        public static final String ShortcutForegroundService = "com.telravio.directcontrol.permission.ShortcutForegroundService";
        public static final String SAFEAgentService = "com.telravio.agent.permission.SAFEAgentService";
        public static final String AuditLogReceiver = "com.telravio.directcontrol.permission.AuditLogReceiver";
        public static final String C2D_MESSAGE = "com.samsung.knoxemm.mdm.permission.C2D_MESSAGE";
        public static final String DeviceKioskModeReceiver = "com.telravio.agent.permission.DeviceKioskModeReceiver";
        public static final String AuditLogDumpResultReceiver = "com.telravio.agent.permission.AuditLogDumpResultReceiver";
    }
}
