/*
 * Gives access to the ProtoMessage held by an implementing object.
 */
package unnamed;

public interface MessageHolder {
    ProtoMessage getMessage();
}
