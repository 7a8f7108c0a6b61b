package org.selterix.rpcwrapperlimesurvey.script;

import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.selterix.rpcwrapperlimesurvey.LsWrapper;
import org.selterix.rpcwrapperlimesurvey.internal.LsResponseBody;
import org.selterix.rpcwrapperlimesurvey.internal.LsResponseParser;
import org.selterix.rpcwrapperlimesurvey.internal.LsWrapperImplementation;
import org.xwiki.component.annotation.Component;
import org.xwiki.script.service.ScriptService;

@Component
@Named("ls")
@Singleton
public class LsWrapperScriptService implements ScriptService
{
    @Inject
    private LsWrapper ls;

    /**
     * Initialization of a Limesurvey wrapper.
     * 
     * @param host Url of the Limesurvey server
     * @param adminUsername Name of the admin user
     * @param adminpassword password for the admin
     */
    public void init(String host, String adminUsername, String adminpassword)
    {
        this.ls = new LsWrapperImplementation(host, adminUsername, adminpassword);
    }

    /**
     * Login and retrieve session key.
     * 
     * @param username username
     * @param password password
     * @return a map containing the 'error' message if any, and the 'result' with the session key
     */
    public Map<String, Object> login(String username, String password)
    {
        return this.ls.login(username, password, "AuthLDAP");
    }

    /**
     * Logout current session.
     * 
     */
    public void logout()
    {
        this.ls.logout();
    }

    /**
     * Add a new survey in Limesurvey.
     *
     * @param surveyTitle survey title
     * @param surveyId survey id
     * @param surveyLanguage survey language
     * @param format format
     * @return a map containing the 'error' message if any, and the 'result', i.e. the survey id.
     */
    public Map<String, Object> addSurvey(String surveyTitle, int surveyId, String surveyLanguage, String format)
    {
        return this.ls.addSurvey(surveyTitle, surveyId, surveyLanguage, format);
    }

    /**
     * Import a survey in Limesurvey.
     *
     * @param importData content to import
     * @param importDataType type of data to import
     * @param newSurveyName title name
     * @param destSurveyId survey id in Limesurvey
     * @return a map containing the 'error' message if any, and the 'result', i.e. the survey id.
     */
    public Map<String, Object> importSurvey(byte[] importData, String importDataType, String newSurveyName,
        int destSurveyId)
    {
        return this.ls.importSurvey(importData, importDataType, newSurveyName, destSurveyId);
    }

    /**
     * Transfer ownership of a survey.
     * 
     * @param surveyId survey id in Limesurvey
     * @param newOwnerId user id
     * @return a map containing the 'error' message if any, and the 'result'.
     */
    public Map<String, Object> transferSurveyOwner(int surveyId, int newOwnerId)
    {
        return this.ls.transferSurveyOwner(surveyId, newOwnerId);
    }

    /**
     * Get user id by providing the username.
     * 
     * @param username username
     * @return a map containing the 'error' message if any, and the 'result', i.e. the user id.
     */
    public Map<String, Object> getUserIdByUsername(String username)
    {
        return this.ls.getUserIdByUsername(username);
    }

    /**
     * Create a new user in Limesurvey.
     * 
     * @param userType user type
     * @param newUser user name
     * @param newEmail user email
     * @param newFullName user full name
     * @return a map containing the 'error' message if any, and the 'result', i.e. the user id.
     */
    public Map<String, Object> createUser(String userType, String newUser, String newEmail, String newFullName)
    {
        return this.ls.createUser(userType, newUser, newEmail, newFullName);
    }

    /**
     * Set endpoint for the JSONRPC Service.
     * 
     * @param endpoint endpoint to be used.
     */
    public void setEndpoint(String endpoint)
    {
        this.ls.setEndpoint(endpoint);
    }

    /**
     * Execute a method against the Limesurvey Service.
     * 
     * @param method method to use
     * @param params args
     * @return the JSON result, or the 'error' message if any
     */
    public String call(String method, ArrayNode params)
    {
        LsResponseBody response = this.ls.call(method, params);
        if (response == null || response.error != null) {
            return (String) LsResponseParser.parseToMap(response).get("error");
        }
        return String.valueOf(response.result);
    }

}
