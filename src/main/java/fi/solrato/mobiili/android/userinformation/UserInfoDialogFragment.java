/*
 * Builds a dialog from a custom layout with a title and two buttons. The button tapped is reported
 * to the listener given to setListener, and the dialog then dismisses itself.
 */
package fi.solrato.mobiili.android.userinformation;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import fi.solrato.mobiili.android.R;

public class UserInfoDialogFragment extends DialogFragment {
    public interface UserInfoListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * Stored only here and called without a null check, so setListener must be called before
     * either button can be tapped.
     */
    private UserInfoListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dlg_user_info, null);

        // Clipping to the outline with a transparent background lets the layout's own shape set
        // the visible edges.
        view.setClipToOutline(true);
        view.setBackground(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // The part-info button reports onConfirm before dismissing.
        Button button = view.findViewById(R.id.btnPartInfo);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onConfirm();
                dismiss();
            }
        });

        // The own-info button reports onCancel before dismissing.
        button = view.findViewById(R.id.btnOwnInfo);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCancel();
                dismiss();
            }
        });

        TextView tv = view.findViewById(R.id.lblConsentRequired);
        // Centers the consent label both ways.
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        builder.setView(view);
        builder.setTitle(R.string.consent_confirm_information);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setListener(UserInfoListener listener) {
        this.listener = listener;
    }
}
