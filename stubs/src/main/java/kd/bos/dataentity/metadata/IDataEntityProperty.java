// Stand-in for the host's IDataEntityProperty: a property with its owning type and display name.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    IDataEntityType getParent();

    LocaleString getDisplayName();
}
