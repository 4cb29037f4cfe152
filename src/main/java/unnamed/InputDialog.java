/*
 * Opens a text box for one of three GameMenu fields and returns to the game's canvas when either
 * command is picked. show builds the dialog and makes its box current, and the dialog is that
 * box's listener. commandAction copies the text into the chosen field only on OK, then makes
 * CarM.canvas current again.
 */
package unnamed;

import boot.CarM;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A text box for the login (field 0), the phone number (1) or the password (2); OK stores the
 * text in GameMenu, and both commands go back to the game's canvas.
 */
public final class InputDialog implements CommandListener {
    private final int field;
    private final TextBox box;
    private final Command okCommand = new Command("OK", Command.OK, 1);

    private InputDialog(String title, String text, int field) {
        this.field = field;
        // Field 1 allows only a phone number, field 2 masks the input, and any other field gets no
        // constraint.
        int constraints = field == 1 ? TextField.PHONENUMBER : field == 2 ? TextField.PASSWORD : TextField.ANY;
        // The box holds at most 32 characters.
        box = new TextBox(title, text, 32, constraints);
        box.addCommand(okCommand);
        box.addCommand(new Command("Back", Command.BACK, 1));
        box.setCommandListener(this);
    }

    public static void show(String title, String text, int field) {
        CarM.display.setCurrent(new InputDialog(title, text, field).box);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            String text = box.getString();
            if (field == 0) {
                GameMenu.loginName = text;
            } else if (field == 1) {
                GameMenu.phoneNumber = text;
            } else {
                GameMenu.password = text;
            }
        }
        CarM.display.setCurrent(CarM.canvas);
    }
}
