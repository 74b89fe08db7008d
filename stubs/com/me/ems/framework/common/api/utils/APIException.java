/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.me.ems.framework.common.api.utils;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

/** An API error whose response is its JSON form. */
public class APIException extends WebApplicationException
{
    private final String errorCode;
    private final String errorMessage;

    public APIException(Response.Status status, String errorCode, String errorMessage)
    {
        super(errorMessage, Response.status(status).type(MediaType.APPLICATION_JSON).entity(toJSONObject(status, errorCode, errorMessage).toString()).build());
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    private static JSONObject toJSONObject(Response.Status status, String errorCode, String errorMessage)
    {
        return new JSONObject().put("status", status.getStatusCode()).put("error_code", errorCode).put("error_description", errorMessage);
    }

    public JSONObject toJSONObject()
    {
        return toJSONObject(Response.Status.fromStatusCode(getResponse().getStatus()), errorCode, errorMessage);
    }
}
