/*
 * Event object posted on the default EventBus by BaseAvailable.postResult, carrying a probe's
 * group name, its result and the probe itself.
 */
package com.melnovio.common.line.available;

public class AvailableEvent {
    public BaseAvailable available;
    public AvailableResult result;
    public String groupName;

    public AvailableEvent(String groupName, AvailableResult result, BaseAvailable available) {
        this.groupName = groupName;
        this.result = result;
        this.available = available;
    }
}
