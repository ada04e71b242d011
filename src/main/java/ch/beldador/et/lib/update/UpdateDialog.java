package ch.beldador.et.lib.update;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.concurrent.CountDownLatch;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Modal progress dialog of a download. setVisible(true) blocks until the download thread
 * disposes the dialog; a dialog that was disposed before it was shown is not shown at all.
 */
public class UpdateDialog extends JDialog {

	/** The dialog that shows the running download's progress. */
	private static UpdateDialog current;

	protected String title = "Update";
	private final JLabel label = new JLabel("Verbindung wird hergestellt...");
	private final JProgressBar progressBar = new JProgressBar(0, 100);
	/** Released by dispose(): the end of the download that setVisible(true) waits for. */
	private final CountDownLatch done = new CountDownLatch(1);

	public UpdateDialog() {
		super((Window) null); // no shared owner frame, whose dispose would dispose the next download's dialog too
		setModal(true);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		progressBar.setStringPainted(true);
		getContentPane().add(label, BorderLayout.NORTH);
		getContentPane().add(progressBar, BorderLayout.CENTER);
		setSize(400, 100);
		setLocationRelativeTo(null);
		current = this;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
		super.setTitle(title);
	}

	@Override
	public void setVisible(boolean visible) {
		// shown and hidden on the event thread, as dispose() is: never between the check and the show
		SwingUtilities.invokeLater(() -> {
			if (!visible || done.getCount() > 0)
				super.setVisible(visible);
		});
		if (visible)
			try {
				done.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
	}

	@Override
	public void dispose() {
		done.countDown();
		SwingUtilities.invokeLater(super::dispose);
	}

	/** Shows the progress of the current download: the text and the percentage done (-1: unknown). */
	static void showProgress(String text, int percent) {
		UpdateDialog dialog = current;
		if (dialog == null)
			return;
		SwingUtilities.invokeLater(() -> {
			dialog.label.setText(text);
			dialog.progressBar.setIndeterminate(percent < 0);
			if (percent >= 0)
				dialog.progressBar.setValue(percent);
		});
	}
}
