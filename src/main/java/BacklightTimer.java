import com.nokia.mid.ui.DeviceControl;

import java.util.Timer;
import java.util.TimerTask;

// Keep-alive timer to maintain backlight
public final class BacklightTimer extends TimerTask
{
	// Timer object driving the backlight keep-alive task
	public static Timer timer;

	public BacklightTimer()
	{
		timer = new Timer();

		try
		{
			// The timer runs only where this device class exists; elsewhere timer stays null.
			Class.forName("com.nokia.mid.ui.DeviceControl");

			/*
			Refresh the backlight every 5 seconds to prevent
			auto-dimming and turning off of the display lights
			*/
			timer.scheduleAtFixedRate(this, 0, 5000);
		}

		catch (ClassNotFoundException cnfe)
		{
			timer.cancel();
			timer = null;
		}
	}

	public final void run()
	{
		// Re-applies the stored brightness level from config[3] each tick.
		DeviceControl.setLights(0, GameUi.config[3]);
	}
}
