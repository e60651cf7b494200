/*
 * Shows a cancelable progress dialog on the UI thread, and run blocks its caller through syncExec
 * until the dialog closes. The dialog's work runs forked and polls every 200 ms until another
 * thread calls done, Cancel is pressed, or the timeout passes.
 */
package com.ibm.ad.oauth2.ui;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Shows a cancelable progress dialog on the UI thread until done, Cancel or the timeout
 *
 */
public class ProgressRunn implements Runnable {
	
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n5737-B16\n© Copyright Example Corp. 2003, 2023.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
	
	private static final Logger L = LoggerFactory.getLogger(ProgressRunn.class);
	
	private final Long timeoutSeconds;
	
	private volatile boolean done = false;
	
	/** set only once the dialog runs */
	private volatile ProgressMonitorDialog dialog = null;
	
	public ProgressRunn(Long timeoutSeconds) {
		this.timeoutSeconds = timeoutSeconds;
	}
	
	@Override
	public void run() {
		Display.getDefault().syncExec(() -> {
			ProgressMonitorDialog pmd = new ProgressMonitorDialog(null);
			pmd.setCancelable(true);
			try {
				pmd.run(true, true, monitor -> {
					dialog = pmd;
					monitor.beginTask("Waiting for sign-in in the browser", IProgressMonitor.UNKNOWN); //$NON-NLS-1$
					// For a timeout of 30 the loop ends 30,000 ms after it starts, up to one 200
					// ms sleep late.
					long end = System.currentTimeMillis() + timeoutSeconds * 1000;
					while(!done && !monitor.isCanceled() && System.currentTimeMillis() < end)
						Thread.sleep(200);
					monitor.done();
				});
			} catch(InvocationTargetException | InterruptedException e) {
				L.error("progress dialog error", e); //$NON-NLS-1$
			}
		});
	}
	
	public void done() {
		done = true;
	}
	
	public boolean isDone() {
		return done;
	}
	
	public ProgressMonitorDialog getDialog() {
		return dialog;
	}
}
