package kz.belsavio.iola.applet;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Holds the language of the applet's texts. Russian is the default; a null or unknown language
 * gives it too.
 */
public class ProgramSettings {

    private static ProgramSettings instance = null;
    private ResourceBundle dictionary;

    private ProgramSettings() {
        setLanguage(null);
    }

    public static ProgramSettings getInstance() {
        if (instance == null)
            instance = new ProgramSettings();
        return instance;
    }

    public void setLanguage(String language) {
        dictionary = ResourceBundle.getBundle("kz.belsavio.iola.applet.messages",
                new Locale(language == null ? "" : language),
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }

    public String getDictionary(String key) {
        return dictionary.getString(key);
    }
}
