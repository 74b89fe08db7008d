/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.me.dc.common.api.utils;

import com.adventnet.i18n.I18N;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.ems.framework.common.api.utils.APIException;

import javax.ws.rs.core.Response;

/** An APIException whose message may be a key of the message bundle. */
public class DCAPIException extends APIException
{
    public DCAPIException(Response.Status status, String errorCode, String message)
    {
        super(status, errorCode, I18N.getMsg(message));
    }

    public DCAPIException(Exception cause)
    {
        super(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, String.valueOf(cause.getMessage()));
        initCause(cause);
    }
}
