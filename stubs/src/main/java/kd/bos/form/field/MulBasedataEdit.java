// Stand-in for the host's MulBasedataEdit: the edit control of a multi-base-data field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
