/*
 * Subtype of IOLACardException adding no state, so callers can catch it separately.
 */
package kz.fentabex.iola.exception;

public class KZIDCardException extends IOLACardException
{
    public KZIDCardException(String id, String classname, String method, String message, GeneralException previous)
    {
        super(id, classname, method, message, previous);
    }
}
