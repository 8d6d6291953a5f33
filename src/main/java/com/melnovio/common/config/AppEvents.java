package com.melnovio.common.config;

/**
 * EventBus events BaseApp posts when the app comes to the foreground or leaves it.
 */
public class AppEvents {
    public static class BackToApp {
    }

    public static class LeaveApp {
    }
}
