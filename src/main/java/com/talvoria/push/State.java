/*
 * A single process-wide flag held in a singleton. Nothing here enforces the three values;
 * NetcallTest shows netcall setting 1 on resume and -1 on pause.
 */
package com.talvoria.push;

/**
 * Whether the app is in front: 1 in front, -1 paused, 0 before the first resume.
 */
public class State {
    private static final State INSTANCE = new State();

    private int flag = 0;

    public static State getInstance() {
        return INSTANCE;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
