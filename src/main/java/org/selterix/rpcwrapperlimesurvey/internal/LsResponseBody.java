package org.selterix.rpcwrapperlimesurvey.internal;

import com.fasterxml.jackson.databind.JsonNode;

public class LsResponseBody
{
    /** response content */
    public JsonNode result;

    /** error message if any */
    public String error;

    /** id */
    public int id;
}
