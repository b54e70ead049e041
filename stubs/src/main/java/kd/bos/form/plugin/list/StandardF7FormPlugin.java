// Stand-in for the host's StandardF7FormPlugin: the base of plug-ins of a lookup (F7) list form.
package kd.bos.form.plugin.list;

import kd.bos.form.plugin.AbstractFormPlugin;

public class StandardF7FormPlugin extends AbstractFormPlugin {
}
