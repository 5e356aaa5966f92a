package org.microemu.device.j2se.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

import org.microemu.device.impl.ui.CommandImplUI;
import org.microemu.device.impl.ui.DisplayableImplUI;
import org.microemu.device.ui.FormUI;

/**
 * Stand-in for the phone's form screen, in place of MicroEmulator 2.0.4's class of this name: that
 * one hands only the form's own commands to the soft keys, so the commands a program adds to an
 * item (Item.addCommand, answered by its ItemCommandListener) can never be chosen, though MIDP
 * presents them while the item has the focus. This one offers the focused item's commands as
 * well, in the form the host's own dispatch takes (Command.getItemCommand: type ITEM, delivered to
 * the item's listener with the original command). The rest is as the host's class: the form's
 * items are drawn by the form itself.
 */
public class J2SEFormUI extends DisplayableImplUI implements FormUI {

    public J2SEFormUI(Form form) {
        super(form);
    }

    public Vector getCommandsUI() {
        Vector commands = super.getCommandsUI();
        try {
            Form form = (Form) displayable;
            int focus = ((Integer) field(Form.class, "focusItemIndex").get(form)).intValue();
            if (focus < 0) {
                return commands;
            }
            Item item = ((Item[]) field(Form.class, "items").get(form))[focus];
            Vector itemCommands = (Vector) field(Item.class, "commands").get(item);
            if (itemCommands == null || itemCommands.isEmpty()) {
                return commands;
            }
            Method wrap = Command.class.getDeclaredMethod("getItemCommand", new Class[] { Item.class });
            wrap.setAccessible(true);
            Vector all = new Vector(commands);
            for (int i = 0; i < itemCommands.size(); i++) {
                all.addElement(new CommandImplUI((Command) wrap.invoke(itemCommands.elementAt(i), new Object[] { item })));
            }
            return all;
        } catch (Exception e) {
            return commands;
        }
    }

    private static Field field(Class c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public int append(Image image) {
        return 0;
    }

    public int append(Item item) {
        return 0;
    }

    public int append(String str) {
        return 0;
    }

    public void delete(int itemNum) {
    }

    public void deleteAll() {
    }

    public void insert(int itemNum, Item item) {
    }

    public void set(int itemNum, Item item) {
    }
}
