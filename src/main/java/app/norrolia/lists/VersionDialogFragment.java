/*
 * Builds a dialog titled dialog_title whose body is the dialog_release text with tappable links
 * and a cancel button; getAppVersion formats the version name and code of the context's own
 * package.
 */
package app.norrolia.lists;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.activities.MainActivity;

public class VersionDialogFragment extends android.support.v4.app.DialogFragment {
    /**
     * Returns "versionName:versionCode", such as "1.4:14", for the package of the context's own
     * class, or an empty string when the package manager throws NameNotFoundException.
     */
    public static String getAppVersion(Context context) {
        try {
            ComponentName comp = new ComponentName(context, context.getClass());
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            return String.format("%s:%s", pinfo.versionName, pinfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity must be a MainActivity, or this cast throws.
        PackageInfo packageInfo = ((MainActivity) getActivity()).packageInfo;
        String version = VersionDialogFragment.getAppVersion(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        TextView tv = new TextView(getActivity());
        SpannableString ss = new SpannableString(getActivity().getText(R.string.dialog_release));
        // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in the
        // text into link spans; the LinkMovementMethod set below makes them respond to taps.
        Linkify.addLinks(ss, Linkify.ALL);
        tv.setText(ss);
        tv.setPadding(26, 10, 26, 10);
        tv.setLinkTextColor(getResources().getColor(R.color.colorGold));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        builder.setTitle(R.string.dialog_title)
                .setView(tv)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // An empty handler is enough, since AlertDialog dismisses itself when one of
                    // its buttons is pressed.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        return builder.create();
    }
}
