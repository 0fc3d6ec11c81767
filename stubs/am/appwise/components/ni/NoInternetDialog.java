// Stand-in for the no-internet dialog library (not served here): just Builder(Context) and build().
// The dialog shows itself while no network is connected and hides when one is back, following
// the system's connectivity broadcasts, until its activity finishes.
package am.appwise.components.ni;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

/**
 * Building registers a connectivity receiver and at once shows or hides the dialog by the active
 * network; only a broadcast arriving while the owner activity is finishing unregisters that
 * receiver.
 */
public class NoInternetDialog extends Dialog {
    private final Context context;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            Activity owner = getOwnerActivity();
            if (owner != null && owner.isFinishing()) {
                context.unregisterReceiver(this);
                dismiss();
            } else {
                update();
            }
        }
    };

    private NoInternetDialog(Context context) {
        super(context);
        this.context = context;
        TextView message = new TextView(context);
        message.setPadding(48, 48, 48, 48);
        message.setText("No Internet connection");
        setContentView(message);
        setCancelable(false);
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        update();
    }

    private void update() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            dismiss();
        } else if (!isShowing()) {
            show();
        }
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public NoInternetDialog build() {
            return new NoInternetDialog(context);
        }
    }
}
