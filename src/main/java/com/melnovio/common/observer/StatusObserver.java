package com.melnovio.common.observer;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Process-wide stream of "status changed, test again" signals (LineManager publishes one when
 * its line results have gone stale).
 */
public class StatusObserver {
    public static final AtomicReference<StatusObserver> instance = new AtomicReference<>(new StatusObserver());

    private final Subject<Boolean> statusSubject = PublishSubject.<Boolean>create().toSerialized();

    public Subject<Boolean> getStatusSubject() {
        return statusSubject;
    }
}
