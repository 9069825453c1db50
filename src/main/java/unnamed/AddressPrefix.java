package unnamed;

/** An address with its prefix length, as in "10.0.0.0/8". */
public final class AddressPrefix {
    public final String address;
    public final int prefixLength;

    public AddressPrefix(String address, int prefixLength) {
        this.address = address;
        this.prefixLength = prefixLength;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AddressPrefix && ((AddressPrefix) other).address.equals(address)
                && ((AddressPrefix) other).prefixLength == prefixLength;
    }

    @Override
    public int hashCode() {
        return address.hashCode() * 31 + prefixLength;
    }

    @Override
    public String toString() {
        return address + "/" + prefixLength;
    }
}
