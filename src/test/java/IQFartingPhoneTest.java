/*
 * Runs the MIDlet through MicroEmulator's headless launcher and drives it the way a user would,
 * then checks what its screens show. Each test calls start first. That sets the shared midlet
 * field, which the screen, field and tickPeriod helpers read. Screens are read only after the
 * emulator's event thread has caught up. Commands are found and fired through the screen's own
 * command listener, reached by reflection. After each test, stopCountDown stops a count-down that
 * is still running, so it does not keep ticking into the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet as MicroEmulator's own launcher runs it, driven by the commands on its screens
 * as a key press would.
 */
public class IQFartingPhoneTest
{
    /**
     * The MIDlet that the last start call launched; it stays null until a test calls start.
     */
    private MIDlet midlet;

    @BeforeClass
    public static void emulatorHome() throws Exception
    {
        // the emulator keeps its settings, and the record store with "--rms file", under user.home
        System.setProperty("user.home", Files.createTempDirectory("iqf").toString());
    }

    @After
    public void stopCountDown() throws Exception
    {
        // This runs only while the test's MIDlet is still the current one and its screen offers
        // the stop command. After an exit, or on a screen without that command, there is nothing
        // to stop.
        if (midlet == MIDletBridge.getCurrentMIDlet() && find(screen(), "Stoppen Count-down") != null)
        {
            press("Stoppen Count-down");
        }
    }

    private void start(String... rms)
    {
        // The record store options come first and the class name last, so start("--rms", "file")
        // passes ["--rms", "file", "IQFartingPhone"].
        String[] args = new String[rms.length + 1];
        System.arraycopy(rms, 0, args, 0, rms.length);
        args[rms.length] = "IQFartingPhone";
        Headless.main(args);
        // The launched MIDlet is read back from the bridge, and the assertion checks that it is
        // the class just named.
        midlet = MIDletBridge.getCurrentMIDlet();
        assertEquals("IQFartingPhone", midlet.getClass().getName());
    }

    private Displayable screen() throws InterruptedException
    {
        // screens change on the emulator's event thread: wait until it has handled all before this
        final CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(handled::countDown);
        // The wait fails the test after five seconds rather than hanging.
        assertTrue(handled.await(5, TimeUnit.SECONDS));
        return Display.getDisplay(midlet).getCurrent();
    }

    private static Command find(Displayable screen, String label) throws Exception
    {
        // getCommands is looked up with getDeclaredMethod and opened with setAccessible, and it
        // hands back the screen's commands as a Vector.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(screen);
        for (int i = 0; i < commands.size(); i++)
        {
            Command command = (Command) commands.elementAt(i);
            // The first command with a matching label wins. The method returns null when no
            // command matches, which stopCountDown relies on.
            if (command.getLabel().equals(label))
            {
                return command;
            }
        }
        return null;
    }

    private static void press(Displayable screen, String label) throws Exception
    {
        // as a key press does: the command goes to the screen's own listener
        Command command = find(screen, label);
        // The label is the failure message, so a missing command is named in the report.
        assertNotNull(label, command);
        Method getCommandListener = Displayable.class.getDeclaredMethod("getCommandListener");
        getCommandListener.setAccessible(true);
        ((CommandListener) getCommandListener.invoke(screen)).commandAction(command, screen);
    }

    private void press(String label) throws Exception
    {
        press(screen(), label);
    }

    private static Item item(Displayable screen, String label)
    {
        // The cast fails on an Alert. Calling label.equals means an item without a label matches
        // nothing.
        Form form = (Form) screen;
        for (int i = 0; i < form.size(); i++)
        {
            if (label.equals(form.get(i).getLabel()))
            {
                return form.get(i);
            }
        }
        throw new AssertionError("no item " + label);
    }

    private TextField field(String label) throws InterruptedException
    {
        return (TextField) item(screen(), label);
    }

    private void tickPeriod(int milliseconds) throws Exception
    {
        // The field is found with getField, so it must be public on the MIDlet. The value is in
        // milliseconds.
        midlet.getClass().getField("tickPeriod").setInt(midlet, milliseconds);
    }

    private int secondsLeft() throws Exception
    {
        // For example, "0" minutes and "59" seconds give 59; "00" also parses to 0.
        return 60 * Integer.parseInt(field("Minuten:").getString()) + Integer.parseInt(field("Sekunden:").getString());
    }

    private void awaitSecondsLeft(int atMost) throws Exception
    {
        // This polls at most 200 times, 10 ms apart, so it waits about two seconds before the
        // assertion decides.
        for (int i = 0; i < 200 && secondsLeft() > atMost; i++)
        {
            Thread.sleep(10);
        }
        assertTrue("seconds left: " + secondsLeft(), secondsLeft() <= atMost);
    }

    private static boolean editable(TextField field)
    {
        // The field is editable unless the UNEDITABLE flag bit is set in its constraints.
        return (field.getConstraints() & TextField.UNEDITABLE) == 0;
    }

    @Test
    public void startShowsMainForm() throws Exception
    {
        start();
        Form form = (Form) screen();
        assertEquals("IQ Farting Phone", form.getTitle());
        assertNotNull(((ImageItem) form.get(0)).getImage());
        item(form, "Zeit bis zum Start:");
        assertEquals("0", field("Minuten:").getString());
        assertEquals("59", field("Sekunden:").getString());
        for (String label : new String[] {"Ausgang", "Beginnen Count-down", "Stoppen Count-down", "Entriegeln"})
        {
            assertNotNull(label, find(form, label));
        }
    }

    @Test
    public void countDownTicksWithFieldsLockedAndPutsBackWrongTime() throws Exception
    {
        start();
        // A 100 ms tick lets a 5 s count-down move within the helper's two-second wait.
        tickPeriod(100);
        field("Sekunden:").setString("5");
        press("Beginnen Count-down");
        awaitSecondsLeft(3);
        assertTrue(!editable(field("Minuten:")) && !editable(field("Sekunden:")));

        press("Stoppen Count-down");
        // With a one-minute tick, the value barely moves while the checks read it.
        tickPeriod(60000);
        // Minus one minutes and 75 seconds are out of range; the assertions expect 00 and 58 once
        // the count-down runs.
        field("Minuten:").setString("-1");
        field("Sekunden:").setString("75");
        press("Beginnen Count-down");
        awaitSecondsLeft(58);
        assertEquals("00", field("Minuten:").getString());
        assertEquals("58", field("Sekunden:").getString());
    }

    @Test
    public void countDownEndPlaysAndStartsAgainWithRandomTime() throws Exception
    {
        start();
        tickPeriod(100);
        field("Sekunden:").setString("2");
        press("Beginnen Count-down");
        int left = secondsLeft();
        int now = left;
        // The loop polls every 5 ms, up to 300 times, and stops at the first reading that is
        // larger than the one before, which marks a restart.
        for (int i = 0; i < 300 && now <= left; i++)
        {
            left = now;
            Thread.sleep(5);
            now = secondsLeft();
        }
        // started again: a new time of 0..1 min and 4..59 s, seen a tick or two after it was set
        assertTrue(left + " then " + now, now > left && now <= 119);
        // The restarted count-down must still be ticking down.
        Thread.sleep(250);
        assertTrue(secondsLeft() < now);
        assertTrue(screen() instanceof Form);
    }

    @Test
    public void stopCountDownFreezesAndUnlocksFields() throws Exception
    {
        start();
        tickPeriod(100);
        field("Sekunden:").setString("30");
        press("Beginnen Count-down");
        awaitSecondsLeft(28);
        press("Stoppen Count-down");
        // The pause lets a tick already under way land before the frozen value is read.
        Thread.sleep(50);
        int left = secondsLeft();
        Thread.sleep(300);
        assertEquals(left, secondsLeft());
        assertTrue(editable(field("Minuten:")) && editable(field("Sekunden:")));
    }

    @Test
    public void unlockScreenRefusesWrongCode() throws Exception
    {
        start();
        press("Entriegeln");
        Form unlock = (Form) screen();
        // The request code holds only digits.
        assertTrue(((TextField) item(unlock, "Antragcode:")).getString().matches("[0-9]+"));
        TextField privateCode = (TextField) item(unlock, "Persönlicher Code:");
        assertEquals("", privateCode.getString());

        // A code is typed in, and the unlock command must answer it with a wrong-data alert.
        privateCode.setString("12345");
        press(unlock, "Entriegeln");
        assertTrue(((Alert) screen()).getString().startsWith("Falsche Daten, "));

        press(unlock, "Zurückstellen");
        // The reset command empties the typed code.
        assertEquals("", privateCode.getString());

        press(unlock, "Ausgang");
        assertNotNull(find(screen(), "Beginnen Count-down"));
    }

    @Test
    public void trialEndsAfterThreeUsesEachSavedByExit() throws Exception
    {
        for (int use = 1; use <= 3; use++)
        {
            // Each use runs with a file record store under the temporary user.home, starts a
            // count-down and exits. assertNotSame confirms that the exit happened.
            start("--rms", "file");
            press("Beginnen Count-down");
            press("Ausgang");
            assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        }

        // On the fourth start, the MIDlet opens on the trial-over alert, and pressing OK leads to
        // the unlock form.
        start("--rms", "file");
        Alert alert = (Alert) screen();
        assertTrue(alert.getString().startsWith("Probeperiode rüber! "));
        press(alert, "OK");
        assertNotNull(item(screen(), "Persönlicher Code:"));
        press("Ausgang");
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
