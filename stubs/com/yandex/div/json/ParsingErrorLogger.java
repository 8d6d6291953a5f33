// Stand-in for the Div library's ParsingErrorLogger (not served): where parsing errors go.
package com.yandex.div.json;

public interface ParsingErrorLogger {
    ParsingErrorLogger LOG = new LogParsingErrorLogger();

    void logError(Exception exception);

    void logTemplateError(Exception exception, String templateId);
}
