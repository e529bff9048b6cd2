/*
 * Builds a non-cancelable "please wait" dialog. create returns a plain Dialog, not an instance of
 * this class, filled with the progress layout, a fixed title and the given message string
 * resource.
 */
package sk.obdelio.app.kalendarsk;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ProgressDialog extends Dialog {

	public ProgressDialog(Context context) {
		super(context);
	}
	
	public static Dialog create(Context context, int viewTextId) {
		Dialog dialog = new Dialog(context);
		
		LayoutInflater li = LayoutInflater.from(context);
		View view = li.inflate(R.layout.progress_bar_dialog, null);
		
		dialog.setTitle(R.string.progress_dialog_wait_please);
		((TextView) view.findViewById(R.id.progress_dialog_message)).setText(viewTextId);
		dialog.setContentView(view);
		// Back presses and outside taps cannot dismiss it, so the caller must dismiss it.
		dialog.setCancelable(false);

		return dialog;
	}

}
