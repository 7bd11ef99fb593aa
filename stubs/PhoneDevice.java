/*
 * PhoneDevice: MicroEmulator's own J2SE device with one change to its event queue, so that the
 * emulator keeps the MIDP contract of Canvas.serviceRepaints as the phone does. It is host-side
 * code for running the game here, not part of the game, and is left out of the MIDlet's jar.
 *
 * The game runs each frame from callSerially, on the event thread: update(), repaint(),
 * serviceRepaints(). MicroEmulator 2.0.4 paints at once when serviceRepaints is called on the
 * event thread, but leaves the repaint request queued behind the key events that arrive during
 * the frame, so a second paint follows them and clears the pressed-key bits before the next
 * update can read them. Here every paint event that the event thread itself puts on the queue
 * while the current screen is a Canvas is dropped, whether or not serviceRepaints follows it;
 * such a repaint is painted only if a serviceRepaints on that thread follows, as in the game's
 * frame. Paint events queued from other threads, or while a form is current, are kept.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

public class PhoneDevice extends J2SEDevice
{
	private final UIFactory ui = new UIFactory()
	{
		public EventDispatcher createEventDispatcher(Display display)
		{
			EventDispatcher dispatcher = new EventDispatcher()
			{
				public void put(Event event)
				{
					if (event instanceof PaintEvent
							&& EVENT_DISPATCHER_NAME.equals(Thread.currentThread().getName())
							&& MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof Canvas)
						return;
					super.put(event);
				}
			};
			Thread thread = new Thread(dispatcher, EventDispatcher.EVENT_DISPATCHER_NAME);
			thread.setDaemon(true);
			thread.start();
			return dispatcher;
		}

		public AlertUI createAlertUI(Alert alert)
		{
			return PhoneDevice.super.getUIFactory().createAlertUI(alert);
		}

		public CanvasUI createCanvasUI(Canvas canvas)
		{
			return PhoneDevice.super.getUIFactory().createCanvasUI(canvas);
		}

		public CommandUI createCommandUI(Command command)
		{
			return PhoneDevice.super.getUIFactory().createCommandUI(command);
		}

		public FormUI createFormUI(Form form)
		{
			return PhoneDevice.super.getUIFactory().createFormUI(form);
		}

		public ListUI createListUI(List list)
		{
			return PhoneDevice.super.getUIFactory().createListUI(list);
		}

		public TextBoxUI createTextBoxUI(TextBox textBox)
		{
			return PhoneDevice.super.getUIFactory().createTextBoxUI(textBox);
		}
	};

	public UIFactory getUIFactory()
	{
		return ui;
	}
}
