package org.selterix.rpcwrapperlimesurvey.internal;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class LsResponseParser
{
    /**
     * Parse a response body to return the result.
     *
     * @param response response body
     * @return the JSonNode
     * @throws LsException if the response is null, has an error or carries a status
     */
    public static JsonNode parse(LsResponseBody response) throws LsException
    {
        if (response == null) {
            throw new LsException("Error: response body is null");
        }
        if (response.error != null) {
            throw new LsException("Error:" + response.error);
        }
        JsonNode result = response.result;
        if (result.isObject()) {
            if (result.get("status") != null) {
                throw new LsException(result.get("status").asText());
            }
        }
        return result;
    }

    /**
     * Parse a response body to a map (error = null or result = null should then be tested when treating the result).
     * 
     * @param response response body
     * @return a map containing the 'error' message if any, and the 'result', null otherwise.
     */
    public static Map<String, Object> parseToMap(LsResponseBody response)
    {
        return parseToMap(response, result -> result.isTextual() ? result.textValue() : result.toString());
    }

    /**
     * Parse a response body to a map (error = null or result = null should then be tested when treating the result).
     *
     * @param response response body
     * @param parseFunctional passed function to parse to specific response body.
     * @return a map containing the 'error' message if any, and the 'result', null otherwise.
     */
    public static Map<String, Object> parseToMap(LsResponseBody response, Function<JsonNode, Object> parseFunctional)
    {
        Map<String, Object> map = new HashMap<>();
        try {
            JsonNode result = parse(response);
            map.put("result", parseFunctional.apply(result));
            map.put("error", null);
        } catch (LsException e) {
            map.put("error", e.getMessage());
            map.put("result", null);
        }
        return map;
    }

}
