/*
 * Shared reporting helpers for the parsing error loggers. reportAssertion fails through Assert and
 * logException writes through Log, each only while that facility is enabled; otherwise the error
 * is dropped. logTemplate hands a template error back to the given logger's own logError.
 */
package com.yandex.div.json;

import androidx.annotation.NonNull;

import com.yandex.div.internal.Assert;
import com.yandex.div.internal.Log;

public final class ParsingErrors {

    static {
        ParsingErrorLogger logger = ParsingErrorLogger.LOG;
    }

    public static void reportAssertion (Exception exception){
        if (Assert.isEnabled()) {
            Assert.fail(exception.getMessage(), exception);
        }
    }

    public static void logException (Exception exception){
        if (Log.isEnabled()) {
            Log.e("ParsingErrorLogger", "An error occurred during parsing process", exception);
        }
    }

    // Template errors are reported like any other error; the template id is not used.
    public static void logTemplate(ParsingErrorLogger logger, @NonNull Exception exception,
                                   @NonNull String templateOfComposite) {
        logger.logError(exception);
    }
}
