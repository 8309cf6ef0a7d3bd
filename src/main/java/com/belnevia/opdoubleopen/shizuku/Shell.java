package com.belnevia.opdoubleopen.shizuku;

public class Shell {

    public static class Command {
        private final String[] parts;

        public Command(String... parts) {
            this.parts = parts;
        }

        /** The parts joined into one command line. */
        @Override
        public String toString() {
            // Parts are not quoted, so a part holding a space becomes several words once a shell
            // parses the line, e.g. ("pm", "install", "a b.apk") gives pm install a b.apk.
            return String.join(" ", parts);
        }
    }

    public static class Result {
        public final int exitCode;
        public final String out;
        public final String err;

        public Result(int exitCode, String out, String err) {
            this.exitCode = exitCode;
            this.out = out;
            this.err = err;
        }
    }
}
