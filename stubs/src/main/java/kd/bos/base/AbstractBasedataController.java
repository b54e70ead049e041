// Stand-in for the host's AbstractBasedataController: the base of the controller named in a list's metadata; adds no filter.
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public class AbstractBasedataController {

    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
    }
}
