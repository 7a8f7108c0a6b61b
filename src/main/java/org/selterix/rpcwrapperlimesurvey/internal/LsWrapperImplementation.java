/*
 * Wraps the RemoteControl JSON-RPC API of a Limesurvey server. Each call posts a body of method,
 * params and a fixed id to the endpoint with Unirest and reads the reply into an LsResponseBody,
 * which LsResponseParser turns into a map. login and logout share the sessionKey field, so logout
 * releases whatever key the last login stored. Admin calls instead open a session of their own
 * with the stored admin credentials, put its key first in the params and release it in a finally
 * block.
 */
package org.selterix.rpcwrapperlimesurvey.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.function.Function;

import javax.inject.Singleton;

import kong.unirest.Unirest;
import kong.unirest.UnirestException;
import kong.unirest.jackson.JacksonObjectMapper;

import org.selterix.rpcwrapperlimesurvey.LsWrapper;
import org.xwiki.component.annotation.Component;

/**
 * {@link LsWrapper} calling the RemoteControl JSON-RPC API of a Limesurvey server.
 */
@Component
@Singleton
public class LsWrapperImplementation implements LsWrapper
{
    /**
     * Builds request bodies and turns parameter lists into JSON arrays.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Lets Unirest read each reply into an LsResponseBody.
     */
    private static final JacksonObjectMapper RESPONSE_MAPPER = new JacksonObjectMapper();

    private static final String GET_SESSION_KEY = "get_session_key";

    private static final String RELEASE_SESSION_KEY = "release_session_key";

    /**
     * Full remotecontrol URL; the no-argument constructor leaves it null until setEndpoint.
     */
    private String endpoint;

    private String adminUsername;

    private String adminPassword;

    /**
     * Set by login and cleared by logout; admin calls never read or change it.
     */
    private String sessionKey;

    /**
     * Wrapper with no server yet, as injected by XWiki; see {@link #setEndpoint(String)}.
     */
    public LsWrapperImplementation()
    {
    }

    /**
     * @param host Url of the Limesurvey server
     * @param adminUsername Name of the admin user
     * @param adminPassword password for the admin
     */
    public LsWrapperImplementation(String host, String adminUsername, String adminPassword)
    {
        this.endpoint = host + "/index.php/admin/remotecontrol";
        this.adminUsername = adminUsername;
        this.adminPassword = adminPassword;
    }

    @Override
    public void setEndpoint(String endpoint)
    {
        // Taken as the full URL; no path is appended here, unlike the constructor.
        this.endpoint = endpoint;
    }

    @Override
    public Map<String, Object> login(String username, String password, String authPlugin)
    {
        Map<String, Object> map = LsResponseParser.parseToMap(call(GET_SESSION_KEY, params(username, password,
            authPlugin)));
        // A failed login has no result, so the stored key becomes null.
        this.sessionKey = (String) map.get("result");
        return map;
    }

    @Override
    public void logout()
    {
        // The key is cleared only after the call returns; if the call throws, the old key stays.
        call(RELEASE_SESSION_KEY, params(this.sessionKey));
        this.sessionKey = null;
    }

    @Override
    public Map<String, Object> addSurvey(String surveyTitle, int surveyId, String surveyLanguage, String format)
    {
        // The server takes the id before the title, so the order differs from this method's
        // parameters.
        return callAsAdmin("add_survey", null, surveyId, surveyTitle, surveyLanguage, format);
    }

    @Override
    public Map<String, Object> importSurvey(byte[] importData, String importDataType, String newSurveyName,
        int destSurveyId)
    {
        // The bytes are sent as Base64 text because the JSON body can only carry strings.
        return callAsAdmin("import_survey", null, Base64.getEncoder().encodeToString(importData), importDataType,
            newSurveyName, destSurveyId);
    }

    @Override
    public Map<String, Object> transferSurveyOwner(int surveyId, int newOwnerId)
    {
        return callAsAdmin("set_survey_properties", null, surveyId, Map.of("owner_id", newOwnerId));
    }

    @Override
    public Map<String, Object> getUserIdByUsername(String username)
    {
        // list_users returns an array of users; the uid of the first whose users_name matches
        // becomes the result, and no match gives a null result with no error. path() makes an
        // entry without users_name compare as "".
        return callAsAdmin("list_users", users -> {
            for (JsonNode user : users) {
                if (username.equals(user.path("users_name").asText())) {
                    return user.get("uid").asText();
                }
            }
            return null;
        });
    }

    @Override
    public Map<String, Object> createUser(String userType, String newUser, String newEmail, String newFullName)
    {
        return callAsAdmin("add_user", null, userType, newUser, newEmail, newFullName);
    }

    @Override
    public LsResponseBody call(String method, ArrayNode params) throws UnirestException
    {
        ObjectNode body = MAPPER.createObjectNode();
        body.put("method", method);
        body.set("params", params);
        // Each request is its own HTTP post, so the fixed id never has to tell replies apart.
        body.put("id", 1);
        return Unirest.post(this.endpoint).header("Content-Type", "application/json").body(body.toString())
            .withObjectMapper(RESPONSE_MAPPER).asObject(LsResponseBody.class).getBody();
    }

    @Override
    public LsResponseBody call(String method, String sessionKey, ArrayNode params) throws UnirestException
    {
        // The copy keeps the caller's array unchanged; ["a"] goes out as [key, "a"].
        ArrayNode withKey = params.deepCopy();
        withKey.insert(0, sessionKey);
        return call(method, withKey);
    }

    private static ArrayNode params(Object... values)
    {
        // Jackson converts each value in order, so a Map becomes a JSON object inside the array.
        return MAPPER.valueToTree(Arrays.asList(values));
    }

    /**
     * Run a method in an admin session of its own, released after it.
     */
    private Map<String, Object> callAsAdmin(String method, Function<JsonNode, Object> parseFunctional,
        Object... values)
    {
        Map<String, Object> login = LsResponseParser.parseToMap(call(GET_SESSION_KEY, params(this.adminUsername,
            this.adminPassword, "Authdb")));
        String key = (String) login.get("result");
        // With no key, the login map already carries the server's error, and there is no session
        // to release.
        if (key == null) {
            return login;
        }
        try {
            LsResponseBody response = call(method, key, params(values));
            // Without a function the raw result is parsed; otherwise the function maps the result
            // node first.
            return parseFunctional == null ? LsResponseParser.parseToMap(response)
                : LsResponseParser.parseToMap(response, parseFunctional);
        } finally {
            // Runs even when the call or the parsing throws, so the admin session is released on
            // every path that opened one.
            call(RELEASE_SESSION_KEY, params(key));
        }
    }
}
