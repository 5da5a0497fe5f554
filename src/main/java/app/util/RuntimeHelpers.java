/*
 * Static helpers for null checks that throw NullPointerException with a stack trace starting at
 * the caller, plus a hash combiner and a string concatenator.
 */
package app.util;

import java.util.Arrays;

public abstract class RuntimeHelpers {
    public static int hashCombine(String s, int baseHash, int p) {
        // For example, s "a" (hash 97) with baseHash 0 and p 31 gives 3007; an overflow wraps
        // silently.
        return (s.hashCode() + baseHash) * p;
    }

    public static String appendInt(int i, String suffix) {
        // The suffix text comes first and the number after it, so appendInt(5, "x") gives "x5".
        return new StringBuilder(suffix).append(i).toString();
    }

    public static void throwIfNull(int nonNull) {
        // A flag of 0 means the checked value was null.
        if (nonNull == 0) {
            NullPointerException e = new NullPointerException();
            sanitizeStackTrace(e, RuntimeHelpers.class.getName());
            throw e;
        }
    }

    public static void throwIfNullParam(int nonNull, String paramName) {
        if (nonNull == 0) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String name = RuntimeHelpers.class.getName();
            // Skip to the first frame after the checker's own frames: that is the caller.
            int index;
            // Thread.getStackTrace normally lists its own frame first, so the first loop walks
            // past frames until it reaches this class, and the second loop passes all of this
            // class's consecutive frames.
            for (index = 0; !stackTrace[index].getClassName().equals(name); index++) {}
            for (; stackTrace[index].getClassName().equals(name); index++) {}
            StackTraceElement caller = stackTrace[index];
            String message = "Parameter specified as non-null is null: method " + caller.getClassName() + "."
                    + caller.getMethodName() + ", parameter " + paramName;
            NullPointerException e = new NullPointerException(message);
            sanitizeStackTrace(e, RuntimeHelpers.class.getName());
            throw e;
        }
    }

    public static void throwIfNotNull(Object value) {
        if (value != null)
            throw new ClassCastException();
    }

    /** Drops the frames up to and including the last one of {@code className}, so the trace starts at its caller. */
    public static void sanitizeStackTrace(Throwable throwable, String className) {
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        int last = -1;
        for (int i = 0; i < stackTrace.length; i++) {
            if (className.equals(stackTrace[i].getClassName())) last = i;
        }
        // With frames [helper, helper, caller, main], last is 1 and the trace becomes [caller,
        // main]. If no frame matches, last stays -1 and the whole trace is kept.
        throwable.setStackTrace(Arrays.copyOfRange(stackTrace, last + 1, stackTrace.length));
    }
}
