/*
 * Runs the help screen's send flow twice in one launched MIDlet. The first send succeeds and is
 * checked in the outbox file. The second has an empty number and must fail, leaving the outbox at
 * one line. Dialogs are driven with Phone.shown and Phone.command, and each step first checks
 * which screen is current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * J14: the help screen (8) opened from the player page's menu, its message box, receiver form and
 * result alert; Send goes through FeedbackSender and SmsSender to the SMS stand-in's outbox.
 */
public class FeedbackTest {
    static MainCanvas canvas;

    @Test
    public void messageIsSentToTheNumberAndTheAlertSaysHowItWent() throws Exception {
        Phone.startServer();
        canvas = Phone.launchToPlayer();
        Phone.closeNotice(canvas);
        // menu > online (3rd) > help (5th)
        int[] keys = { -6, -2, -2, -5, -2, -2, -2, -2, -5 };
        for (int i = 0; i < keys.length; i++)
            Phone.press(canvas, keys[i]);
        Phone.waitForPage(canvas, 8);

        // The left soft key on the help page opens the message box, and OK leads on to the
        // receiver form.
        Phone.press(canvas, -6);
        ((TextBox) Phone.shown(TextBox.class)).setString("Hello, player");
        Phone.command(Command.OK);
        Form receiver = (Form) Phone.shown(Form.class);
        ((TextField) receiver.get(0)).setString("5551234");
        Phone.command(Command.OK);
        Alert alert = (Alert) Phone.shown(Alert.class);
        assertEquals("Отправлено успешно!", alert.getString());
        File outbox = new File(System.getProperty("sms.outbox"));
        // The outbox holds one tab-separated line of number and message per send.
        assertEquals("5551234\tHello, player\n", new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));
        Phone.command(Command.OK);
        Phone.shown(MainCanvas.class);

        // no number: the send fails and says so; Back returns to the message, Exit to the screen
        Phone.press(canvas, -6);
        Phone.shown(TextBox.class);
        Phone.command(Command.OK);
        ((TextField) ((Form) Phone.shown(Form.class)).get(0)).setString("");
        Phone.command(Command.OK);
        Phone.waitFor("the failure", new Phone.Condition() {
            public boolean holds() {
                return KuGouPlayer.display.getCurrent() instanceof Alert
                        && "Ошибка отправки!".equals(((Alert) KuGouPlayer.display.getCurrent()).getString());
            }
        }, 5000);
        // Still one line: the failed send wrote nothing.
        assertEquals(1, Files.readAllLines(outbox.toPath()).size());
        Phone.command(Command.OK);
        Phone.shown(MainCanvas.class);
        Phone.press(canvas, -6);
        Phone.shown(TextBox.class);
        Phone.command(Command.OK);
        Phone.shown(Form.class);
        // Back from the form returns to the message box, and Exit leaves the canvas on page 8; the
        // right soft key then returns to page 3.
        Phone.command(Command.BACK);
        Phone.shown(TextBox.class);
        Phone.command(Command.EXIT);
        Phone.shown(MainCanvas.class);
        assertEquals(8, canvas.screenState);
        Phone.press(canvas, -7);
        Phone.waitForPage(canvas, 3);
    }

}
