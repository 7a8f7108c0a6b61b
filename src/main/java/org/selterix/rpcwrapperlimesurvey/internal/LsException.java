package org.selterix.rpcwrapperlimesurvey.internal;

/**
 * Error reported by the Limesurvey service or found in its response.
 */
public class LsException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message the error message
     */
    public LsException(String message)
    {
        super(message);
    }
}
