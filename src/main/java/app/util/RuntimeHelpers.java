package app.util;

import app.runtime.NullChecks;

public abstract class RuntimeHelpers {
    public static int hashCombine(String s, int baseHash, int p) {
        // Example: ("a".hashCode() = 97 + 0) * 31 = 3007.
        return (s.hashCode() + baseHash) * p;
    }

    public static String appendInt(int i, String suffix) {
        // The suffix comes first: appendInt(5, "x") gives "x5".
        return new StringBuilder(suffix).append(i).toString();
    }

    public static void throwIfNull(int nonNull) {
        // The flag is 0 when the checked value was null.
        if (nonNull == 0) {
            NullPointerException e = new NullPointerException();
            NullChecks.sanitizeStackTrace(e, NullChecks.class.getName());
            throw e;
        }
    }

    public static void throwIfNullParam(int nonNull, String paramName) {
        if (nonNull == 0) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String name = NullChecks.class.getName();
            // Skip to the first frame after the checker's own frames: that is the caller.
            int index;
            for (index = 0; !stackTrace[index].getClassName().equals(name); index++) {}
            for (; stackTrace[index].getClassName().equals(name); index++) {}
            StackTraceElement caller = stackTrace[index];
            String message = "Parameter specified as non-null is null: method " + caller.getClassName() + "."
                    + caller.getMethodName() + ", parameter " + paramName;
            NullPointerException e = new NullPointerException(message);
            // The checker's own frames are removed from the trace so it starts at the caller.
            NullChecks.sanitizeStackTrace(e, NullChecks.class.getName());
            throw e;
        }
    }

    public static void throwIfNotNull(Object p_if_not_null) {
        // Throws ClassCastException when the argument is non-null. Null passes.
        if (p_if_not_null != null)
            throw new ClassCastException();
    }
}
