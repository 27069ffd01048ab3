/*
 * A small fixed-layout window asks for a PIN and hands it to the applet, with what happens on OK
 * chosen by the functionType string. init must be called with the applet before use; it builds the
 * components and leaves the frame hidden. One listener serves both buttons. OK rejects empty or
 * short input and keeps the window open. Otherwise it acts on the function type, possibly storing
 * the password in the applet and, for "load", starting loadPropDoc with PKCS12, then disposes the
 * frame. Cancel clears the field and disposes.
 */
package kz.belsavio.iola.applet.gui;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import kz.belsavio.iola.applet.MainApplet;
import kz.belsavio.iola.applet.MainAppletConstants;
import kz.belsavio.iola.applet.ProgramSettings;

public class PasswordFrame extends JFrame {

    private MainApplet linkToMainApplet;

    /**
     * Tells the buttons apart by event source; it reads okButton and passwordField, which only
     * initComponents sets, so it works only after init.
     */
    private java.awt.event.ActionListener menuListener = new java.awt.event.ActionListener () {
            public void actionPerformed (java.awt.event.ActionEvent src) {
                if (src.getSource () == okButton) {
                        System.err.println ("Ok Button");
                        // On empty input the field is cleared, a message is shown, and the frame
                        // stays open for another try.
                        if(passwordField.getText() == null || passwordField.getText().isEmpty()) {
                            passwordField.setText("");
                            JOptionPane.showMessageDialog(PasswordFrame.this, ProgramSettings.getInstance().getDictionary("error.empty"));
                        } else if(passwordField.getText().length() < 4) {
                            passwordField.setText("");
                            JOptionPane.showMessageDialog(PasswordFrame.this, ProgramSettings.getInstance().getDictionary("error.small"));
                        } else {
                            // functionType must be set before a valid OK press, since equals is
                            // called on it directly.
                            if(getFunctionType().equals("load")) {
                                // The password is stored before loadPropDoc runs, so loading can
                                // read it.
                                getLinkToMainApplet().setPassword(passwordField.getText());
                                PasswordFrame.this.setVisible(false);
                                passwordField.setText("");
                                getLinkToMainApplet().loadPropDoc(MainAppletConstants.PKCS12, "", 0);
                            } else if(getFunctionType().equals("get_pin")) {
                                getLinkToMainApplet().setPassword(passwordField.getText());
                                PasswordFrame.this.setVisible(false);
                                passwordField.setText("");
                            } else if(getFunctionType().equals("revoke_client")) {
                                PasswordFrame.this.setVisible(false);
                                passwordField.setText("");
                            } else if(getFunctionType().equals("generate")) {
                                PasswordFrame.this.setVisible(false);
                                passwordField.setText("");
                            } else if(getFunctionType().equals("deny")) {
                                PasswordFrame.this.setVisible(false);
                                passwordField.setText("");
                            }
                            System.out.println("isEventDispatchThread: " + SwingUtilities.isEventDispatchThread());
                            // Runs for every accepted input, including a function type that
                            // matches no branch.
                            PasswordFrame.this.dispose();
                        }
                } else if (src.getSource () == cancelButton) {
                    System.err.println ("Cancel Button");
                    // Cancel wipes the field so nothing typed remains when the frame is shown
                    // again.
                    passwordField.setText("");
                    PasswordFrame.this.dispose();
                }
            }
    };

    private JPanel passwordPanel;
    private JLabel passwordLabel;
    private JPasswordField passwordField;
    private JButton okButton, cancelButton;
    /**
     * Compared against "load", "get_pin", "revoke_client", "generate" and "deny" in the listener.
     */
    private String functionType;


    public void init(MainApplet linkToMainApplet) {
        this.linkToMainApplet = linkToMainApplet;
        initComponents();
    }

    private void initComponents() {
        passwordPanel = new JPanel();
        // Fixed 212x125 frame with a null layout, so each child below is placed by absolute bounds
        // that fit inside it.
        setSize(new Dimension(212, 125));
        passwordPanel.setLayout (null);
        
        passwordLabel = new JLabel(ProgramSettings.getInstance().getDictionary("label.enterPin"));
        passwordLabel.setBounds (new Rectangle (10, 10, 180, 20));

        passwordField = new JPasswordField();
        passwordField.setBounds (new Rectangle (10, 30, 180, 20));

        okButton = new JButton(ProgramSettings.getInstance().getDictionary("button.ok"));
        okButton.setBounds(new Rectangle(15, 60, 77, 25));
        okButton.addActionListener (menuListener);

        cancelButton = new JButton(ProgramSettings.getInstance().getDictionary("button.cancel"));
        cancelButton.setBounds(new Rectangle(105, 60, 77, 25));
        cancelButton.addActionListener (menuListener);

        getContentPane().add(passwordPanel);
        passwordPanel.add(passwordField);
        passwordPanel.add(okButton);
        passwordPanel.add(cancelButton);
        passwordPanel.add(passwordLabel);
        // Passing null centres the frame on the screen.
        setLocationRelativeTo(null);
        setResizable(false);
        setVisible(false);
        // Closing from the title bar disposes the frame without going through the listener, so the
        // field is not cleared that way.
        setDefaultCloseOperation (DISPOSE_ON_CLOSE);
    }

    public void setFunctionType(String functionType) {
        this.functionType = functionType;
    }

    public String getFunctionType() {
        return functionType;
    }

    public MainApplet getLinkToMainApplet() {
        return linkToMainApplet;
    }

    public void setLinkToMainApplet(MainApplet linkToMainApplet) {
        this.linkToMainApplet = linkToMainApplet;
    }
}
