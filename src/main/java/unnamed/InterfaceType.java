package unnamed;

/** Interface kinds in the order the core numbers them. */
public enum InterfaceType {
    WIFI,
    CELLULAR,
    ETHERNET,
    OTHER
}
