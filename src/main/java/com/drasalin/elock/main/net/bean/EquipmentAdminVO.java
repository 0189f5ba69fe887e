/*
 * Adds nothing to Equipment; it carries the same fields and accessors under its own type.
 */
package com.drasalin.elock.main.net.bean;

public class EquipmentAdminVO extends Equipment {
}
