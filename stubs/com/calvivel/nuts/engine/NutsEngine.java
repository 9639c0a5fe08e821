package com.calvivel.nuts.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Java side of the engine stand-in (stubs/nuts.c, which stands in for the native NUTS engine):
 * every call of a `native` method arrives here as one line, which is printed and kept for tests
 * and runs. The answer is 0 for nutsGetGlobalFlags, for nutsTick whether the engine still runs,
 * and true (1) for the rest.
 */
public final class NutsEngine {
    private static final List<String> sCalls = new ArrayList<>();
    private static volatile boolean sRunning = true;

    private NutsEngine() {}

    static int call(String line) {
        synchronized (sCalls) {
            sCalls.add(line);
            sCalls.notifyAll();
        }
        System.out.println("engine: " + line);
        if (line.startsWith("nutsGetGlobalFlags(")) return 0;
        if (line.startsWith("nutsTick(")) return sRunning ? 1 : 0;
        return 1;
    }

    /**
     * How an object argument is written: strings quoted, byte arrays in hex, arrays in brackets.
     */
    static String text(Object value) {
        if (value == null) return "null";
        if (value instanceof String) return "\"" + value + "\"";
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder();
            for (byte b : (byte[]) value) hex.append(String.format("%02x", b));
            return hex.toString();
        }
        if (value instanceof Object[]) {
            StringBuilder items = new StringBuilder("[");
            for (Object item : (Object[]) value) items.append(items.length() > 1 ? ", " : "").append(text(item));
            return items.append("]").toString();
        }
        return value.getClass().getSimpleName();
    }

    /** The lines received so far. */
    public static List<String> calls() {
        synchronized (sCalls) {
            return new ArrayList<>(sCalls);
        }
    }

    /** Waits up to timeoutMs for a line that starts with prefix and returns it, or null. */
    public static String await(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (sCalls) {
            while (true) {
                for (String line : sCalls) if (line.startsWith(prefix)) return line;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                sCalls.wait(left);
            }
        }
    }

    /** Forgets the lines and lets the engine run again. */
    public static void reset() {
        synchronized (sCalls) {
            sCalls.clear();
        }
        sRunning = true;
    }

    /** Makes the next nutsTick answer false, as the engine does when it wants to quit. */
    public static void quit() {
        sRunning = false;
    }
}
