// Stand-in for the host's BaseDataRefenceKey: an entity and property that reference a base-data row.
package kd.bos.basedataref;

public class BaseDataRefenceKey {
    private final String refEntityKey;
    private final String refPropKey;

    public BaseDataRefenceKey(String refEntityKey, String refPropKey) {
        this.refEntityKey = refEntityKey;
        this.refPropKey = refPropKey;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public String getRefPropKey() {
        return refPropKey;
    }

    @Override
    public String toString() {
        return refEntityKey + "." + refPropKey;
    }
}
