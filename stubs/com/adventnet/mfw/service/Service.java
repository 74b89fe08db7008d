/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

/** A service that the server creates and starts at startup, and stops and destroys at shutdown. */
public interface Service
{
    void create(DataObject serviceDO) throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    void destroy() throws Exception;
}
