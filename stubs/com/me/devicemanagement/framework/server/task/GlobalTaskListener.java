/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.me.devicemanagement.framework.server.task;

public interface GlobalTaskListener
{
    void executeTask();
}
