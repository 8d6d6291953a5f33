/*
 * Parsing error logger that turns errors into assertion failures through ParsingErrors. Template
 * errors come back through this logger's logError.
 */
package com.yandex.div.json;

public final class AssertingErrorLogger
        implements ParsingErrorLogger{
    @Override
    public final void logError (Exception exception){
        ParsingErrors.reportAssertion((exception));
    }

    @Override
    public void logTemplateError (Exception exception, String templateId){
        ParsingErrors.logTemplate( this, exception, templateId);
    }
}
