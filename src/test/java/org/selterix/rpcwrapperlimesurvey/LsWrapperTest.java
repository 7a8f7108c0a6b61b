/*
 * Runs each job of the script service against a Python server that starts once for the class with
 * accounts admin:secret and someone:pw and is destroyed afterwards. Each test gets a fresh service
 * through ls(), whose own component manager keeps session state apart between tests, and checks
 * the error and result entries of the maps it returns.
 */
package org.selterix.rpcwrapperlimesurvey;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.selterix.rpcwrapperlimesurvey.internal.LsResponseBody;
import org.selterix.rpcwrapperlimesurvey.internal.LsResponseParser;
import org.selterix.rpcwrapperlimesurvey.script.LsWrapperScriptService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Each job of {@code $services.ls} against the LimeSurvey stand-in of stubs/.
 */
public class LsWrapperTest
{
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static Process server;

    private static String host;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // The user:password pairs define the accounts the server accepts.
        server = new ProcessBuilder("python3", "stubs/limesurvey.py", "0", "admin:secret", "someone:pw").start();
        // readLine blocks until the server prints its first line, which is taken as the port.
        host = "http://127.0.0.1:"
            + new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
    }

    @AfterClass
    public static void stopServer()
    {
        server.destroy();
    }

    /**
     * Creates a new component manager on each call, so no session key carries over from another
     * test.
     */
    private static LsWrapperScriptService ls() throws Exception
    {
        LsWrapperScriptService ls = LsWrapperExample.scriptService();
        ls.init(host, "admin", "secret");
        return ls;
    }

    private static ArrayNode params(Object... values)
    {
        // The array itself becomes a JSON array of its elements.
        return MAPPER.valueToTree(values);
    }

    /**
     * A passing answer has no error, and its result equals the expected value, which may be null.
     */
    private static void assertResult(Object expected, Map<String, Object> answer)
    {
        assertNull(answer.get("error"));
        assertEquals(expected, answer.get("result"));
    }

    @Test
    public void addSurvey() throws Exception
    {
        assertResult("101", ls().addSurvey("Title", 101, "en", "G"));
    }

    @Test
    public void login() throws Exception
    {
        // A good login yields a 32-character lowercase hex key; a bad password yields the server's
        // message and no key.
        assertTrue(((String) ls().login("someone", "pw").get("result")).matches("[0-9a-f]{32}"));
        Map<String, Object> wrong = ls().login("someone", "wrong");
        assertEquals("Invalid user name or password", wrong.get("error"));
        assertNull(wrong.get("result"));
    }

    @Test
    public void logout() throws Exception
    {
        LsWrapperScriptService ls = ls();
        String key = (String) ls.login("someone", "pw").get("result");
        // The raw call returns JSON text, so a user list starts with "[", and the released key
        // then gets the status object back.
        assertTrue(ls.call("list_users", params(key)).startsWith("["));
        ls.logout();
        assertEquals("{\"status\":\"Invalid session key\"}", ls.call("list_users", params(key)));
    }

    @Test
    public void importSurvey() throws Exception
    {
        assertResult("202", ls().importSurvey("<document/>".getBytes(StandardCharsets.UTF_8), "lss", "Copy", 202));
    }

    @Test
    public void transferSurveyOwner() throws Exception
    {
        LsWrapperScriptService ls = ls();
        ls.addSurvey("Owned", 303, "en", "G");
        // User id 2 is someone, as the lookup test shows; the result is the property map the
        // server sends back.
        assertResult("{\"owner_id\":true}", ls.transferSurveyOwner(303, 2));
    }

    @Test
    public void getUserIdByUsername() throws Exception
    {
        assertResult("2", ls().getUserIdByUsername("someone"));
        // An unknown name is not an error: only the result is null.
        assertResult(null, ls().getUserIdByUsername("nobody"));
    }

    @Test
    public void createUser() throws Exception
    {
        LsWrapperScriptService ls = ls();
        Map<String, Object> created = ls.createUser("DB", "newcomer", "newcomer@example.org", "New Comer");
        // The id returned by add_user must be the one list_users later reports.
        assertResult(ls.getUserIdByUsername("newcomer").get("result"), created);
    }

    @Test
    public void setEndpoint() throws Exception
    {
        LsWrapperScriptService ls = LsWrapperExample.scriptService();
        // setEndpoint needs the full path; init is never called, and login needs no admin
        // credentials.
        ls.setEndpoint(host + "/index.php/admin/remotecontrol");
        assertNull(ls.login("admin", "secret").get("error"));
    }

    @Test
    public void call() throws Exception
    {
        // A string result comes back still quoted, and an unknown method comes back as "Error:"
        // plus the message.
        assertTrue(ls().call("get_session_key", params("admin", "secret", "Authdb")).matches("\"[0-9a-f]{32}\""));
        assertEquals("Error:Unknown method", ls().call("no_such_method", params()));
    }

    @Test
    public void errors() throws Exception
    {
        // Covers the parser's three error paths: a null body, an error field prefixed with
        // "Error:", and a result object whose status becomes the error.
        assertEquals("Error: response body is null", LsResponseParser.parseToMap(null).get("error"));
        LsResponseBody body = new LsResponseBody();
        body.error = "boom";
        assertEquals("Error:boom", LsResponseParser.parseToMap(body).get("error"));
        body.error = null;
        body.result = MAPPER.readTree("{\"status\":\"Invalid survey ID\"}");
        assertEquals("Invalid survey ID", LsResponseParser.parseToMap(body).get("error"));

        LsWrapperScriptService ls = LsWrapperExample.scriptService();
        // A wrong admin password stops addSurvey at login, returning that error and no result.
        ls.init(host, "admin", "wrong");
        Map<String, Object> answer = ls.addSurvey("Title", 404, "en", "G");
        assertEquals("Invalid user name or password", answer.get("error"));
        assertNull(answer.get("result"));
    }
}
