// Stand-in for the host's AbstractMobListPlugin: the base of mobile list plug-ins; packageData fires for each shown row.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;

public class AbstractMobListPlugin extends AbstractListPlugin {

    public void packageData(PackageDataEvent e) {
    }
}
