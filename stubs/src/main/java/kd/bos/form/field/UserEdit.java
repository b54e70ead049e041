// Stand-in for the host's UserEdit: the edit control of a user field.
package kd.bos.form.field;

public class UserEdit extends BasedataEdit {
}
