/*
 * Stand-in for the browser's Java plug-in, the applet's host. It loads the applet class named on
 * its command line, hands it the name=value parameters that follow, shows it in a frame, calls
 * init() and start(), then reads the page's calls from standard input, one a line, written as
 * JavaScript calls such as signPlainData("hello", 17, "/tmp/k.p12"). It calls the applet's public
 * method of that name and argument count, converting the arguments as LiveConnect does, and prints
 * what it returns, or the exception. It also registers the virtual card readers (VirtualTerminals).
 */
package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

public class AppletHost implements AppletStub, AppletContext {

    private final Map<String, String> parameters;
    private Applet applet;

    public AppletHost(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> parameters = new HashMap<String, String>();
        for (int i = 1; i < args.length; i++) {
            parameters.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        AppletHost host = new AppletHost(parameters);
        host.start(args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.trim().isEmpty()) {
                try {
                    Object result = host.call(line);
                    System.out.println(result instanceof String ? quote((String) result) : result);
                } catch (InvocationTargetException e) {
                    System.out.println("exception: " + e.getCause());
                } catch (Exception e) {
                    System.out.println("exception: " + e);
                }
            }
        }
        System.exit(0);
    }

    /**
     * Loads the applet, shows it in a frame and calls init() and start(), as the plug-in does.
     */
    public Applet start(String appletClass) throws Exception {
        Security.addProvider(new VirtualTerminals());
        System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", VirtualTerminals.TYPE);
        registerJavaScriptUrls();
        applet = (Applet) Class.forName(appletClass).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        JFrame frame = new JFrame(appletClass);
        frame.add(applet);
        frame.setSize(400, 300);
        frame.setVisible(true);
        applet.init();
        applet.start();
        return applet;
    }

    /**
     * Calls the applet's public method named in a JavaScript call such as f("a", 1, true, null).
     */
    public Object call(String line) throws Exception {
        int open = line.indexOf('(');
        if (open < 0 || !line.trim().endsWith(")")) {
            throw new IllegalArgumentException("not a call: " + line);
        }
        String name = line.substring(0, open).trim();
        List<Object> args = parseArguments(line.substring(open + 1, line.lastIndexOf(')')));
        for (Method method : applet.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.size() && accepts(method.getParameterTypes(), args)) {
                return method.invoke(applet, args.toArray());
            }
        }
        throw new NoSuchMethodException(name + " with " + args.size() + " arguments");
    }

    private static boolean accepts(Class<?>[] types, List<Object> args) {
        for (int i = 0; i < types.length; i++) {
            Object arg = args.get(i);
            boolean fits = arg == null ? !types[i].isPrimitive()
                    : arg instanceof Integer ? types[i] == int.class || types[i] == Integer.class
                    : arg instanceof Boolean ? types[i] == boolean.class || types[i] == Boolean.class
                    : types[i] == String.class;
            if (!fits) {
                return false;
            }
        }
        return true;
    }

    /**
     * Numbers become int, true and false boolean, null null, quoted strings String (with JavaScript's
     * escapes \n, \r, \t, \" and \\).
     */
    static List<Object> parseArguments(String text) {
        List<Object> args = new ArrayList<Object>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c) || c == ',') {
                i++;
            } else if (c == '"') {
                StringBuilder value = new StringBuilder();
                for (i++; text.charAt(i) != '"'; i++) {
                    char ch = text.charAt(i);
                    if (ch == '\\') {
                        ch = text.charAt(++i);
                        ch = ch == 'n' ? '\n' : ch == 'r' ? '\r' : ch == 't' ? '\t' : ch;
                    }
                    value.append(ch);
                }
                args.add(value.toString());
                i++;
            } else {
                int end = text.indexOf(',', i) < 0 ? text.length() : text.indexOf(',', i);
                String word = text.substring(i, end).trim();
                args.add(word.equals("null") ? null : word.equals("true") || word.equals("false") ? (Object) Boolean.valueOf(word) : (Object) Integer.valueOf(word));
                i = end;
            }
        }
        return args;
    }

    /**
     * A result as a JavaScript string literal on one line, which can be typed back into a call.
     */
    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    /**
     * Lets the applet make javascript: URLs, which showDocument hands to the page.
     */
    private static synchronized void registerJavaScriptUrls() {
        try {
            new URL("javascript:");
        } catch (MalformedURLException e) {
            URL.setURLStreamHandlerFactory(protocol -> !"javascript".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    throw new IOException("javascript: URLs go to the page");
                }
            });
        }
    }

    // AppletStub
    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return getCodeBase();
    }

    public URL getCodeBase() {
        try {
            return new File(".").toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    // AppletContext
    public void showDocument(URL url) {
        System.out.println("showDocument: " + url);
    }

    public void showDocument(URL url, String target) {
        showDocument(url);
    }

    public void showStatus(String status) {
        System.out.println("status: " + status);
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return applet;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.<String>emptyIterator();
    }
}
