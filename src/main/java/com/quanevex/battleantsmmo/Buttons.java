/*
 * Declares eight plain enum constants with no fields or methods.
 */
package com.quanevex.battleantsmmo;

public enum Buttons {
    
    STATS,
    NEST,
    BATTLE,
    MESS,
    REPORT,
    BATTLE_REPORT,
    NOTICES_REPORT,
    SPY_REPORT;

}
