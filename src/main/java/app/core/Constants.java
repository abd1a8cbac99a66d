package app.core;

import common.Defaults;
import ui.DialogHost;

public abstract class Constants {
    /**
     * Set in the static block, so reading NONE initializes this class and, with it, Defaults.
     */
    public static final int NONE;

    static {
        NONE = 0;
        // Reading the field makes sure Defaults is initialized
        DialogHost host = Defaults.dialogHost;
    }
}
