// Stand-in for the host's OrgEdit: the edit control of an organisation field.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
    private boolean orgBaseAdmin;

    public boolean isOrgBaseAdmin() {
        return orgBaseAdmin;
    }

    public void setIsOrgBaseAdmin(boolean orgBaseAdmin) {
        this.orgBaseAdmin = orgBaseAdmin;
    }
}
