/*
 * Timer task whose every run calls the owner's decreaseTime, advancing its countdown by one tick.
 */
import java.util.TimerTask;

public final class CountDownTask extends TimerTask
{
    public IQFartingPhone owner;
    
    public CountDownTask(IQFartingPhone owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        owner.decreaseTime();
    }
}
