// Stand-in for the host's ShowType: how a form is shown (modal or in a new tab); recorded only.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage
}
