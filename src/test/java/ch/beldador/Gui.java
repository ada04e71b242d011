package ch.beldador;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Test helper: finds windows and components, and answers message boxes by closing them. */
public final class Gui {
	/** The messages of the message boxes closed so far. */
	public static final List<String> messages = new CopyOnWriteArrayList<String>();

	private static boolean closing;

	/** Closes every message box as soon as it opens, as if its default button was pressed. */
	public static synchronized void closeMessageBoxes() {
		if (closing)
			return;
		closing = true;
		Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
			if (event.getID() != WindowEvent.WINDOW_OPENED || !(event.getSource() instanceof JDialog))
				return;
			JDialog dialog = (JDialog) event.getSource();
			JOptionPane pane = find(dialog, JOptionPane.class, p -> true);
			if (pane != null) {
				messages.add(String.valueOf(pane.getMessage()));
				// disposed again for five seconds: a box shown from another thread that is not yet
				// waiting at the first dispose would wait for good
				int[] tries = { 0 };
				Timer again = new Timer(100, e -> {
					dialog.dispose();
					if (++tries[0] == 50)
						((Timer) e.getSource()).stop();
				});
				again.setInitialDelay(0);
				again.start();
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
	}

	/** Runs the action on the event thread without waiting, as a click would. */
	public static void click(Runnable action) {
		SwingUtilities.invokeLater(action);
	}

	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		if (!condition.getAsBoolean())
			throw new AssertionError("Zeitüberschreitung");
	}

	/** Waits for a showing window whose title contains the text. */
	public static Window window(String title) throws InterruptedException {
		Window[] found = new Window[1];
		waitUntil(() -> {
			for (Window w : Window.getWindows()) {
				String t = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : "";
				if (w.isShowing() && t.contains(title))
					found[0] = w;
			}
			return found[0] != null;
		});
		return found[0];
	}

	public static void waitClosed(Window window) throws InterruptedException {
		waitUntil(() -> !window.isShowing());
	}

	@SuppressWarnings("unchecked")
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test((T) c))
				return (T) c;
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	public static <T extends Component> T named(Container root, Class<T> type, String name) {
		return find(root, type, c -> name.equals(c.getName()));
	}
}
