// Plain stand-in for the Mob SDK: the SDK's string helper; it hands its argument back unread.
package com.mob.commons;

public class q {
    public static String b(String s) {
        return s;
    }
}
