package com.belnevia.opdoubleopen.utils;

import java.io.OutputStream;

public class ShellUtils {

    public static class CommandResult {
        /** The exit code; -1 when the shell could not start. */
        public int result = -1;
        public String successMsg;
        public String errorMsg;
    }

    /** Runs the command in su (isRoot) or sh, and with isNeedResultMsg keeps what it printed. */
    public static CommandResult execCommand(String command, boolean isRoot, boolean isNeedResultMsg) {
        CommandResult commandResult = new CommandResult();
        try {
            Process process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            try (OutputStream os = process.getOutputStream()) {
                os.write((command + "\nexit\n").getBytes());
            }
            String out = new String(process.getInputStream().readAllBytes()).trim();
            String err = new String(process.getErrorStream().readAllBytes()).trim();
            commandResult.result = process.waitFor();
            if (isNeedResultMsg) {
                commandResult.successMsg = out;
                commandResult.errorMsg = err;
            }
        } catch (Exception e) {
            commandResult.errorMsg = e.toString();
        }
        return commandResult;
    }
}
