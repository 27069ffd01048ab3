/*
 * Carries an error code, class name and method name with its message, and links to the
 * GeneralException that caused it, so traceBack can print the whole chain newest first.
 */
package kz.fentabex.iola.exception;

/**
 * Ошибка с кодом и местом возникновения; previous - ошибка, которая к ней привела
 */
public class GeneralException extends Exception
{
    private String id;
    private String classname;
    private String method;
    private String message;
    private GeneralException previous;

    public GeneralException(String id, String classname, String method, String message, GeneralException previous)
    {
        // previous is also passed as the standard cause, so ordinary stack traces show the same
        // chain.
        super(message, previous);
        this.id = id;
        this.classname = classname;
        this.method = method;
        this.message = message;
        this.previous = previous;
    }

    public GeneralException(String message)
    {
        // Code, class and method are empty strings, so traceBack prints such an entry as " .:
        // message".
        this("", "", "", message, null);
    }

    /**
     * цепочка ошибок, начиная с последней, по строке на ошибку
     */
    public String traceBack()
    {
        StringBuilder sb = new StringBuilder();
        // Walks from this error through previous until null; a chain of two errors gives two
        // lines.
        for (GeneralException e = this; e != null; e = e.previous) {
            sb.append(e.id).append(" ").append(e.classname).append(".").append(e.method).append(": ").append(e.message).append("\n");
        }
        return sb.toString();
    }

    public String getTopErrCode()
    {
        return id;
    }

    public String getTopMessage()
    {
        return message;
    }
}
