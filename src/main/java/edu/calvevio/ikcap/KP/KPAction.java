/*
 * Records an action as a name plus data and undo-data lists. undo and redo delegate to undoAction
 * and redoAction, whose defaults only print a message.
 */
package edu.calvevio.ikcap.KP;

import java.util.Iterator;
import java.util.List;

public class KPAction {

    public KPAction() {
    }

    String name = null;
    public List<Object> data = null, undoData=null;

    int type, method=1, field=1;

    public void undo() {
        undoAction();
    }

    public void undoAction() {
        System.out.println("Don't know how to undo " + name + ", " + data);
    }

    public void redo() {
        redoAction();
    }

    public void redoAction() {
        System.out.println("Don't know how to redo " + name + ", " + data);
    }

    /**
     * Starts with the name ("null" when no name is set), then appends each data element after a
     * comma.
     */
    public String toString() {
        String res = String.valueOf(name);
        if (data != null && data.size() > 0) {
            for (Iterator i = data.iterator(); i.hasNext(); ) {
                Object el = i.next();
                res += ", " + el;
            }
            return res;
        } else {
            return res;
        }
    }
}
