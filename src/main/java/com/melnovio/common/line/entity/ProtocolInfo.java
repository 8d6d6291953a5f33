package com.melnovio.common.line.entity;

/**
 * Holder of the protocol-change event that SettingActivity subscribes to on EventBus.
 */
public class ProtocolInfo {

    public static class ProtoChangeEvent {
    }
}
