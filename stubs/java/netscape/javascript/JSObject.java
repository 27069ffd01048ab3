/*
 * Stand-in for the browser's JSObject (the page's window, as the Java plug-in hands it to an
 * applet). It has no page behind it: each call is printed on standard output as name(arg, ...).
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object call(String methodName, Object[] args) {
        StringBuilder line = new StringBuilder(methodName).append('(');
        for (int i = 0; args != null && i < args.length; i++) {
            line.append(i > 0 ? ", " : "");
            line.append(args[i] instanceof String ? "\"" + ((String) args[i]).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : String.valueOf(args[i]));
        }
        System.out.println(line.append(')'));
        return null;
    }
}
