// Stand-in for the Facebook SDK's FacebookSdk (a sign-in service, not rebuilt): the logging
// behaviours switched on, none at first.
package com.facebook;

import java.util.EnumSet;
import java.util.Set;

public final class FacebookSdk {
    private static final Set<LoggingBehavior> sLoggingBehaviors =
            EnumSet.noneOf(LoggingBehavior.class);

    public static synchronized boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
        return sLoggingBehaviors.contains(behavior);
    }

    public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
        sLoggingBehaviors.add(behavior);
    }

    public static synchronized void removeLoggingBehavior(LoggingBehavior behavior) {
        sLoggingBehaviors.remove(behavior);
    }
}
