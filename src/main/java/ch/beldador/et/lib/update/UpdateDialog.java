package ch.beldador.et.lib.update;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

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
	private volatile boolean finished;

	public UpdateDialog() {
		setModal(true);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		progressBar.setStringPainted(true);
		getContentPane().add(label, BorderLayout.NORTH);
		getContentPane().add(progressBar, BorderLayout.CENTER);
		setSize(400, 100);
		setLocationRelativeTo(null);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				if (finished)
					dispose();
			}
		});
		current = this;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
		super.setTitle(title);
	}

	@Override
	public void setVisible(boolean visible) {
		if (!visible || !finished)
			super.setVisible(visible);
	}

	@Override
	public void dispose() {
		finished = true;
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
