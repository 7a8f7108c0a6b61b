package org.selterix.rpcwrapperlimesurvey;

import java.util.Map;

import org.selterix.rpcwrapperlimesurvey.script.LsWrapperScriptService;
import org.xwiki.component.embed.EmbeddableComponentManager;
import org.xwiki.script.service.ScriptService;

/**
 * Does XWiki's part and runs what a wiki page would with {@code $services.ls}: adds a survey, finds (or creates) its
 * future owner and transfers the survey to them. Arguments: server URL, admin name, admin password, survey id, owner.
 */
public final class LsWrapperExample
{
    private LsWrapperExample()
    {
    }

    /**
     * @return the script service {@code ls}, as XWiki's component manager gives it to a wiki page
     * @throws Exception when the components cannot be loaded
     */
    public static LsWrapperScriptService scriptService() throws Exception
    {
        EmbeddableComponentManager componentManager = new EmbeddableComponentManager();
        componentManager.initialize(LsWrapperExample.class.getClassLoader());
        return (LsWrapperScriptService) componentManager.getInstance(ScriptService.class, "ls");
    }

    /**
     * @param args server URL, admin name, admin password, survey id, owner name
     * @throws Exception when the components cannot be loaded
     */
    public static void main(String[] args) throws Exception
    {
        LsWrapperScriptService ls = scriptService();
        ls.init(args[0], args[1], args[2]);
        int surveyId = Integer.parseInt(args[3]);
        System.out.println("addSurvey: " + ls.addSurvey("Example survey", surveyId, "en", "G"));
        Map<String, Object> owner = ls.getUserIdByUsername(args[4]);
        System.out.println("getUserIdByUsername: " + owner);
        if (owner.get("error") == null && owner.get("result") == null) {
            owner = ls.createUser("DB", args[4], args[4] + "@example.org", args[4]);
            System.out.println("createUser: " + owner);
        }
        Object ownerId = owner.get("result");
        if (ownerId != null) {
            System.out.println("transferSurveyOwner: "
                + ls.transferSurveyOwner(surveyId, Integer.parseInt(ownerId.toString())));
        }
    }
}
