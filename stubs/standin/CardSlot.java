/*
 * Stand-in for a POS terminal's contact card slot, shared by the POS service stand-ins: it holds a
 * MyIDCard (null = no card), powers it (answer to reset) and passes APDUs to it while powered.
 */
package standin;

public class CardSlot {
    private MyIDCard card;
    private MyIDCard powered;

    /** Insert a card, or remove it with null. */
    public synchronized void insert(MyIDCard card) {
        this.card = card;
        powered = null;
    }

    public synchronized boolean present() {
        return card != null;
    }

    public synchronized boolean powered() {
        return card != null && powered == card;
    }

    /** The ATR, or null without a card. */
    public synchronized byte[] powerOn() {
        powered = card;
        return card == null ? null : card.atr();
    }

    public synchronized void powerOff() {
        powered = null;
    }

    /** The card's response (data, SW1, SW2), or null when no card is powered. */
    public synchronized byte[] transmit(byte[] apdu) {
        return powered() ? card.transmit(apdu) : null;
    }
}
