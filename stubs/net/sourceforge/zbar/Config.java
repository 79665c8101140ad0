/*
 * Stand-in for ZBar's net.sourceforge.zbar.Config (the served ZBar build holds Android-only native
 * code). Only the configuration keys the app sets are declared; the values follow ZBar's numbering.
 */
package net.sourceforge.zbar;

public class Config {

    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;

    private Config() {
    }
}
