/*
 * Holds the application's log channels: the nested interface exposes shared Logger constants, each
 * built once with level 1 and a tag. Callers write through one of these constants rather than
 * creating their own, since the constructor is package-private.
 */
package com.obmelio.jp.bleapp;

public class LogConfig {
    /** Log channel with its level and tag; the output methods do nothing. */
    public static class Logger {
        private final int level;
        private final String prefix;
        Logger(int level, String prefix) {
            this.level = level;
            this.prefix = prefix;
        }
        public void log(String message) {
        }
        public void debug(String message) {
        }
        public void info(String message) {
        }
        public void warn(String message) {
        }
        public void error(String message) {
        }
    }
    /** Channels. */
    public interface LogChannel {
        /**
         * Interface fields are implicitly public static final, so each channel is one shared
         * instance, and every tag is exactly four characters.
         */
        Logger appTag = new Logger(1, "APP_");
        Logger ioTag = new Logger(1, "IO__");
        Logger cmdTag = new Logger(1, "CMD_");
        Logger viewTag = new Logger(1, "VIEW");
        Logger dbgTag = new Logger(1, "DBG_");
        Logger adapterTag = new Logger(1, "ADPT");
        Logger errTag = new Logger(1, "ERR_");
    }
}
