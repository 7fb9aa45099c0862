// Stand-in for Mojang's logging LogUtils (used with Minecraft 1.20.1), not the real class: hands on to SLF4J.
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogUtils {
    public static Logger getLogger() {
        return LoggerFactory.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }

    private LogUtils() {}
}
