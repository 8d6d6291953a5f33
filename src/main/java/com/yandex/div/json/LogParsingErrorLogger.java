/*
 * Parsing error logger that writes errors to the log through ParsingErrors. Template errors reach
 * the same logError path.
 */
package com.yandex.div.json;

public final class LogParsingErrorLogger
implements ParsingErrorLogger {
    @Override
    public final void logError (Exception exception){
        ParsingErrors.logException(exception);
    }

    @Override
    public void logTemplateError (Exception exception , String templateId){
        ParsingErrors.logTemplate(this, exception,templateId);
    }
}
