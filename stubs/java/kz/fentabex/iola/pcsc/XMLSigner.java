/*
 * Stand-in for the card SDK's XML signer: signs enveloped with a virtual card's key through the
 * applet's own XMLRoutine.
 */
package kz.fentabex.iola.pcsc;

import kz.belsavio.iola.applet.XMLRoutine;

public class XMLSigner {

    private final VirtualCard<?> card;

    public XMLSigner(KZIdCard card) {
        this.card = card;
    }

    public XMLSigner(Kaztoken card) {
        this.card = card;
    }

    /**
     * @param keyId the Kaztoken's key id; null for the ID card, whose key gost chooses
     */
    public byte[] signXML(byte[] xml, Byte keyId, boolean gost) throws Exception {
        int index = keyId != null ? keyId : card.pairIndex(gost);
        return XMLRoutine.getInstance().signXml(new String(xml, "UTF-8"), card.privateKey(index), card.certificate(index), "UTF-8").getBytes("UTF-8");
    }
}
