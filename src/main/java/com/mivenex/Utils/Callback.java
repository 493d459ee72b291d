package com.mivenex.Utils;

public class Callback {
    /** Called with the button a dialog was closed by. */
    public interface Alert {
        void execute(int auxData);
    }
}
