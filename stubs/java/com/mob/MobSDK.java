// Plain stand-in for the Mob SDK: takes the user's privacy-policy answer; no other stand-in depends on it.
package com.mob;

public class MobSDK {
    public static void submitPolicyGrantResult(boolean granted) {
    }
}
