/*
 * Builds a dialog that asks the user to rate the app, with a tappable message and two buttons. The
 * positive button opens the app's store page, using the Play Store app's scheme when that package
 * is installed and the web address otherwise. The negative button only closes the dialog.
 * getAppVersion formats the app's version name and code, and returns an empty string when the
 * package cannot be found.
 */
package app.ui.list;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.activities.MainActivity;

/**
 *  dialog asking the user to rate the app
 */
public class RateDialogFragment extends android.support.v4.app.DialogFragment {


    /**
     * The package name comes from a ComponentName built from the context, which is the context's
     * own package. A versionName of "1.2" with versionCode 7 gives "1.2:7".
     */
    public static String getAppVersion(Context context) {
        try {
            ComponentName comp = new ComponentName(context, context.getClass());
            PackageInfo pinfo = null;

            pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            return String.format("%s:%s", pinfo.versionName, pinfo.versionCode);

        } catch (PackageManager.NameNotFoundException e) {

            return "";
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The cast throws ClassCastException unless the dialog is hosted by MainActivity.
        PackageInfo packageInfo = ((MainActivity)getActivity()).packageInfo;
        getAppVersion(getActivity());

        AlertDialog.Builder alertDialogBuilder
                = new AlertDialog.Builder(getActivity());

        TextView myMsg = new TextView(getActivity());
        myMsg.setText(R.string.dialog_rate_message);
        // The padding values are raw pixels, not dp: 26 on the left and right, 10 on the top and
        // bottom.
        myMsg.setPadding(26, 10, 26,10);
        myMsg.setLinkTextColor(getResources().getColor(R.color.colorGold));
        // LinkMovementMethod makes links inside the message text tappable.
        myMsg.setMovementMethod(LinkMovementMethod.getInstance());

        alertDialogBuilder.setTitle(R.string.dialog_rate_title)
                .setView(myMsg)
                .setPositiveButton("RATE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Nothing happens when getActivity() returns null.
                        if (getActivity() != null) {
                            String url = "https://play.google.com/store/apps/details?id=";

                            // use the Play Store app's scheme if it is installed, otherwise the web address
                            try {
                                // Probes for the Play Store package; only when it is found does
                                // the scheme switch to market.
                                getActivity().getPackageManager().getPackageInfo("com.android.vending", 0);
                                url = "market://details?id=";
                            } catch (PackageManager.NameNotFoundException e) {
                                // When the package is missing, the web prefix set above stays in
                                // use.
                                e.printStackTrace();
                            }

                            // The final URI is the chosen prefix followed by this app's package
                            // name.
                            getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url + getActivity().getPackageName())));
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_rate_negative,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });


         // AlertDialog dismisses itself after either button is pressed.
         return alertDialogBuilder.create();


    }
}
