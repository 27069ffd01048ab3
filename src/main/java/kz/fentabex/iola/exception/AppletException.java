/*
 * Applet exception whose constructors pass a bare message, or an id, class, method, message and
 * previous exception, to GeneralException.
 */
package kz.fentabex.iola.exception;

public class AppletException extends GeneralException
{
    /**
     * Applet error codes; P12RENAME is the only value.
     */
    public enum ACodes
    {
        P12RENAME
    };
    
    public AppletException(String id, String classname, String method, String message, GeneralException previous)
    {
        super(id, classname, method, message, previous);
    }
    
    public AppletException(String message)
    {
        super(message);
    }
}
