/*
 * Lets the user pick one of the given MIME types, listed by file extension, and starts a file
 * picker for the chosen type. newInstance packs the type list and other values into the fragment
 * arguments. onCreateDialog reads the list back, drops entries that MimeTypeMap cannot map to an
 * extension, and shows the remaining extensions as a list. A tap calls PtTools.startFilePicker
 * with the activity captured in onAttach.
 */
package app.support;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AlertDialog;

import com.garvivan.android.PtMainActivity;

import support.R;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimeTypeDialogFragment extends androidx.appcompat.app.AppCompatDialogFragment {
    private static final Logger log = LoggerFactory.getLogger("PtGetFileTypeDialogFragment");
    Activity activity = null;
    /**
     * Filled in onCreateDialog; the click handler indexes into it, so it must stay aligned with
     * the shown names.
     */
    ArrayList<String> mimeTypes = null;

    public static MimeTypeDialogFragment newInstance(ArrayList<String> mimeTypes, String callBackString, int maxFileSizeBytes) {
        log.debug("newInstance");
        MimeTypeDialogFragment frag = new MimeTypeDialogFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("MimeTypes", mimeTypes);
        args.putString("Callback", callBackString);
        args.putInt("MaxFileSizeBytes", maxFileSizeBytes);
        frag.setArguments(args);
        return frag;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        log.debug("onCreateDialog");

        mimeTypes = getArguments().getStringArrayList("MimeTypes");
        MimeTypeMap mime = MimeTypeMap.getSingleton();

        // Walks from the end so a removal does not shift indices still to be visited. E.g. with
        // three types where the middle one has no known extension, it is removed and the first and
        // third remain.
        for(int i=mimeTypes.size()-1; i>=0; i--)
            if (!mime.hasMimeType(mimeTypes.get(i)) || mime.getExtensionFromMimeType(mimeTypes.get(i)) == null)
                mimeTypes.remove(i);

        // names[i] is the extension of mimeTypes.get(i), so the tapped index i maps straight back
        // to its MIME type.
        CharSequence[] names = new CharSequence[mimeTypes.size()];
        for (int i = 0; i < mimeTypes.size(); i++) {
            log.info("Found extension for mimetype: " + mime.getExtensionFromMimeType(mimeTypes.get(i)) + " for " + mimeTypes.get(i));
            names[i] = mime.getExtensionFromMimeType(mimeTypes.get(i));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        return builder.setCancelable(true)
                .setTitle(R.string.mimeTypeTitle)
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        log.debug("Dialog finished");
                        String mimetype = mimeTypes.get(i);
                        log.debug("Choosen extension: " + mimetype);

                        // Passes the chosen MIME type and PtMainActivity's file request code to
                        // the picker helper.
                        PtTools.startFilePicker(activity, PtMainActivity.INTENT_REQUEST_CODE_GET_FILE, mimetype);

                        dialogInterface.dismiss();
                    }
                }).create();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        log.debug("onAttach");

        super.onAttach(activity);
        // Stored for the click handler, which starts the picker from this activity.
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        log.debug("onCancel");

        super.onCancel(dialogInterface);
    }

    @Override
    public void onDetach() {
        log.debug("onDetach");

        super.onDetach();
    }
}
