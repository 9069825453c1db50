package unnamed;

import java.util.HashMap;

/** The four maps a RegistryCopy takes its copies of. */
public final class RegistryBuilder {
    public final HashMap firstMap = new HashMap();
    public final HashMap secondMap = new HashMap();
    public final HashMap thirdMap = new HashMap();
    public final HashMap fourthMap = new HashMap();
}
