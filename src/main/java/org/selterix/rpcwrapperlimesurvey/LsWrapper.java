package org.selterix.rpcwrapperlimesurvey;

import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Map;

import kong.unirest.UnirestException;

import org.selterix.rpcwrapperlimesurvey.internal.LsResponseBody;
import org.xwiki.component.annotation.Role;

@Role
public interface LsWrapper
{
    /**
     * Set endpoint for the JSONRPC Service.
     * 
     * @param endpoint endpoint to be used.
     */
    void setEndpoint(String endpoint);

    /**
     * Login and retrieve session key.
     * 
     * @param username username
     * @param password password
     * @param authPlugin authentication plugin to use
     * @return a map containing the 'error' message if any, and the 'result' with the session key
     */
    Map<String, Object> login(String username, String password, String authPlugin);

    /**
     * Logout current session.
     * 
     */
    void logout();

    // Survey operations

    /**
     * Add a new survey in Limesurvey.
     * 
     * @param surveyTitle survey title
     * @param surveyId survey id
     * @param surveyLanguage survey language
     * @param format format
     * @return a map containing the 'error' message if any, and the 'result', i.e. the survey id.
     */
    Map<String, Object> addSurvey(String surveyTitle, int surveyId, String surveyLanguage, String format);

    /**
     * Import a survey in Limesurvey.
     * 
     * @param importData content to import
     * @param importDataType type of data to import
     * @param newSurveyName title name
     * @param destSurveyId survey id in Limesurvey
     * @return a map containing the 'error' message if any, and the 'result', i.e. the survey id.
     */
    Map<String, Object> importSurvey(byte[] importData, String importDataType, String newSurveyName,
        int destSurveyId);

    /**
     * Transfer ownership of a survey.
     * 
     * @param surveyId survey id in Limesurvey
     * @param newOwnerId user id
     * @return a map containing the 'error' message if any, and the 'result'.
     */
    Map<String, Object> transferSurveyOwner(int surveyId, int newOwnerId);

    // User operations

    /**
     * Get user id by providing the username.
     * 
     * @param username username
     * @return a map containing the 'error' message if any, and the 'result', i.e. the user id.
     */
    Map<String, Object> getUserIdByUsername(String username);

    /**
     * Create a new user in Limesurvey.
     * 
     * @param userType user type
     * @param newUser user name
     * @param newEmail user email
     * @param newFullName user full name
     * @return a map containing the 'error' message if any, and the 'result', i.e. the user id.
     */
    Map<String, Object> createUser(String userType, String newUser, String newEmail, String newFullName);

    // Low level

    /**
     * Execute a method against the Limesurvey Service.
     * 
     * @param method method to use
     * @param params args
     * @return the response body
     * @throws UnirestException on request failure
     */
    LsResponseBody call(String method, ArrayNode params) throws UnirestException;

    /**
     * Execute a method against the Limesurvey Service.
     *
     * @param method method to use
     * @param sessionKey session key
     * @param params args
     * @return the response body
     * @throws UnirestException on request failure
     */
    LsResponseBody call(String method, String sessionKey, ArrayNode params) throws UnirestException;

}
