// Plain stand-in for the Mob SDK: keeps the user's privacy-policy answer.
package com.mob;

public class MobSDK {
    private static Boolean policyGranted;

    public static void submitPolicyGrantResult(boolean granted) {
        policyGranted = granted;
    }

    public static Boolean isPolicyGranted() {
        return policyGranted;
    }
}
