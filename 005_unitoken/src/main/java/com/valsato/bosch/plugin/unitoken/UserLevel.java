/*
 * The levels getUserLevel can assign to a dongle; it returns null when none applies.
 */
package com.valsato.bosch.plugin.unitoken;

enum UserLevel {
    OEM,
    IBD,
    BOSCH;

}
