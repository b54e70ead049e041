// Stand-in for the host's BeforeCreateListColumnsArgs: a list about to build its columns.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeCreateListColumnsArgs extends EventObject {
    public BeforeCreateListColumnsArgs(Object source) {
        super(source);
    }
}
