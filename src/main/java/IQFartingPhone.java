/*
 * Counts down a minutes-and-seconds interval on a form and, when it runs out, plays one of two
 * bundled WAV sounds in turn, picks a random new interval and starts again. A timer task calls
 * decreaseTime once per tick; startCountDown reads the two text fields into the counters, and
 * stopCountDown cancels the timer and makes the fields editable again. A small record store keeps
 * a public key, the trial uses left and the registration state. loadState reads it at the first
 * start, and saveState writes it on exit or on a successful unlock. checkTrial spends one use per
 * start and switches to the unlock screen once none remain.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Acts as its own command listener, so every soft-key press on the current form lands in
 * commandAction.
 */
public class IQFartingPhone extends MIDlet implements CommandListener
{    

    /**
     * Id of the single stored record, found by enumeration in saveState and loadState; -1 when the
     * store has no record yet.
     */
    public static int recId = -1;
            
    public static final String APPLICATION_NAME = "IQ Farting Phone";
    public static final String SEMICOLUMN = ";";
    public static final String STRING_SITENAME = "www.vendor-site.example";
    
    // name of the record store
    public static final String RECORDSTORE_NAME = "IQF0000";
    public static final String LANGUAGE = "de";
    
    /**
     * Marker for a stored value not yet loaded or set; saveState replaces each such value with a
     * default before writing.
     */
    public static int VALUE_UNKNOWN = -1;
    public static final int TRIAL_NUMBER_OF_USES = 3;
          
    // strings used in the application      
    public static final String LABEL_EXIT = "Ausgang";
    public static final String LABEL_UNLOCK = "Entriegeln";
    public static final String LABEL_APPLY = "Bestätigen";
    public static final String LABEL_RESET = "Zurückstellen";
    public static final String LABEL_PUBLIC_CODE = "Antragcode:";
    public static final String LABEL_PRIVATE_CODE = "Persönlicher Code:";    

    public static final String MSG_SUGGEST_REG = "Diese Auswertungsversion" +
        " erlaubt nur eine beschränkte Anzahl Gebrauch! Für das Entfernen" +
        " der Beschränkung, gehen Sie bitte zu " + STRING_SITENAME + 
        " und kaufen Sie den Ausrichtungscode!";
    public static final String MSG_TRIAL_OVER = "Probeperiode rüber!" +
        " Gehen Sie bitte zu " + STRING_SITENAME + " und kaufen den" +
        " Persönlicher Code!";
    public static final String MSG_REG_OK = "Danke für das Registrieren dieser" +
        " Anwendung! Wir hoffen, dass Sie sie geniessen!";
    
    public static final String TITLE_REG_OK = "Ausrichtung Erfolgreich";
    
    public static final String MSG_REG_NOT_OK = "Falsche Daten, gehen Sie bitte" +
        " zu " + STRING_SITENAME + " und kaufen den Persönlicher Code!";
    
    public static final String MAIN_BK_FILENAME = "/logo.png";
        
    // menu labels
    public static final String LABEL_START = "Beginnen Count-down";
    public static final String LABEL_STOP = "Stoppen Count-down";
    public static final String LABEL_CountDown = "Zeit bis zum Start:";
    public static final String LABEL_MINUTES = "Minuten:";
    public static final String LABEL_SECONDS = "Sekunden:";
    
    /**
     * Prefix that pads a one-digit minute or second to two characters, so 5 shows as 05.
     */
    private static String m_zeroPad="0";
    
    /**
     * Sound resources played in turn when the countdown runs out, chosen by fileToggle.
     */
    public static final String file1 = "f1.wav";
    public static final String file2 = "f2.wav";
    public String fileName ;

    // UI classes related variables
    private Display display;
    private Form form;
    private Image logoImage;
    private ImageItem logoItem;
    
    // commands
    private Command exitCommand;
    private Command resetCommand;
    private Command unlockCommand;
    private Command verifyCommand;
    private Command startCommand;
    private Command stopCommand;
    
    // input fields 
    private TextField publicCodeField;
    private TextField privateCodeField; 
    
    private boolean storeLoaded = false;

    private RecordStore recordStore = null;
    private RecordEnumeration recordEnum = null;

    // state which keeps track of the current form
    private int screenState = 0;
        
    private Timer countDownTimer;
    private CountDownTask countDownTask;
    /**
     * 1 once unlocked, 0 when not, VALUE_UNKNOWN before load; static like the other stored values,
     * which saveState and loadState share.
     */
    private static int registrationState = VALUE_UNKNOWN;
    private static int trialUsesLeft = VALUE_UNKNOWN;
    private static int publicKey = VALUE_UNKNOWN;
    /**
     * Set when the trial is used up, so exit from the unlock screen quits instead of returning to
     * the countdown.
     */
    private static boolean trialOver = false;
    
    /**
     * Static so the static randomizeFields can write to them; while the countdown runs they show
     * the remaining time.
     */
    private static TextField minutesField;
    private static TextField secondsField;
    private StringItem countDownItem;

    /**
     * Interval restored when the countdown runs out or a field holds an out-of-range value: 0
     * minutes 59 seconds.
     */
    private int defaultMinutes = 0;
    private int defaultSeconds = 59;
    private int minutes = defaultMinutes;
    private int seconds = defaultSeconds;
    /**
     * 0 means f1.wav plays next, 1 means f2.wav; flipped on each expiry.
     */
    private int fileToggle = 0;
    /**
     * Last sound player, kept so it can be closed before the next one is created.
     */
    private Player player = null;
    /**
     * Nominal tick length; startCountDown schedules the task at one less than this, 999 ms.
     */
    public int tickPeriod = 1000; // milliseconds

    public IQFartingPhone()
    {
    }

    /**
     * Builds the commands, the two two-digit numeric fields seeded from the current counters, and
     * the logo item; must run before showScreen or any countdown method touches these objects.
     */
    private void createComponents()
    {

        exitCommand = new Command(LABEL_EXIT, Command.EXIT, 1);
        unlockCommand = new Command(LABEL_UNLOCK, Command.OK, 6);
        startCommand = new Command(LABEL_START, Command.OK, 3);
        stopCommand = new Command(LABEL_STOP, Command.OK, 4);

        minutesField = new TextField(LABEL_MINUTES, Integer.toString(minutes), 2, TextField.NUMERIC); 
        secondsField = new TextField(LABEL_SECONDS, Integer.toString(seconds), 2, TextField.NUMERIC);
        
        countDownItem = new StringItem(LABEL_CountDown, "", Item.PLAIN);
        try
        {
            logoImage = Image.createImage(MAIN_BK_FILENAME);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        logoItem = new ImageItem("", logoImage, Item.LAYOUT_CENTER, STRING_SITENAME);
    }
    
    
    /**
     * Picks the next interval from the last of ten draws: minutes 0 or 1, seconds 0 to 59, so with
     * the floor below the interval lies between 0:04 and 1:59. The values go only into the fields;
     * startCountDown reads them back.
     */
    private static void randomizeFields()
    {
        int min = 0;
        int sec = 0;
        Random r = new Random(System.currentTimeMillis());
        
        for(int i = 1; i <= 10; i++)
        {
            min = Math.abs(1 + r.nextInt()) % 2;
            sec = Math.abs(1 + r.nextInt()) % 60;        
        }
        
        // Example: a draw of 1 minute 2 seconds becomes 1:04.
        if(sec < 4)
        {
        	sec = 4;
        }
        
        minutesField.setString(Integer.toString(min));
        secondsField.setString(Integer.toString(sec));
    }
    
    
    /**
     * Takes one second off, borrowing from minutes, and writes both counters back to the fields as
     * two digits. Expiry is detected one tick after 00:00 is shown, when minutes would drop to -1.
     * Starting from 00:59 with the first tick at delay 0, the sound starts on the 60th tick, about
     * 59 seconds later.
     */
    public void decreaseTime()
    {
        this.seconds--;

        if (this.seconds == -1)
        {
            this.seconds = 59;
            this.minutes--;
            if (this.minutes == -1)
            {
                // Cancels the current timer before the restart below creates a new one; the
                // counters hold the default interval until startCountDown reads the randomized
                // fields.
                stopCountDown();
                this.minutes = defaultMinutes;
                this.seconds = defaultSeconds;
                try
                {
                    if(fileToggle == 0)
                    {
                    	fileName = file1;
                    	fileToggle = 1;
                    }
                    else 
                    {
                    	fileName = file2;
                    	fileToggle = 0;
                    }
                    
                    // release the previous sound's player and its stream
                    if (player != null)
                    {
                        player.close();
                    }
                    // Both sounds are loaded from the class's resources and must be WAV data,
                    // matching the content type passed to createPlayer.
                    InputStream is = this.getClass().getResourceAsStream(fileName);
                    Player p = Manager.createPlayer(is, "audio/x-wav");
                    player = p;
                    // Controls may not be available before the player is realized, so realize must
                    // come before getControl.
                    p.realize();

                    VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
                    vc.setLevel(100);
                    p.start();
                    // The new random interval is written into the fields first, so startCountDown
                    // picks it up when it restarts the timer.
                    randomizeFields();
                    startCountDown();
                }
                catch (Exception ex)
                {
                    Alert alert = new Alert("Error", ex.toString(), null,
                            AlertType.INFO);
                    alert.setTimeout(Alert.FOREVER);
                    display.setCurrent(alert, form);
                    System.out.println(ex);
                }
            }
        }
        
        // Runs on every tick, including the expiry tick, where it shows the counters just set by
        // startCountDown.
        String minutesString = Integer.toString(this.minutes);
        if (minutesString.length() < 2)
        {
            minutesString = m_zeroPad+minutesString;
        }
        
        String secondsString = Integer.toString(this.seconds);
        if (secondsString.length() < 2)
        {
            secondsString = m_zeroPad+secondsString;
        }
                
        minutesField.setString(minutesString);
        secondsField.setString(secondsString);
    }
    
   
    /**
     * Replaces the current form with a new one holding the logo plus the items and commands for
     * the given state, then shows it and registers this midlet as listener. State 3 creates new
     * code fields each time, so any typed private code is dropped; it then falls through to case
     * 0, which adds nothing more.
     */
    private void showScreen(int state)
    {
        try
        {
            form.deleteAll();
        }
        catch (Exception ex)
        {
        }

        form = new Form(APPLICATION_NAME);
        form.append(logoItem);

        screenState = state;
        
        switch (screenState)
        {
            case 1:
                form.addCommand(startCommand);
                form.addCommand(stopCommand);
                form.append(countDownItem);
                form.append(minutesField);
                form.append(secondsField);

                // The unlock command is offered only while the application is not registered.
                if (registrationState != 1)
                {
                    form.addCommand(unlockCommand);
                }
                break;

            case 3:
                resetCommand = new Command(LABEL_RESET, Command.OK, 3);
                verifyCommand = new Command(LABEL_UNLOCK, Command.OK, 2);

                // Shows the stored public key; the private code field accepts up to 10 characters.
                publicCodeField = new TextField(LABEL_PUBLIC_CODE, Integer.toString(publicKey), 10, TextField.ANY);
                privateCodeField = new TextField(LABEL_PRIVATE_CODE,"", 10, TextField.DECIMAL);

                form.append(publicCodeField);
                form.append(privateCodeField);
                                
                form.addCommand(resetCommand);
                form.addCommand(verifyCommand);

            case 0:

                break;              
        }
        
        // Every screen gets the exit command; what it does depends on screenState.
        form.addCommand(exitCommand);
        display.setCurrent(form);
        form.setCommandListener(this);
    }

    /**
     * With no next displayable given, dismissing the alert returns to the screen that was current
     * before.
     */
    private void showAlert(String text)
    {
        Alert alert = new Alert(APPLICATION_NAME, text, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);

    }

    /**
     * Seeds a generator with the current time and stores the absolute value of one draw plus one;
     * saveState calls it only while the key is still unknown.
     */
    public static void genPubKey()
    {
        Random r = new Random(System.currentTimeMillis());
        publicKey = Math.abs(1 + r.nextInt());        
    }

    /**
     * Writes the public key, trial uses left and registration state as one string into the store's
     * single record; key 12345, 3 uses and unregistered give "12345;3;0;". Unknown values are
     * first replaced by defaults: a new random key, TRIAL_NUMBER_OF_USES and 0. Any store error is
     * silently ignored.
     */
    public final void saveState()
    {

        if (publicKey == VALUE_UNKNOWN)
        {
            genPubKey();
        }

        if (trialUsesLeft == VALUE_UNKNOWN)
        {
            trialUsesLeft = TRIAL_NUMBER_OF_USES;
        }
        
        if (registrationState == VALUE_UNKNOWN)
        {
            registrationState = 0;
        }
        
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        
        byte[] data = null;

        // save public key , trial uses left and registration state as a string 
        String inString = "";

        inString = Integer.toString(publicKey);
        inString += SEMICOLUMN;
        inString += Integer.toString(trialUsesLeft);
        inString += SEMICOLUMN;
        inString += Integer.toString(registrationState);
        // The trailing separator is needed: loadState finds the end of the third value by
        // searching for it.
        inString += SEMICOLUMN;
        
        try
        {

            recordStore = RecordStore.openRecordStore(RECORDSTORE_NAME, true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // writeUTF puts a two-byte length before the encoded text, which readUTF in loadState
            // expects.
            dos.writeUTF(inString);
            data = baos.toByteArray();
            try
            {
                // Reuses the first record if one exists; on an empty store nextRecordId throws,
                // recId becomes -1 and a new record is added.
                recordEnum = recordStore.enumerateRecords(null, null, false);
                recId = recordEnum.nextRecordId();

            }
            catch (Exception ex)
            {
                recId = -1;
            }
            if (recId != -1)
            {
                recordStore.setRecord(recId, data, 0, data.length);
            }
            else
            {
                recordStore.addRecord(data, 0, data.length);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reads the stored string back into the static key, trial and registration values; called once
     * from startApp before checkTrial. An empty store or a malformed string makes a step throw,
     * and the catch then calls saveState, which stores defaults for whatever is still unknown.
     */
    public final void loadState()
    {
        String inString = "";
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        boolean readOk = false;
        try
        {

            recordStore = RecordStore.openRecordStore(RECORDSTORE_NAME, true);
            // More than one record does not match the one-record layout, so the store is deleted
            // and rewritten from the current values.
            if (recordStore.getNumRecords() > 1)
            {
                RecordStore.deleteRecordStore(RECORDSTORE_NAME);
                saveState();
                return;
            }

            recordEnum = recordStore.enumerateRecords(null, null, false);
            recId = recordEnum.nextRecordId();
            bais = new ByteArrayInputStream(recordStore.getRecord(recId));
            dis = new DataInputStream(bais);
            try
            {
                inString = dis.readUTF();
                readOk = true;
            }
            catch (EOFException eofe)
            {
                recordStore.closeRecordStore();
            }

            if (readOk)
            {
                System.out.println("String din bd: " + inString);
                int i=0;
                int k=0;
                int l=0;
                // For "12345;3;0;" k is 5, giving key 12345; l is 7, giving 3; the last search
                // from 8 finds 9, giving 0. A missing separator makes indexOf return -1 and
                // substring throw.
                k = inString.indexOf(SEMICOLUMN);
                String PublicKeyString = inString.substring(i, k);
                k++;                
                l = inString.indexOf(SEMICOLUMN, k);
                String TrialUsesLeft = inString.substring(k, l);
                l++;                
                String RegisteredState = inString.substring(l, inString.indexOf(SEMICOLUMN, l));

                publicKey = Integer.parseInt(PublicKeyString);
                trialUsesLeft = Integer.parseInt(TrialUsesLeft);
                registrationState = Integer.parseInt(RegisteredState);
                
            }

        }
        catch (Exception e)
        {
            saveState();
        }
    
    }

    /**
     * Derives the expected private code from the public key by shifts and compares its decimal
     * text with the typed code; key 4096 gives 256 - 64 + 16 = 208. On a match the registered
     * state is saved before the countdown screen is rebuilt without the unlock command.
     */
    public final void verifyCode()
    {
        int code = 0;
        
        code = publicKey >> 4;
        code -= publicKey >> 6;
        code += publicKey >> 8;        
       
        if (Integer.toString(code).compareTo(privateCodeField.getString()) == 0)
        {
            registrationState = 1;
            saveState();
            showScreen(1);
            showAlert(MSG_REG_OK);
            return;
        }

        showAlert(MSG_REG_NOT_OK);
    }
    
    /**
     * Returns true only when the trial is used up, after showing the unlock screen; when
     * registered it returns false at once, otherwise it spends one use and returns false. The
     * decrement stays in memory until saveState runs on exit or unlock. With every session ended
     * through exit, a fresh store's 3 becomes 2, 1 and 0, and the fourth start ends the trial.
     */
    private boolean checkTrial()
    {
        if (registrationState == 1)
        {
            return false;
        }

        if (trialUsesLeft == -1)
        {
            trialUsesLeft = TRIAL_NUMBER_OF_USES;
        }

        if (trialUsesLeft == 0)
        {
            showScreen(3);
            trialOver = true;
            showAlert(MSG_TRIAL_OVER);
            return true;
        }
        else
        {
            trialUsesLeft--;
        }

        return false;
    }
    
    /**
     * storeLoaded limits loadState to the first call, but the components are rebuilt and
     * checkTrial runs on every call. createComponents must come before checkTrial, whose
     * showScreen needs the items; when the trial is over the countdown screen is skipped.
     */
    public void startApp()
    {
        if (!storeLoaded)
        {
            loadState();
            storeLoaded = true;
        }

        display = Display.getDisplay(this);
        createComponents();
        System.gc();
        if (!checkTrial())
        {
        	showScreen(1);
        }
    }

    public void pauseApp()
    {
    }

    /**
     * Cancels the countdown and saves the state, including the trial uses spent this session,
     * before telling the platform the midlet is finished.
     */
    public void exitApp()
    {
        stopCountDown();
        saveState();
        destroyApp(true);
        notifyDestroyed();
    }

    public void destroyApp(boolean unconditional)
    {
    }

    /**
     * Cancels any running timer, reads both fields into the counters and schedules a fresh timer
     * whose first tick runs at once. Minutes below 0 or seconds outside 0 to 59 are reset to the
     * defaults in both field and counter; text that is not a number makes parseInt throw.
     */
    private void startCountDown()
    {
        stopCountDown();

        minutes = Integer.parseInt(minutesField.getString());
        seconds = Integer.parseInt(secondsField.getString());

        if (minutes < 0)
        {
            minutes = defaultMinutes;
            minutesField.setString(Integer.toString(minutes));
        }
        
        if ((seconds < 0)||(seconds > 59))
        {
            seconds = defaultSeconds;
            secondsField.setString(Integer.toString(seconds));
        }
        // Reads seconds again from the field, which now holds the typed value or the default
        // written above.
        seconds = Integer.parseInt(secondsField.getString());

        minutesField.setConstraints(TextField.NUMERIC | TextField.UNEDITABLE);
        secondsField.setConstraints(TextField.NUMERIC | TextField.UNEDITABLE);

        countDownTask = new CountDownTask(this);
        // A cancelled Timer cannot schedule more tasks and a TimerTask cannot be scheduled twice,
        // so both are created anew on each start.
        countDownTimer = new Timer();
        countDownTimer.scheduleAtFixedRate(countDownTask, 0, tickPeriod - 1);
    }

    /**
     * Makes the fields editable again and cancels the timer if one was ever created; the counters
     * keep their values, so the fields show where the countdown stopped.
     */
    private void stopCountDown()
    {
        minutesField.setConstraints(TextField.NUMERIC);
        secondsField.setConstraints(TextField.NUMERIC);
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
        }
    }

    /**
     * Dispatches by command identity. Exit quits from the countdown screen or once the trial is
     * over, and otherwise returns to the countdown screen; reset only clears the typed private
     * code.
     */
    public void commandAction(Command c, Displayable d)
    {
        if (c == exitCommand)
        {
            if ((screenState == 1) || (trialOver))
            {
                exitApp();
            }
            else
            {

                showScreen(1);
            }

        } 
        else if (c == startCommand)
        {
            startCountDown();
        }
        else if (c == stopCommand)
        {
            stopCountDown();
        }
        else if (c == unlockCommand)
        {
            showScreen(3);
        }
        else if (c == verifyCommand)
        {
            verifyCode();
        }
        else if (c == resetCommand)
        {
            privateCodeField.setString("");
        }
    }
}
