/*
 * Another IOLACardException subtype with no added state, told apart only by its class.
 */
package kz.fentabex.iola.exception;

public class KaztokenException extends IOLACardException
{
    public KaztokenException(String id, String classname, String method, String message, GeneralException previous)
    {
        super(id, classname, method, message, previous);
    }
}
