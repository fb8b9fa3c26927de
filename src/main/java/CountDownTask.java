import java.util.TimerTask;

import javax.microedition.lcdui.Display;

public final class CountDownTask extends TimerTask
{
    public IQFartingPhone owner;
    
    public CountDownTask(IQFartingPhone phone, IQFartingPhone owner, Display d, int tP)
    {
        this.owner = owner;
    }

    public final void run()
    {
        owner.decreaseTime();
    }
}
