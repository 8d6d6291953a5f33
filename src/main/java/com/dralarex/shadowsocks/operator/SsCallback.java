package com.dralarex.shadowsocks.operator;

/**
 * Receives what the helper processes and plugins report: a process message ("error:...",
 * "ssw-error:...", "retry:...") and a new Constants.State value. BaseService implements it.
 */
public interface SsCallback {
    void changeProcess(String msg);

    void changeState(int state);
}
