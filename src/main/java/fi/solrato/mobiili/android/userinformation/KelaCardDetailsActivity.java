package fi.solrato.mobiili.android.userinformation;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.treatment.ChatImageViewHolder;
import fi.solrato.mobiili.android.treatment.ChatTaskModel;
import fi.solrato.mobiili.android.treatment.requests.ImageSend;
import fi.solrato.mobiili.android.userinformation.requests.KelaCard;
import fi.solrato.mobiili.android.userinformation.requests.KelaCardUpdate;
import fi.solrato.mobiili.android.util.CmdError;

import java.util.Date;
import java.util.List;

import api.UrlBuilder;

import app.base.BaseActivity;

import operation.ResultCallback;

/**
 * Shows the two sides of a Kela card, the user's own or that of the family member given in
 * {@link FamilyMemberDetailsActivity#EXTRA_CHILD_ID}, and replaces a side with a picture the user
 * picks: the picture is uploaded as the chat uploads one, then the card gets the new image id.
 */
public class KelaCardDetailsActivity extends BaseActivity {
    /** Request code of the front side's picker; the back side's is one more. */
    private static final int PICK_IMAGE_REQUEST = 4670;

    private String childId;
    private final String[] imageIds = new String[2];
    private ImageView[] sideViews;

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kela_card_details);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.kela_card_title);

        childId = getIntent().getStringExtra(FamilyMemberDetailsActivity.EXTRA_CHILD_ID);
        sideViews = new ImageView[] {findViewById(R.id.kela_card_front), findViewById(R.id.kela_card_back)};
        for (int side = 0; side < 2; side++) {
            int request = PICK_IMAGE_REQUEST + side;
            sideViews[side].setOnClickListener(v -> startActivityForResult(
                    new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), request));
        }

        // A data error means there is no card yet: both sides stay empty.
        showOverlayView();
        PoTeApp.getSingleton(KelaCard.class).fetchKelaCard(childId).subscribe(new ResultCallback<KelaCard.Data>() {
            @Override
            public void onSuccess(KelaCard.Data card) {
                removeOverlayView();
                showCard(card);
            }

            @Override
            public void onError(CmdError error) {
                removeOverlayView();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int side = requestCode - PICK_IMAGE_REQUEST;
        if ((side == 0 || side == 1) && resultCode == RESULT_OK && data != null && data.getData() != null) {
            replaceSide(side, data.getData());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void replaceSide(int side, Uri uri) {
        showOverlayView();
        String name = String.format(PoTeApp.FINNISH, "kela_%d_%d.jpg", side, new Date().getTime());
        PoTeApp.getSingleton(ImageSend.class).prepareUpload(name, uri, null).subscribe(new ResultCallback<ImageSend.Response>() {
            @Override
            public void onSuccess(ImageSend.Response image) {
                String[] ids = imageIds.clone();
                ids[side] = image.getId();
                PoTeApp.getSingleton(KelaCardUpdate.class).updateKelaCard(ids[0], ids[1], childId)
                        .subscribe(new ResultCallback<KelaCard.Data>() {
                            @Override
                            public void onSuccess(KelaCard.Data card) {
                                removeOverlayView();
                                showCard(card);
                                // A chat waiting for the card reports it once both sides are there.
                                ChatTaskModel model = PoTeApp.getSingleton(ChatTaskModel.class);
                                if (imageIds[0] != null && imageIds[1] != null
                                        && model.getKelaCardState() == ChatTaskModel.PendingState.PLEASE_ADD) {
                                    model.setKelaCardState(ChatTaskModel.PendingState.ADDED);
                                    finish();
                                }
                            }

                            @Override
                            public void onError(CmdError error) {
                                onUploadFailed();
                            }
                        });
            }

            @Override
            public void onError(CmdError error) {
                onUploadFailed();
            }
        });
    }

    private void onUploadFailed() {
        removeOverlayView();
        showErrorDialog(getString(R.string.kela_card_error));
    }

    /** Keeps the card's image ids and shows their thumbnails, fetched with the session's token. */
    private void showCard(KelaCard.Data card) {
        List<String> ids = card.getImageIds();
        for (int side = 0; side < 2; side++) {
            imageIds[side] = ids != null && ids.size() > side ? ids.get(side) : null;
            if (imageIds[side] != null) {
                String url = UrlBuilder.build(null, null, "content-api/images/thumbnail/" + imageIds[side], 0, null);
                Glide.with(this).load(ChatImageViewHolder.createGlideUrl(url)).into(sideViews[side]);
            }
        }
    }
}
