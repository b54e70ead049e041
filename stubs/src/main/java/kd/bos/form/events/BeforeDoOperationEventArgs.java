// Stand-in for the host's BeforeDoOperationEventArgs: an operation about to run (source: FormOperate or EntityOperate); a plug-in
// may cancel it.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs extends CancelEvent {
    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }
}
