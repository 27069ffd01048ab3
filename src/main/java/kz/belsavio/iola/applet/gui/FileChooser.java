package kz.belsavio.iola.applet.gui;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import kz.belsavio.iola.applet.ProgramSettings;

/**
 * One chooser serves both a key file and a folder, so files and folders are both selectable.
 */
public class FileChooser extends JFileChooser {

    public enum FileType {
        P12
    }

    private String[] extensions;

    /**
     * Shows files of the given extension, or all files when it is null or empty.
     */
    public FileChooser(String fileExtension) {
        this(fileExtension == null || fileExtension.isEmpty() ? new String[0] : new String[]{fileExtension.replaceFirst("^\\.", "")});
    }

    public FileChooser(FileType fileType) {
        this(new String[]{"p12", "pfx"});
    }

    private FileChooser(String[] extensions) {
        this.extensions = extensions;
        setFileSelectionMode(FILES_AND_DIRECTORIES);
        updateLanguage();
    }

    /**
     * Sets the texts from the current language again.
     */
    public void updateLanguage() {
        ProgramSettings settings = ProgramSettings.getInstance();
        setDialogTitle(settings.getDictionary("fileChooser.title.file"));
        setApproveButtonText(settings.getDictionary("fileChooser.button.open"));
        if (extensions.length > 0) {
            resetChoosableFileFilters();
            setFileFilter(new FileNameExtensionFilter(settings.getDictionary("fileChooser.filter.keys") + " (*." + String.join(", *.", extensions) + ")", extensions));
        }
    }
}
