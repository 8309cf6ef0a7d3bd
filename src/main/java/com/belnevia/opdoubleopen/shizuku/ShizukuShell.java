package com.belnevia.opdoubleopen.shizuku;

import rikka.shizuku.Shizuku;

public class ShizukuShell {

    private static final ShizukuShell INSTANCE = new ShizukuShell();

    public static ShizukuShell getInstance() {
        return INSTANCE;
    }

    /** Whether Shizuku's binder has been handed in and is alive. */
    public boolean isAvailable() {
        return Shizuku.pingBinder();
    }

    /** Runs the command line with sh -c through Shizuku. */
    public Shell.Result exec(Shell.Command command) {
        try {
            Process process = Shizuku.newProcess(new String[]{"sh", "-c", command.toString()}, null, null);
            String out = new String(process.getInputStream().readAllBytes()).trim();
            String err = new String(process.getErrorStream().readAllBytes()).trim();
            return new Shell.Result(process.waitFor(), out, err);
        } catch (Exception e) {
            return new Shell.Result(-1, "", e.toString());
        }
    }
}
