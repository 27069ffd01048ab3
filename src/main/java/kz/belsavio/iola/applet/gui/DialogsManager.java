/*
 * Builds, on first request, a file-open chooser and a frame to hold it, both tied to the applet
 * passed to the constructor. getFrameFileChooser creates the frame once and adds a listener:
 * approving a file that exists sends its path to the applet's JavaScript callback and stores it
 * with setP12FileName, and then the frame is disposed. getFileChooser and browseP12File both fill
 * the same fileChooser field, so whichever runs first sets its file type, and later calls return
 * that same instance. updateLanguage passes the call on only once the chooser exists.
 */
package kz.belsavio.iola.applet.gui;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.JFrame;

import kz.belsavio.iola.applet.MainApplet;
import kz.belsavio.iola.applet.ProgramSettings;

public class DialogsManager {

    private MainApplet linkToMainApplet;
    /**
     * Stays non-null after the frame is disposed, so later calls return the same frame and skip
     * the setup below.
     */
    private JFrame frameFileChooser;
    private FileChooser fileChooser;


    public DialogsManager(MainApplet linkToMainApplet) {
        this.linkToMainApplet = linkToMainApplet;
    }

    public JFrame getFrameFileChooser() {
        if(frameFileChooser == null) {
            frameFileChooser = new JFrame(ProgramSettings.getInstance().getDictionary("fileChooser.title.file"));
            Dimension sizes = Toolkit.getDefaultToolkit().getScreenSize();
            int frameHeight = sizes.height;
            int frameWidth = sizes.width;
            // Half the screen in each direction, for example 1920x1080 gives 960x540; pack() below
            // then resizes the frame to the chooser's preferred size.
            frameFileChooser.setSize(frameWidth/2, frameHeight/2);
            frameFileChooser.setResizable(false);
            frameFileChooser.setLocationByPlatform(true);
            frameFileChooser.setLocationRelativeTo(null);
            frameFileChooser.add(getFileChooser());
            frameFileChooser.pack();
            getFileChooser().revalidate();
            // The chooser fires this listener for both approve and cancel, and the frame is
            // disposed in either case.
            java.awt.event.ActionListener actionListener = new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
                    javax.swing.JFileChooser chooser = (javax.swing.JFileChooser)actionEvent.getSource();
                    String command = actionEvent.getActionCommand();
                    if (command.equals(javax.swing.JFileChooser.APPROVE_SELECTION)) {
                        File selectedFile = chooser.getSelectedFile();
                        // A typed path that does not exist is ignored, but the frame still closes.
                        if(selectedFile.exists()) {
                            String selectedFilePath = selectedFile.getPath();
                            // The page's callback receives the path before the applet stores it as
                            // the P12 file name.
                            linkToMainApplet.javaScriptCall(linkToMainApplet.getJsCallbackFunction(), new String[]{selectedFilePath});
                            linkToMainApplet.setP12FileName(selectedFilePath);
                        }
                    } else if (command.equals(javax.swing.JFileChooser.CANCEL_SELECTION)) {
                    }
                    frameFileChooser.dispose();
                }
            };
            // Registered only inside the creation branch, so the listener is added exactly once.
            getFileChooser().addActionListener(actionListener);
        }
        return frameFileChooser;
    }

    public FileChooser getFileChooser() {
        if(fileChooser == null) {
            // The filter comes from the applet's file extension, and a starting directory is set
            // only when the applet supplies one.
            fileChooser = new FileChooser(linkToMainApplet.getFileExtension());
            if(linkToMainApplet.getCurrentDirectory() != null) {
                fileChooser.setCurrentDirectory(new File(linkToMainApplet.getCurrentDirectory()));
            }
            fileChooser.setDialogType(javax.swing.JFileChooser.OPEN_DIALOG);
        }
        return fileChooser;
    }

    public FileChooser browseP12File() {
        if(fileChooser == null) {
            // Fills the same field as getFileChooser, so if that ran first, this returns its
            // chooser unchanged.
            fileChooser = new FileChooser(FileChooser.FileType.P12);
            if(linkToMainApplet.getCurrentDirectory() != null) {
                fileChooser.setCurrentDirectory(new File(linkToMainApplet.getCurrentDirectory()));
            }
            fileChooser.setDialogType(javax.swing.JFileChooser.OPEN_DIALOG);
        }
        return fileChooser;
    }

    public void updateLanguage() {
        if(fileChooser != null) {
            fileChooser.updateLanguage();
        }
    }
}
