// Stand-in for the host's EntryType: the row type of an entry, stored in its own table (fentryid, fid, fseq, fields).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {
    public EntryType(String name) {
        super(name);
        setPrimaryKeyName("id");
    }
}
