/*
 * Card-level error with the code, location and cause chain of GeneralException, plus a code enum.
 */
package kz.fentabex.iola.exception;

public class IOLACardException extends GeneralException
{
    public enum ICCodes
    {
        VERIFYPIN
    };

    public IOLACardException(String id, String classname, String method, String message, GeneralException previous)
    {
        super(id, classname, method, message, previous);
    }
}
