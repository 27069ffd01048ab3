/*
 * Stand-in for the PC/SC card readers: a java.security.Provider whose TerminalFactory lists each
 * virtual card file "<reader name>.pem" (see kz.fentabex.iola.pcsc.VirtualCard) as a reader, with
 * a card present. Connecting is left to the card SDK stand-ins, which read the file themselves.
 */
package host;

import java.io.File;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public class VirtualTerminals extends Provider {

    public static final String TYPE = "VirtualCards";

    public VirtualTerminals() {
        super(TYPE, "1.0", "Virtual card readers");
        put("TerminalFactory." + TYPE, Factory.class.getName());
    }

    public static class Factory extends TerminalFactorySpi {

        public Factory(Object params) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new CardTerminals() {
                @Override
                public List<CardTerminal> list(State state) {
                    List<CardTerminal> readers = new ArrayList<CardTerminal>();
                    File[] files = new File(System.getProperty("virtualcard.dir", "virtualcards")).listFiles();
                    for (int i = 0; files != null && i < files.length; i++) {
                        if (files[i].getName().endsWith(".pem")) {
                            readers.add(new Reader(files[i].getName().replaceFirst("\\.pem$", "")));
                        }
                    }
                    return readers;
                }

                @Override
                public boolean waitForChange(long timeout) {
                    // Returns at once, as if the timeout had expired, instead of blocking until a
                    // card is inserted or removed as smartcardio does.
                    return false;
                }
            };
        }
    }

    static class Reader extends CardTerminal {

        private final String name;

        Reader(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Card connect(String protocol) throws CardException {
            throw new CardException("a virtual reader: the card SDK stand-ins read the card file");
        }

        @Override
        public boolean isCardPresent() {
            return true;
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            return true;
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            // Answers false at once, as on an expired timeout, because the card never leaves.
            return false;
        }
    }
}
