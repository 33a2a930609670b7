package cz.dorvezo.ali;

/**
 * The address of a peer: a phone number or a SIP URI, as the user or the engine gave it.
 * <p>
 * Subclasses override {@link #set} to analyse the address; the constructor calls it.
 */
public class PeerAddress {
    @JNI
    protected String mAddress;

    @JNI
    public PeerAddress() {
    }

    public PeerAddress(String address) {
        set(address);
    }

    /**
     * Stores the address.
     */
    public void set(String address) {
        mAddress = address;
    }

    @Override
    public String toString() {
        return mAddress;
    }
}
